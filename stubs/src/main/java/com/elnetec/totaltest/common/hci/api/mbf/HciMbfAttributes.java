// Stand-in for the host-connection library (HCI API): builds the attributes of an MBF request.
package com.elnetec.totaltest.common.hci.api.mbf;

import java.util.Properties;

public class HciMbfAttributes {

	public static Properties createMbfAttributes(String userId, String jobName, String stepName, String programName) {
		Properties attributes = new Properties();
		attributes.setProperty("ATTR_USER_ID", userId);
		attributes.setProperty("ATTR_JOB_NAME", jobName);
		attributes.setProperty("ATTR_STEP_NAME", stepName);
		attributes.setProperty("ATTR_PROGRAM_NAME", programName);
		return attributes;
	}

	public static void addCodeCoverageAttributes(Properties attributes, String repository, String system, String testId) {
		attributes.setProperty("ATTR_CC_REPOSITORY", repository);
		attributes.setProperty("ATTR_CC_SYSTEM", system);
		attributes.setProperty("ATTR_CC_TESTID", testId);
	}

	public static void addResetCodeCoverageStatisticsAttribute(Properties attributes, boolean reset) {
		attributes.setProperty("ATTR_CC_RESET", Boolean.toString(reset));
	}
}
