package com.elnetec.xatester.xaunit.util;

public class FeatureFlag {

	/**
	 * System property that enables all new features - must be set to explicit true
	 */
	public static final String FEATURE_FLAG_ALL = "totaltest.feature.all";
	/**
	 * System property for the show JCL feature
	 */
	public final static String FEATURE_FLAG_SHOWJCL = "totaltest.feature.showjcl";
	/**
	 * System property for the report feature
	 */
	public final static String FEATURE_FLAG_REPORT = "totaltest.feature.report";

	/**
	 * Check if a feature is enabled via a system property
	 * @param featureId corresponding to featureName in order to specify in the system properties
	 * @return true if {@link #FEATURE_FLAG_ALL} or the featureId is set to true
	 */
	public static boolean isFeatureEnabled(String featureId) {

		// The global flag overrides every individual flag. Only the exact string "true", ignoring
		// case, enables it. Unset or any other value means disabled.
		if (Boolean.parseBoolean(System.getProperty(FEATURE_FLAG_ALL))) {
			return true;
		}

		// Unset properties parse as false, so features are off by default.
		return Boolean.parseBoolean(System.getProperty(featureId));
	}
}
