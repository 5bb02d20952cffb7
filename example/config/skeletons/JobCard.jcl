//${userId}J JOB (${accountingInfo}),'TTT',CLASS=A,MSGCLASS=X
