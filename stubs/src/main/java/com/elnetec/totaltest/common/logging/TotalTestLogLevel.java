// Stand-in for the maker's logging library: the level every logger without its own level uses.
package com.elnetec.totaltest.common.logging;

public final class TotalTestLogLevel
{
    private static LogLevel logLevel = LogLevel.INFO;

    private TotalTestLogLevel()
    {
    }

    public static LogLevel getLogLevel()
    {
        return logLevel;
    }

    public static void setLogLevel(LogLevel level)
    {
        logLevel = level;
    }

    public static void setLogLevel(String levelName)
    {
        logLevel = levelNameToLogLevel(levelName);
    }

    /** Takes a level name, or a severity name of the test engine (VERBOSE_E, VERBOSE, LOG, COMMENT, VERIFY); INFO for others. */
    public static LogLevel levelNameToLogLevel(String levelName)
    {
        switch (levelName == null ? "" : levelName.toUpperCase())
        {
            case "ALL":
            case "VERBOSE_E":
                return LogLevel.ALL;
            case "TRACE":
            case "VERBOSE":
                return LogLevel.TRACE;
            case "DEBUG":
            case "LOG":
                return LogLevel.DEBUG;
            case "WARN":
            case "WARNING":
                return LogLevel.WARNING;
            case "ERROR":
                return LogLevel.ERROR;
            default:
                return LogLevel.INFO;
        }
    }
}
