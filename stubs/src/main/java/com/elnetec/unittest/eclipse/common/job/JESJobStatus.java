// Stand-in for the unit-test runner's job model: how a runner job ended.
package com.elnetec.unittest.eclipse.common.job;

public class JESJobStatus
{
    public enum JobStatus
    {
        COMPLETED, OUTPUT_QUEUE, ABEND, JCLERROR, CANCEL, UNKNOWN
    }

    private final String jobName;
    private final String jobId;
    private JobStatus status = JobStatus.UNKNOWN;
    private String jobReturnCode;
    private String jobAbendCode;
    private String jobAbendReasonCode;

    public JESJobStatus(String jobName, String jobId)
    {
        this.jobName = jobName;
        this.jobId = jobId;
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
        this.jobReturnCode = jobReturnCode;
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

    @Override
    public String toString()
    {
        return jobName + "(" + jobId + ") " + status + " RC=" + jobReturnCode + " ABEND=" + jobAbendCode + " " + jobAbendReasonCode;
    }
}
