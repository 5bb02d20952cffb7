// Stand-in for the unit-test runner's JCL utilities: a step of a job. Its DD names are not kept: the
// host's spool has a job's DDs as its JCL declares them.
package com.elnetec.unittest.eclipse.common.jcl;

import java.util.List;

public class JobStepInfo
{
    private final String stepName;
    private final String procStepName;
    private final String programName;

    public JobStepInfo(String stepName, String procStepName, String programName, List<String> ddNames)
    {
        this.stepName = stepName;
        this.procStepName = procStepName;
        this.programName = programName;
    }

    public String getStepName()
    {
        return stepName;
    }

    public String getProcStepName()
    {
        return procStepName;
    }

    public String getProgramName()
    {
        return programName;
    }
}
