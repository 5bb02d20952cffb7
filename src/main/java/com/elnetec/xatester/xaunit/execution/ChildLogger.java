/*
 * Writes each visible message, with a time header, to its own file and passes it on to a parent
 * logger, using the level the parent had at construction. open must run before any log,
 * logFromFile or close call, because those use the writer it creates, and open overwrites the
 * file.
 */
package com.elnetec.xatester.xaunit.execution;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ChildLogger extends AbstractLogger {
	private final File file;
	private PrintWriter fileWriter;
	private final ILogger parentLogger;

	
	public ChildLogger(ILogger parentLogger, File file) {
		super(parentLogger.getLogLevel());
		this.file = file;
		this.parentLogger = parentLogger;
	}

	@Override
	public void open()  {
		try {
			fileWriter = new PrintWriter(
					new BufferedWriter(new FileWriter(file)));
		} catch (IOException e) {
			e.printStackTrace();
			parentLogger.log("CHILDLOGGER", "Unable to open file for child logger", e);
		}
	}

	@Override
	public void logFromFile(String line) {
		// Only a line containing the name of some Severity constant, such as "ERROR", is copied to
		// the file and forwarded; any other line is dropped.
		for (Severity severity : Severity.values()) {
			if (line.contains(severity.name())) {
				fileWriter.println(line);
				parentLogger.logFromFile(line);
				return;
			}
		}
	}

	@Override
	public void close() {
		fileWriter.close();
	}

	@Override
	public void log(String tag, String message,
			ILogger.Severity severity) {
		if (severity.isVisible(logLevel)) {
			fileWriter.println(getDateMessage(tag, message, severity));
			// The parent gets the raw message and applies its own formatting and level check.
			parentLogger.log(tag, message, severity);
		}
	}
}
