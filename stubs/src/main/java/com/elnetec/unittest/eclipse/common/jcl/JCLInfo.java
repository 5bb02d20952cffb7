// Stand-in for the unit-test runner's JCL utilities: what a job's JCL says, its job name and steps.
package com.elnetec.unittest.eclipse.common.jcl;

import java.util.List;

public class JCLInfo
{
    private final String jobName;
    private final List<JobStepInfo> steps;

    public JCLInfo(String jobName, List<JobStepInfo> steps)
    {
        this.jobName = jobName;
        this.steps = steps;
    }

    public String getJobName()
    {
        return jobName;
    }

    public List<JobStepInfo> getSteps()
    {
        return steps;
    }
}
