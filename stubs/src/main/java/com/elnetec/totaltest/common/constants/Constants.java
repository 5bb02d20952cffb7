// Stand-in for the maker's common constants: the test file extensions (without the dot).
package com.elnetec.totaltest.common.constants;

import java.util.Arrays;

public final class Constants
{
    public static final String[] FILE_EXTS_SCENARIO = {"scenario", "xaunit"};
    public static final String[] FILE_EXTS_CONTEXT = {"context", "xactx"};
    public static final String[] FILE_EXTS_SUITE = {"suite"};
    public static final String[] FILE_EXTS_UNITTEST = {"testscenario"};
    public static final String[] FILE_EXTS_UNITTEST_SUITE = {"testsuite"};

    private Constants()
    {
    }

    public static boolean isScenarioFile(String extension) { return is(FILE_EXTS_SCENARIO, extension); }
    public static boolean isContextFile(String extension) { return is(FILE_EXTS_CONTEXT, extension); }
    public static boolean isSuiteFile(String extension) { return is(FILE_EXTS_SUITE, extension); }
    public static boolean isUnitTestScenarioFile(String extension) { return is(FILE_EXTS_UNITTEST, extension); }
    public static boolean isUnitTestSuiteFile(String extension) { return is(FILE_EXTS_UNITTEST_SUITE, extension); }

    private static boolean is(String[] extensions, String extension)
    {
        return extension != null && Arrays.asList(extensions).contains(extension.toLowerCase());
    }
}
