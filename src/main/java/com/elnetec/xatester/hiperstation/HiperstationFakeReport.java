/*
 * Builds a batch JCL job from the job card skeleton, the component's dataset name and the
 * execution cache, then records a fixed outcome for it. interprete resolves the skeleton,
 * assembles the JCL text, runs variable substitution over all of it and logs the result. It then
 * writes return code "0008" into the execution cache and returns a copy of the component carrying
 * that code and the report from getReport. The only place the assembled JCL goes is the logger, so
 * no job result is read back. getActualScreen, getExpectedScreen and getReport return constant
 * text.
 */
package com.elnetec.xatester.hiperstation;

import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.JCLUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * Holds only static members, so every call works on the context and component passed in plus the
 * shared constant strings below.
 */
public class HiperstationFakeReport {

    /**
     * Returns a new component built from hs with its three result fields set, or throws
     * ExecutionStoppedException when the skeleton cannot be read or is missing, or when
     * substitution fails. The skeleton is resolved first, so on those failures nothing is logged
     * past the first message and the cache is left as it was. When hs asks for halted execution,
     * the stop is signalled on the cache and the built component is still returned rather than
     * thrown.
     */
    public static HiperstationComponent interprete(IExecutionContext context, HiperstationComponent hs)
            throws ExecutionStoppedException {
        ILogger logger = context.getLogger();
        // Tag used as the source of every log call here and also handed to the skeleton chooser,
        // so that its log output carries the same tag.
        String COMPONENT_ID = "Hiperstation";
        // Generate and submit JCL
        logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Generating and submitting JCL");
        // Guava Optional, so absence is tested with isPresent before get is called further down.
        Optional<String> skeleton;
        try {
            // Asks for the JobCard skeleton type and passes an absent value as the third argument.
            // An IOException from reading the skeleton becomes the catch below, while a skeleton
            // that simply is not found comes back absent.
            skeleton = JCLUtil.jclSkeletonChooser(context, IEnvironment.SkeletonType.JobCard, Optional.absent(), logger,
                    COMPONENT_ID);
        } catch (IOException e) {
            // The IOException is kept as the cause, so the underlying read error stays visible to
            // whoever handles the stop.
            throw new ExecutionStoppedException("Unable to access jobcard skeleton", e);
        }
        // The chooser may report no skeleton without throwing. Without this check, the get call
        // below would fail instead of stopping with a clear message.
        if (!skeleton.isPresent()) {
            throw new ExecutionStoppedException("No JCL Jobcard skeleton available");
        }

        // Every line appended below ends with "\n", so the finished text holds one JCL statement
        // or data record per line.
        StringBuilder jclBuilder = new StringBuilder();
        // The job card comes first because JCL needs the JOB statement ahead of any EXEC step. The
        // added newline keeps the skeleton's last line apart from the comment block that follows.
        jclBuilder.append(skeleton.get()).append("\n");
        jclBuilder.append("//*****************************************************").append("\n");
        jclBuilder.append("//* Execute Hiperstation ").append("\n");
        jclBuilder.append("//*****************************************************").append("\n");

        // Opens the single job step. The DD statements up to SYSIN, and the two in-stream data
        // blocks, all belong to this step.
        jclBuilder.append("//HIPER2 EXEC PGM=EHSBATCH,REGION=4096K").append("\n");
        jclBuilder.append("//STEPLIB  DD DSN=SYS2.CW.QFR17C.SQQFLOAD,DISP=SHR").append("\n");
        // The component's dataset name is inserted as-is and read with shared access. If
        // getDatasetName returned null, StringBuilder would write the literal text "null" here.
        // Any variable reference in the name is still resolved later, because substitution runs
        // over the whole text.
        jclBuilder.append("//SYSLIB   DD DSN=").append(hs.getDatasetName()).append(",DISP=SHR").append("\n");
        jclBuilder.append("//SYSPRINT DD SYSOUT=* ").append("\n");
        jclBuilder.append("//SYSUDUMP DD SYSOUT=* ").append("\n");
        // "DD *" starts in-stream data. The three lines after it are passed to the program exactly
        // as written and end at the next "//" line.
        jclBuilder.append("//SYSIN    DD * ").append("\n");
        jclBuilder.append(" COMPANY HIPERSTATION R510").append("\n");
        jclBuilder.append(" GROUP XXXXX").append(" LOGM(SNX32703) THOPT(2) JOURNAL (S) TRACE (T)").append("\n");
        jclBuilder.append(" SCRIPT (HEX501)").append("\n");
        // This "//" statement both ends the SYSIN data and opens a second in-stream dataset. The
        // name=value lines and the loglevel line that follow all land in it.
        jclBuilder.append("//VARIABLES DD * ").append("\n");

        // Copies each execution cache entry into the VARIABLES data as one "name=value" line, in
        // the order getDataNames yields them. For example, entries user="ABC" and note with no
        // value produce just "user=ABC", because entries without a value are skipped.
        for (String name : context.getExecutionCache().getDataNames()) {
            // The data cache is looked up twice per name, once for the presence test and once for
            // the value. A value that contains a newline would spread over several records.
            if(context.getExecutionCache().getDataCache(name).get().getValue().isPresent())
            jclBuilder.append(name).append("=").append(context.getExecutionCache().getDataCache(name).get().getValue().get()).append("\n");
        }
        // Always added after the cache entries. If the cache also holds a loglevel entry, both
        // lines appear, with this one last.
        jclBuilder.append("loglevel=3").append("\n");

        jclBuilder.append("/*").append("\n");
        String jcl;
        try {
            // Substitution runs only once the full text is assembled. That way placeholders in the
            // skeleton, the dataset name and the cache values are all resolved in a single pass,
            // and nothing appended afterwards would be substituted.
            jcl = VariableSubstitution.substituteVariables(jclBuilder.toString(), context);
        } catch (InvalidContextDataException | InvalidDataPathException e) {
            // Both exception types from substitution become the same stop, with the original
            // exception kept as the cause.
            throw new ExecutionStoppedException("Unable to substitute variables in the JCL", e);
        }
        // Logs the substituted JCL, which is the last use of the jcl variable in this method.
        logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Submitting JCL:\n", jcl);
        // The job id, job name and return code in this message are literal text and are not taken
        // from any job output.
        logger.log(COMPONENT_ID, ILogger.Severity.INFO,
                "Job successfully executed, jobid: ID00123, job name: SDKSXB0E return code: 0008");
        // Stored under "returncode" before the component is built, so later steps can read it from
        // the cache. It must match the value passed to setResultReturnCode below, or the cache and
        // the component would disagree.
        context.getExecutionCache().putDataItem("returncode", DataContainer.create(DataFactory.create("0008")));
        // Return results
        logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Retrieving result report...");
        // Starts from a copy of hs's fields, so the input component's other settings carry over
        // and only the three result fields set next differ.
        HiperstationComponent.Builder builder = HiperstationComponent.createBuilder().fromExisting(hs);
        // The report is the constant text from getReport, and the job content is a fixed
        // placeholder string. Both are set on the builder, not on hs.
        builder.setResultReturnCode("0008").setResultJobContent("Job content...").setResultReport(getReport());

        logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Report retrieved, result successfully");

        // The flag is read from the input hs, not from anything produced above. So the stop
        // request depends only on how the component was configured.
        if (hs.isHaltExecution()) {
            logger.log(COMPONENT_ID, ILogger.Severity.VERIFY, "Expected Hiperstation script values verified to false, now signaling to stop the execution");
            // Requests an immediate stop through the shared execution cache and passes an absent
            // value as the argument. The method then carries on and returns normally.
            context.getExecutionCache().setStopExecutionNow(Optional.absent());
        }
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Finished executing Hiperstation script");
        // Builds only after every setter has run, so the returned component has all three result
        // fields filled.
        return builder.build();
    }

