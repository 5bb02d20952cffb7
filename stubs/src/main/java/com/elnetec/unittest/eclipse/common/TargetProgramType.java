// Stand-in for the unit-test runner: how the program under test runs, for code coverage.
package com.elnetec.unittest.eclipse.common;

public enum TargetProgramType
{
    TOTALTEST, DB2, IMS
}
