// Stand-in for the unit-test runner's job model: a submitted job, its JCL and the code coverage
// settings (MBF attributes) that go with it.
package com.elnetec.unittest.eclipse.common.job;

import com.elnetec.unittest.eclipse.common.jcl.JCLInfo;

import java.util.Properties;

public class JobInfo
{
    private String jobName;
    private String jobId;
    private JCLInfo jclInfo;
    private final Properties codeCoverageProperties = new Properties();

    public String getJobName()
    {
        return jobName;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public String getJobId()
    {
        return jobId;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public JCLInfo getJCLInfo()
    {
        return jclInfo;
    }

    public void setJCLInfo(JCLInfo jclInfo)
    {
        this.jclInfo = jclInfo;
    }

    public Properties getCodeCoverageProperties()
    {
        return codeCoverageProperties;
    }
}
