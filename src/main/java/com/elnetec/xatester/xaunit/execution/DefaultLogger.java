/*
 * Writes each visible message to standard output, unless CLIUtil reports a CLI run, and appends it
 * to an optional log file, while also forwarding it to the shared product logger.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.util.CLIUtil;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DefaultLogger extends AbstractLogger {
	private final Optional<File> logFile;
	
	public DefaultLogger(ILogger.Severity logLevel) {
		super(logLevel);
		this.logFile = Optional.absent();
	}


	public DefaultLogger(File logFile, Severity logLevel) {
		super(logLevel);
		// An existing file is deleted so that each logger starts a new file; every later write
		// appends to it.
		if (logFile.exists()) {
			logFile.delete();
		}
		this.logFile = Optional.of(logFile);
	}

	@Override
	public void logFromFile(String line) {
		// Lines read from another log are written as they are, with no time header, and are not
		// sent to the shared product logger.
		logString(line);
	}


	@Override
	public void log(String tag, String message, ILogger.Severity severity) {
		if (!severity.isVisible(logLevel)) {
			return;
		}
		logString(getDateMessage(tag, message, severity));
		logElnetec(tag, message, severity);
	}
	
	private void logString(String text) {
		if (!CLIUtil.isFTRunningCLI()) {
			System.out.println(text);
		}
		if (logFile.isPresent()) {
			try {
				FileUtils.writeStringToFile(logFile.get(),
						new StringBuilder(String.valueOf(text)).append(IOUtils.LINE_SEPARATOR).toString(), true);
			} catch (IOException e) {
				// A failed file write is reported on standard output and logging carries on.
				System.out.println(new StringBuilder("Unable to write to log file. ").append(e.getMessage()).toString());
			}
		}
	}
}
