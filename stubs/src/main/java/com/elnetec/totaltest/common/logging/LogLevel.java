// Stand-in for the maker's logging library: the log levels, lowest first.
package com.elnetec.totaltest.common.logging;

public enum LogLevel
{
    ALL, TRACE, DEBUG, INFO, WARNING, ERROR;

    public boolean isVisible(LogLevel threshold)
    {
        return compareTo(threshold) >= 0;
    }
}
