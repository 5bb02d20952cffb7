// Stand-in for the maker's logging library: hands out loggers (the name is not used).
package com.elnetec.totaltest.common.logging;

public final class TotalTestLoggerFactory
{
    private TotalTestLoggerFactory()
    {
    }

    public static TotalTestLogger getLogger(Class<?> clazz)
    {
        return new TotalTestLogger();
    }

    public static TotalTestLogger getLogger(String name)
    {
        return new TotalTestLogger();
    }
}
