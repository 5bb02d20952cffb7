// Stand-in for the maker's common constants: the test file extensions (without the dot).
package com.elnetec.totaltest.common.constants;

import org.apache.commons.lang3.StringUtils;

public final class Constants
{
    public static final String[] FILE_EXTS_SCENARIO = {"scenario", "xaunit"};
    public static final String[] FILE_EXTS_CONTEXT = {"context", "xactx"};
    public static final String[] FILE_EXTS_UNITTEST = {"testscenario"};

    private Constants()
    {
    }

    public static boolean isScenarioFile(String extension) { return StringUtils.equalsAnyIgnoreCase(extension, FILE_EXTS_SCENARIO); }
    public static boolean isContextFile(String extension) { return StringUtils.equalsAnyIgnoreCase(extension, FILE_EXTS_CONTEXT); }
    public static boolean isSuiteFile(String extension) { return "suite".equalsIgnoreCase(extension); }
    public static boolean isUnitTestScenarioFile(String extension) { return StringUtils.equalsAnyIgnoreCase(extension, FILE_EXTS_UNITTEST); }
    public static boolean isUnitTestSuiteFile(String extension) { return "testsuite".equalsIgnoreCase(extension); }
}
