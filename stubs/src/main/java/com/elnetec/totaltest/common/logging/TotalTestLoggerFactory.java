// Stand-in for the maker's logging library: hands out named loggers.
package com.elnetec.totaltest.common.logging;

public final class TotalTestLoggerFactory
{
    private TotalTestLoggerFactory()
    {
    }

    public static TotalTestLogger getLogger(Class<?> clazz)
    {
        return getLogger(clazz.getName());
    }

    public static TotalTestLogger getLogger(String name)
    {
        return new TotalTestLogger(name);
    }
}
