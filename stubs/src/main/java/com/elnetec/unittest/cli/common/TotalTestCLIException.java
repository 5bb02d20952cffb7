// Stand-in for the unit-test runner (TTT CLI): a runner failure; nothing reads the exit code it is
// given, so only its message is kept.
package com.elnetec.unittest.cli.common;

public class TotalTestCLIException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public TotalTestCLIException(int exitCode, String message)
    {
        super(message);
    }
}