    /**
     * Returns a constant 80-column screen image: a column ruler, rows 01 to 24 framed by "|" with
     * their row number after the closing bar, and an extra unframed line after row 14. Lines are
     * split by "\r\n", and there is no line break after row 24.
     */
    public static String getActualScreen() {
    	// The unframed line between rows 14 and 15 holds only spaces and a closing "*". In
    	// getExpectedScreen the same line carries a run of asterisks, and it is this line that
    	// sets the two screens apart.
    	String actaulScreen = "  ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
        		+ "|  ERLPUT70 DISPLAY RANDOM FIELDS TO TEST SECONDARY WRITES.                        |01\r\n"
        		+ "|                                                                                  |02\r\n"
        		+ "|           PANEL TO CHANGE INTERNAL FIELDS TO CHANGE THE TEST                     |03\r\n"
        		+ "|                                                                                  |04\r\n"
        		+ "|       RANDOM CHARS:  0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+0                      |05\r\n"
        		+ "|                                                                                  |06\r\n"
        		+ "|       DISPLAY RANDOM Y    'Y' = YES,    'N' = NO                                 |07\r\n"
        		+ "|       FIELD TYPE:    O    'O' = OUTPUT, 'I' = INPUT                              |08\r\n"
        		+ "|       NUMERIC FIELD: Y    'Y' = YES,    'N' = NO                                 |09\r\n"
        		+ "|       FLD INTENSITY: D    'D' = DARK,   'N' = NORMAL, 'H' = HIGH                 |10\r\n"
        		+ "|       FIELD MDT BIT: N    'Y' = YES,    'N' = NO                                 |11\r\n"
        		+ "|       <ENTER> KEY:   Y    'Y' = GO TO NEXT TEST, 'N' = SAME TEST                 |12\r\n"
        		+ "|                                                                                  |13\r\n"
        		+ "|                      RANDOMIZED TEST FIELD:                                      |14\r\n"
        		+ "                                                                                   *\r\n"
        		+ "|                                                                                  |15\r\n"
        		+ "|  PRESS   PF2:  REFRESH THIS SCREEN                                               |16\r\n"
        		+ "|  PRESS   PF3:  EXIT SETUP PANEL AND BEGIN TEST                                   |17\r\n"
        		+ "|  PRESS   PF4:  GO RETEST FROM INTRODUCTION PANEL                                 |18\r\n"
        		+ "|  PRESS   PF5:  GO RETEST FROM FIRST APPLICATION SCREEN                           |19\r\n"
        		+ "|                                                                                  |20\r\n"
        		+ "|  PRESS   PF7:  GO RETEST FROM INTRODUCTION PANEL                                 |21\r\n"
        		+ "|  PRESS   PF8:  EXIT SETUP PANEL AND BEGIN TEST                                   |22\r\n"
        		+ "|  PRESS ENTER:  REFRESH THIS SCREEN                                               |23\r\n"
        		+ "|  PRESS CLEAR:  EXIT SETUP PANEL AND BEGIN TEST                                   |24";
		// Every call returns the same literal text.
		return actaulScreen;
    }
    /**
     * Returns the same screen layout as getActualScreen, ruler and 24 rows included, but the
     * marker line after row 14 holds a run of sixteen asterisks under the randomized test field.
     */
    public static String getExpectedScreen() {
    	// The local variable keeps the same name as in getActualScreen. This copy holds the
    	// expected text, and the ruler and framed rows repeat the actual screen.
    	String actaulScreen = "  ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
        		+ "|  ERLPUT70 DISPLAY RANDOM FIELDS TO TEST SECONDARY WRITES.                        |01\r\n"
        		+ "|                                                                                  |02\r\n"
        		+ "|           PANEL TO CHANGE INTERNAL FIELDS TO CHANGE THE TEST                     |03\r\n"
        		+ "|                                                                                  |04\r\n"
        		+ "|       RANDOM CHARS:  0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+0                      |05\r\n"
        		+ "|                                                                                  |06\r\n"
        		+ "|       DISPLAY RANDOM Y    'Y' = YES,    'N' = NO                                 |07\r\n"
        		+ "|       FIELD TYPE:    O    'O' = OUTPUT, 'I' = INPUT                              |08\r\n"
        		+ "|       NUMERIC FIELD: Y    'Y' = YES,    'N' = NO                                 |09\r\n"
        		+ "|       FLD INTENSITY: D    'D' = DARK,   'N' = NORMAL, 'H' = HIGH                 |10\r\n"
        		+ "|       FIELD MDT BIT: N    'Y' = YES,    'N' = NO                                 |11\r\n"
        		+ "|       <ENTER> KEY:   Y    'Y' = GO TO NEXT TEST, 'N' = SAME TEST                 |12\r\n"
        		+ "|                                                                                  |13\r\n"
        		+ "|                      RANDOMIZED TEST FIELD:                                      |14\r\n"
        		+ "                                               ****************                    *\r\n"
        		+ "|                                                                                  |15\r\n"
        		+ "|  PRESS   PF2:  REFRESH THIS SCREEN                                               |16\r\n"
        		+ "|  PRESS   PF3:  EXIT SETUP PANEL AND BEGIN TEST                                   |17\r\n"
        		+ "|  PRESS   PF4:  GO RETEST FROM INTRODUCTION PANEL                                 |18\r\n"
        		+ "|  PRESS   PF5:  GO RETEST FROM FIRST APPLICATION SCREEN                           |19\r\n"
        		+ "|                                                                                  |20\r\n"
        		+ "|  PRESS   PF7:  GO RETEST FROM INTRODUCTION PANEL                                 |21\r\n"
        		+ "|  PRESS   PF8:  EXIT SETUP PANEL AND BEGIN TEST                                   |22\r\n"
        		+ "|  PRESS ENTER:  REFRESH THIS SCREEN                                               |23\r\n"
        		+ "|  PRESS CLEAR:  EXIT SETUP PANEL AND BEGIN TEST                                   |24";
		return actaulScreen;
    }

