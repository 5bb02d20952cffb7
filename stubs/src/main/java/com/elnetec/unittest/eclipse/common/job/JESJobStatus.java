// Stand-in for the unit-test runner's job model: how a runner job ended. Only the status and abend
// codes are read, so the job's name, id and return code are not kept.
package com.elnetec.unittest.eclipse.common.job;

public class JESJobStatus
{
    public enum JobStatus
    {
        COMPLETED, OUTPUT_QUEUE, ABEND, JCLERROR, CANCEL, UNKNOWN
    }

    private JobStatus status = JobStatus.UNKNOWN;
    private String jobAbendCode;
    private String jobAbendReasonCode;

    public JESJobStatus(String jobName, String jobId)
    {
    }

    public JobStatus getStatus()
    {
        return status;
    }

    public void setStatus(JobStatus status)
    {
        this.status = status;
    }

    public void setJobReturnCode(String jobReturnCode)
    {
    }

    public String getJobAbendCode()
    {
        return jobAbendCode;
    }

    public void setJobAbendCode(String jobAbendCode)
    {
        this.jobAbendCode = jobAbendCode;
    }

    public String getJobAbendReasonCode()
    {
        return jobAbendReasonCode;
    }

    public void setJobAbendReasonCode(String jobAbendReasonCode)
    {
        this.jobAbendReasonCode = jobAbendReasonCode;
    }
}
