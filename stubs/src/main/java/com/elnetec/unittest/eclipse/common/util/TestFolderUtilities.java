// Stand-in for the unit-test runner: the name of the test folder shared by the runner's utilities
// (the stand-in runner keeps its tests in the fixed project folders, so nothing reads it).
package com.elnetec.unittest.eclipse.common.util;

public final class TestFolderUtilities
{
    private TestFolderUtilities()
    {
    }

    public static void setTestFolderName(String name)
    {
    }
}