    /**
     * Report text returned by getReport and stored in the component's result report. Its three
     * pages each show an actual received screen, then the expected screen, then an ATTENTION
     * IDENTIFIER line. The first character of each line follows print control: "1" starts a page,
     * "0" follows a blank line and " " prints normally. A "+" line overprints the line before it,
     * which lays the asterisk marks over the screen row above. The field is static but not final,
     * so reassigning it would change what every later interprete call stores.
     */
    private static String content =     "1                                                             ELNETEC CORPORATION\r\n"
    		+ "0TRANSACTION MISCOMPARE LOG                    TERMINAL ID: CW010001 TPF NAME: A01TSO   TIME: 10:37:28 DATE: 08/21/20  PAGE: 0001\r\n"
    		+ "0ACTUAL RECEIVED SCREEN #:0000002   SCRIPT: SDFLIST    DATASET: DFHDLP0.DLP.HIPERTST                         RESPONSE TIME: 00.00.364\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " |    Display  Filter  View  Print  Options  Search  Help                           |01\r\n"
    		+ " |  ------------------------------------------------------------------------------- |02\r\n"
    		+ " |  SDSF DA CW01     CW01     PAG  0  CPU/L    15/  9      LINE 1-2 (2)             |03\r\n"
    		+ " |  COMMAND INPUT ===>                                            SCROLL ===> CSR   |04\r\n"
    		+ " |  PREFIX=HS*  DEST=(ALL)  OWNER=*  SORT=JOBNAME/A  SYSNAME=                       |05\r\n"
    		+ "+          HS***DEST=(ALL)**OWNER=***SORT=J BNAME/A**SYSNAME=*****                  *\r\n"
    		+ " |  NP   JOBNAME  StepName ProcStep JobID    Owner    C Pos DP Real Paging    SIO   |06\r\n"
    		+ " |       HS       HS       IEFPROC  S0823609 HS         NS  F4  78T   0.00  10.46   |07\r\n"
    		+ "+        HS****   HS****** IEFPROC  S        HS****     NS        T                 *\r\n"
    		+ " |       HSA01    HSA01    HSAMAIN  S0823516 HSA01      NS  F4  700   0.00   0.00   |08\r\n"
    		+ "+       *HSA     *HSA      HSAMAIN  S        HSA        NS  F          .      .     *\r\n"
    		+ " |                                                                                  |09\r\n"
    		+ "+  *                                                                                *\r\n"
    		+ " |                                                                                  |10\r\n"
    		+ " |                                                                                  |11\r\n"
    		+ " |                                                                                  |12\r\n"
    		+ " |                                                                                  |13\r\n"
    		+ " |                                                                                  |14\r\n"
    		+ " |                                                                                  |15\r\n"
    		+ " |                                                                                  |16\r\n"
    		+ " |                                                                                  |17\r\n"
    		+ " |                                                                                  |18\r\n"
    		+ " |                                                                                  |19\r\n"
    		+ " |                                                                                  |20\r\n"
    		+ " |                                                                                  |21\r\n"
    		+ " |                                                                                  |22\r\n"
    		+ " |                                                                                  |23\r\n"
    		+ " |    *SDSF                                                                         |24\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ "0EXPECTED SCREEN #:0000002   SCRIPT: SDFLIST    DATASET: DFHDLP0.DLP.HIPERTST                          RESPONSE TIME: 00.00.302\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " |    Display  Filter  View  Print  Options  Search  Help                           |01\r\n"
    		+ " |  ------------------------------------------------------------------------------- |02\r\n"
    		+ " |  SDSF DA CW01     CW01     PAG  0  CPU/L    70/ 64      LINE 1-1 (1)             |03\r\n"
    		+ " |  COMMAND INPUT ===>                                            SCROLL ===> CSR   |04\r\n"
    		+ " |  PREFIX=DFHDLP0*  DEST=(ALL)  OWNER=*  SORT=JOBNAME/A  SYSNAME=                  |05\r\n"
    		+ "+          DFHDLP0***DEST=(ALL)**OWNER=***S RT=JOBNAME/A**SYSNAME=                  *\r\n"
    		+ " |  NP   JOBNAME  StepName ProcStep JobID    Owner    C Pos DP Real Paging    SIO   |06\r\n"
    		+ " |       DFHDLP0  ATSOPROC TC017300 T0948892 DFHDLP0    IN  F8 1466   0.00   0.69   |07\r\n"
    		+ "+        DFHDLP   ATSOPROC TC01730  T        DFHDLP     IN        6                 *\r\n"
    		+ " |                                                                                  |08\r\n"
    		+ "+       ****     ****      *******  *        ***        **  *          *      *     *\r\n"
    		+ " |                                                                                  |09\r\n"
    		+ "+  *                                                                                *\r\n"
    		+ " |                                                                                  |10\r\n"
    		+ " |                                                                                  |11\r\n"
    		+ " |                                                                                  |12\r\n"
    		+ " |                                                                                  |13\r\n"
    		+ " |                                                                                  |14\r\n"
    		+ " |                                                                                  |15\r\n"
    		+ " |                                                                                  |16\r\n"
    		+ " |                                                                                  |17\r\n"
    		+ " |                                                                                  |18\r\n"
    		+ " |                                                                                  |19\r\n"
    		+ " |                                                                                  |20\r\n"
    		+ " |                                                                                  |21\r\n"
    		+ " |                                                                                  |22\r\n"
    		+ " |                                                                                  |23\r\n"
    		+ " |    *SDSF                                                                         |24\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " ATTENTION IDENTIFIER: ENTER\r\n"
    		+ "1                                                             ELNETEC CORPORATION\r\n"
    		+ "0TRANSACTION MISCOMPARE LOG                    TERMINAL ID: CW010001 TPF NAME: A01TSO   TIME: 10:37:32 DATE: 08/21/20  PAGE: 0002\r\n"
    		+ "0ACTUAL RECEIVED SCREEN #:0000003   SCRIPT: SDFLIST    DATASET: DFHDLP0.DLP.HIPERTST                         RESPONSE TIME: 00.00.253\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " |    Display  Filter  View  Print  Options  Search  Help                           |01\r\n"
    		+ " |  ------------------------------------------------------------------------------- |02\r\n"
    		+ " |  SDSF DA CW01     CW01     PAG  0  CPU/L    15/  9      LINE 1-2 (2)             |03\r\n"
    		+ " |  COMMAND INPUT ===>                                            SCROLL ===> CSR   |04\r\n"
    		+ " |  PREFIX=HS*  DEST=(ALL)  OWNER=*  SORT=JOBNAME/A  SYSNAME=                       |05\r\n"
    		+ " |  NP   JOBNAME  StepName ProcStep JobID    Owner    C Pos DP Real Paging    SIO   |06\r\n"
    		+ " |       HS       HS       IEFPROC  S0823609 HS         NS  F4  78T   0.00   0.00   |07\r\n"
    		+ " |       HSA01    HSA01    HSAMAIN  S0823516 HSA01      NS  F4  700   0.00   0.00   |08\r\n"
    		+ "+           01*   HSA01*** HSAMAIN  S           01*     NS   4                      *\r\n"
    		+ " |                                                                                  |09\r\n"
    		+ "+       ****     ****      *******  *        ***        **  *          *      *     *\r\n"
    		+ " |                                                                                  |10\r\n"
    		+ "+  *                                                                                *\r\n"
    		+ " |                                                                                  |11\r\n"
    		+ " |                                                                                  |12\r\n"
    		+ " |                                                                                  |13\r\n"
    		+ " |                                                                                  |14\r\n"
    		+ " |                                                                                  |15\r\n"
    		+ " |                                                                                  |16\r\n"
    		+ " |                                                                                  |17\r\n"
    		+ " |                                                                                  |18\r\n"
    		+ " |                                                                                  |19\r\n"
    		+ " |                                                                                  |20\r\n"
    		+ " |                                                                                  |21\r\n"
    		+ " |                                                                                  |22\r\n"
    		+ " |                                                                                  |23\r\n"
    		+ " |    *SDSF                                                                         |24\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ "0EXPECTED SCREEN #:0000003   SCRIPT: SDFLIST    DATASET: DFHDLP0.DLP.HIPERTST                          RESPONSE TIME: 00.00.257\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " |    Display  Filter  View  Print  Options  Search  Help                           |01\r\n"
    		+ " |  ------------------------------------------------------------------------------- |02\r\n"
    		+ " |  SDSF DA CW01     CW01     PAG  0  CPU/L    69/ 61      LINE 1-3 (3)             |03\r\n"
    		+ " |  COMMAND INPUT ===>                                            SCROLL ===> CSR   |04\r\n"
    		+ " |  PREFIX=HS*  DEST=(ALL)  OWNER=*  SORT=JOBNAME/A  SYSNAME=                       |05\r\n"
    		+ " |  NP   JOBNAME  StepName ProcStep JobID    Owner    C Pos DP Real Paging    SIO   |06\r\n"
    		+ " |       HS       HS       IEFPROC  S0823609 HS         NS  F2  78T   0.00   0.00   |07\r\n"
    		+ " |       HSASXE0  ATSOPROC TC016984 T0945196 HSASXE0    LO  FF 1572   0.00   0.00   |08\r\n"
    		+ "+           SXE   ATSOPROC TC01698  T           SXE     LO   F                      *\r\n"
    		+ " |       HSA01    HSA01    HSAMAIN  S0823516 HSA01      NS  F2  700   0.00   0.00   |09\r\n"
    		+ "+       *HSA     *HSA      HSAMAIN  S        HSA        NS  F          .      .     *\r\n"
    		+ " |                                                                                  |10\r\n"
    		+ "+  *                                                                                *\r\n"
    		+ " |                                                                                  |11\r\n"
    		+ " |                                                                                  |12\r\n"
    		+ " |                                                                                  |13\r\n"
    		+ " |                                                                                  |14\r\n"
    		+ " |                                                                                  |15\r\n"
    		+ " |                                                                                  |16\r\n"
    		+ " |                                                                                  |17\r\n"
    		+ " |                                                                                  |18\r\n"
    		+ " |                                                                                  |19\r\n"
    		+ " |                                                                                  |20\r\n"
    		+ " |                                                                                  |21\r\n"
    		+ " |                                                                                  |22\r\n"
    		+ " |                                                                                  |23\r\n"
    		+ " |    *SDSF                                                                         |24\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " ATTENTION IDENTIFIER: ENTER\r\n"
    		+ "1                                                             ELNETEC CORPORATION\r\n"
    		+ "0TRANSACTION MISCOMPARE LOG                    TERMINAL ID: CW010001 TPF NAME: A01TSO   TIME: 10:37:58 DATE: 08/21/20  PAGE: 0003\r\n"
    		+ "0ACTUAL RECEIVED SCREEN #:0000071   SCRIPT: SDFLIST    DATASET: DFHDLP0.DLP.HIPERTST                         RESPONSE TIME: 00.00.256\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " |    Display  Filter  View  Print  Options  Search  Help                           |01\r\n"
    		+ " |  ------------------------------------------------------------------------------- |02\r\n"
    		+ " |  SDSF DA CW01     CW01     PAG  0  CPU/L    22/ 14       DATA SET DISPLAYED      |03\r\n"
    		+ " |  COMMAND INPUT ===>                                            SCROLL ===> CSR   |04\r\n"
    		+ " |  PREFIX=HS*  DEST=(ALL)  OWNER=*  SORT=JOBNAME/A  SYSNAME=                       |05\r\n"
    		+ " |  NP   JOBNAME  StepName ProcStep JobID    Owner    C Pos DP Real Paging    SIO   |06\r\n"
    		+ " |       HS       HS       IEFPROC  S0823609 HS         NS  F4  78T   0.00   6.14   |07\r\n"
    		+ " |       HSA01    HSA01    HSAMAIN  S0823516 HSA01      NS  F4  700   0.00   0.00   |08\r\n"
    		+ "+           01*   HSA01*** HSAMAIN  S           01*     NS   4                      *\r\n"
    		+ " |                                                                                  |09\r\n"
    		+ "+       ****     ****      *******  *        ***        **  *          *      *     *\r\n"
    		+ " |                                                                                  |10\r\n"
    		+ "+  *                                                                                *\r\n"
    		+ " |                                                                                  |11\r\n"
    		+ " |                                                                                  |12\r\n"
    		+ " |                                                                                  |13\r\n"
    		+ " |                                                                                  |14\r\n"
    		+ " |                                                                                  |15\r\n"
    		+ " |                                                                                  |16\r\n"
    		+ " |                                                                                  |17\r\n"
    		+ " |                                                                                  |18\r\n"
    		+ " |                                                                                  |19\r\n"
    		+ " |                                                                                  |20\r\n"
    		+ " |                                                                                  |21\r\n"
    		+ " |                                                                                  |22\r\n"
    		+ " |                                                                                  |23\r\n"
    		+ " |    *SDSF                                                                         |24\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ "0EXPECTED SCREEN #:0000071   SCRIPT: SDFLIST    DATASET: DFHDLP0.DLP.HIPERTST                          RESPONSE TIME: 00.00.256\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " |    Display  Filter  View  Print  Options  Search  Help                           |01\r\n"
    		+ " |  ------------------------------------------------------------------------------- |02\r\n"
    		+ " |  SDSF DA CW01     CW01     PAG  0  CPU/L    81/ 72       DATA SET DISPLAYED      |03\r\n"
    		+ " |  COMMAND INPUT ===>                                            SCROLL ===> CSR   |04\r\n"
    		+ " |  PREFIX=HS*  DEST=(ALL)  OWNER=*  SORT=JOBNAME/A  SYSNAME=                       |05\r\n"
    		+ " |  NP   JOBNAME  StepName ProcStep JobID    Owner    C Pos DP Real Paging    SIO   |06\r\n"
    		+ " |       HS       HS       IEFPROC  S0823609 HS         NS  F2  78T   0.00   6.22   |07\r\n"
    		+ " |       HSASXE0  ATSOPROC TC016984 T0945196 HSASXE0    LO  FF 1572   0.00   0.00   |08\r\n"
    		+ "+           SXE   ATSOPROC TC01698  T           SXE     LO   F                      *\r\n"
    		+ " |       HSA01    HSA01    HSAMAIN  S0823516 HSA01      NS  F2  700   0.00   0.00   |09\r\n"
    		+ "+       *HSA     *HSA      HSAMAIN  S        HSA        NS  F          .      .     *\r\n"
    		+ " |                                                                                  |10\r\n"
    		+ "+  *                                                                                *\r\n"
    		+ " |                                                                                  |11\r\n"
    		+ " |                                                                                  |12\r\n"
    		+ " |                                                                                  |13\r\n"
    		+ " |                                                                                  |14\r\n"
    		+ " |                                                                                  |15\r\n"
    		+ " |                                                                                  |16\r\n"
    		+ " |                                                                                  |17\r\n"
    		+ " |                                                                                  |18\r\n"
    		+ " |                                                                                  |19\r\n"
    		+ " |                                                                                  |20\r\n"
    		+ " |                                                                                  |21\r\n"
    		+ " |                                                                                  |22\r\n"
    		+ " |                                                                                  |23\r\n"
    		+ " |    *SDSF                                                                         |24\r\n"
    		+ "   ----+----1----+----2----+----3----+----4----+----5----+----6----+----7----+----8\r\n"
    		+ " ATTENTION IDENTIFIER: PF3";
    /**
     * Returns the shared report string as-is. interprete calls it once per run, so every built
     * component receives this same text.
     */
    public static String getReport() {
    	
        // No copy or formatting is applied, so the line breaks stay "\r\n" exactly as in the
        // field, with none after the final PF3 line.
        return content;
    }

}
