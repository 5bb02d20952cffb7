// Stand-in for the unit-test runner's code coverage settings: puts them into a job's MBF attributes.
package com.elnetec.unittest.eclipse.common.util;

import com.elnetec.totaltest.common.hci.api.mbf.HciMbfAttributes;
import com.elnetec.unittest.eclipse.common.TargetProgramType;
import com.elnetec.unittest.eclipse.common.job.JobInfo;
import com.google.common.base.Strings;

import java.util.Properties;

public final class CodeCoverage
{
    private CodeCoverage()
    {
    }

    /**
     * Sets repository, system and test id, the DB2 or IMS flag, and the project's allocations; a
     * non-empty program name replaces the runner as the program whose coverage is collected.
     */
    public static void setCodeCoverageProperties(JobInfo jobInfo, TargetProgramType type, String programName,
        String repository, String system, String testId, Properties projectProperties)
    {
        Properties attributes = jobInfo.getCodeCoverageProperties();
        attributes.putAll(projectProperties);
        HciMbfAttributes.addCodeCoverageAttributes(attributes, repository, system, testId);
        if (type == TargetProgramType.DB2)
            attributes.setProperty("ATTR_DB2_FLAG", "true");
        if (type == TargetProgramType.IMS)
            attributes.setProperty("ATTR_IMS_FLAG", "true");
        if (!Strings.isNullOrEmpty(programName))
            attributes.setProperty("ATTR_PROGRAM_NAME", programName);
    }

    /** The coverage log goes to <hlq>.<user>.CCLOG. */
    public static void setLogDatasetName(JobInfo jobInfo, String hlq, String user)
    {
        jobInfo.getCodeCoverageProperties().setProperty("ATTR_CC_LOG_DSN", (hlq.trim() + "." + user + ".CCLOG").toUpperCase());
    }

    public static void resetStatistics(JobInfo jobInfo, boolean reset)
    {
        HciMbfAttributes.addResetCodeCoverageStatisticsAttribute(jobInfo.getCodeCoverageProperties(), reset);
    }
}
