// Stand-in for the unit-test runner's JCL utilities: a step of a job, with the DD names it declares
// (null when not known).
package com.elnetec.unittest.eclipse.common.jcl;

import java.util.List;

public class JobStepInfo
{
    private final String stepName;
    private final String procStepName;
    private final String programName;
    private final List<String> ddNames;

    public JobStepInfo(String stepName, String procStepName, String programName, List<String> ddNames)
    {
        this.stepName = stepName;
        this.procStepName = procStepName;
        this.programName = programName;
        this.ddNames = ddNames;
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

    public List<String> getDdNames()
    {
        return ddNames;
    }
}
