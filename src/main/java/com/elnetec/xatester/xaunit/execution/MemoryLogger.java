/*
 * Logger that keeps each line passing its severity check in an in-memory list, readable as raw
 * lines or joined into one string.
 */
package com.elnetec.xatester.xaunit.execution;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MemoryLogger extends AbstractLogger {

	List<String> lines = new ArrayList<>();

	public MemoryLogger(Severity logLevel) {
		super(logLevel);
	}

	/**
	 * Text from files is dropped here; only log calls are stored.
	 */
	@Override
	public void logFromFile(String line) {

	}

	@Override
	public void log(String tag, String text, Severity severity) {
		if (!isLogging(severity)) {
			return;
		}
		lines.add(getDateMessage(tag, text, severity));
	}

	public List<String> getLines() {
		return lines;
	}

	public String getLog() {
		StringBuilder b = new StringBuilder();
		for (String string : lines) {
			// Every line gets the platform line separator, so a non-empty log ends with one and an
			// empty list gives an empty string.
			b.append(string).append(IOUtils.LINE_SEPARATOR);
		}
		return b.toString();
	}

}
