// Stand-in for the unit-test runner (TTT CLI): a runner failure with the exit code the CLI ends with.
package com.elnetec.unittest.cli.common;

public class TotalTestCLIException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int exitCode;

    public TotalTestCLIException(int exitCode, String message)
    {
        super(message);
        this.exitCode = exitCode;
    }

    public int getExitCode()
    {
        return exitCode;
    }
}
