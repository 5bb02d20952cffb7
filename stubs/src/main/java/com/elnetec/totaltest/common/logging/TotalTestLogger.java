// Stand-in for the maker's logging library: writes "{}"-formatted messages at or above the level to standard output.
package com.elnetec.totaltest.common.logging;

public class TotalTestLogger
{
    private LogLevel logLevel;

    /** The logger's own level, else the global one. */
    public LogLevel getLogLevel()
    {
        return logLevel != null ? logLevel : TotalTestLogLevel.getLogLevel();
    }

    public void setLogLevel(LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    public void verboseExtreme(String message, Object... args) { write(LogLevel.ALL, message, args); }
    public void trace(String message, Object... args) { write(LogLevel.TRACE, message, args); }
    public void verbose(String message, Object... args) { write(LogLevel.TRACE, message, args); }
    public void debug(String message, Object... args) { write(LogLevel.DEBUG, message, args); }
    public void log(String message, Object... args) { write(LogLevel.DEBUG, message, args); }
    public void info(String message, Object... args) { write(LogLevel.INFO, message, args); }
    public void comment(String message, Object... args) { write(LogLevel.INFO, message, args); }
    public void verify(String message, Object... args) { write(LogLevel.INFO, message, args); }
    public void warn(String message, Object... args) { write(LogLevel.WARNING, message, args); }
    public void error(String message, Object... args) { write(LogLevel.ERROR, message, args); }

    private void write(LogLevel level, String message, Object[] args)
    {
        if (!level.isVisible(getLogLevel()))
        {
            return;
        }
        StringBuilder text = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        String pattern = String.valueOf(message);
        while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < args.length)
        {
            text.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        System.out.println(text);
        if (argIndex < args.length && args[args.length - 1] instanceof Throwable)
        {
            ((Throwable) args[args.length - 1]).printStackTrace(System.out);
        }
    }
}
