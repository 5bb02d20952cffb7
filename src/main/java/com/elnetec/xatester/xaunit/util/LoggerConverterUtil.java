/*
 * Converts log levels in both directions between the totaltest LogLevel scale and the
 * ILogger.Severity scale, one case per level, with INFO for any value that has no case of its own.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.totaltest.common.logging.LogLevel;
import com.elnetec.xatester.xaunit.execution.ILogger;

public class LoggerConverterUtil {

	public static ILogger.Severity convertToILogger(LogLevel logLevel) {
		switch (logLevel) {
		case ALL:
			return ILogger.Severity.VERBOSE_E;
		case TRACE:
			return ILogger.Severity.VERBOSE;
		case DEBUG:
			return ILogger.Severity.LOG;
		case INFO:
			return ILogger.Severity.INFO;
		case WARNING:
			return ILogger.Severity.WARNING;
		case ERROR:
			return ILogger.Severity.ERROR;
		default:
			return ILogger.Severity.INFO;
		}
	}

	/**
	 * Converting back is not one-to-one: COMMENT and VERIFY both become INFO, so a round trip
	 * returns INFO and not the original severity.
	 */
	public static LogLevel convertToTotalTestLogger(ILogger.Severity severity) {
		switch (severity) {
		case VERBOSE_E:
			return LogLevel.ALL;
		case VERBOSE:
			return LogLevel.TRACE;
		case LOG:
			return LogLevel.DEBUG;
		case INFO:
			return LogLevel.INFO;
		case WARNING:
			return LogLevel.WARNING;
		case COMMENT:
			return LogLevel.INFO;
		case VERIFY:
			return LogLevel.INFO;
		case ERROR:
			return LogLevel.ERROR;
		default:
			return LogLevel.INFO;
		}
	}
}
