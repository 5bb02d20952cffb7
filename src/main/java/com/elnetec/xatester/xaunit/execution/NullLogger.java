/*
 * Discards all text given to log and logFromFile; the ERROR level only sets the threshold.
 */
package com.elnetec.xatester.xaunit.execution;

public class NullLogger extends AbstractLogger {

	public NullLogger() {
		super(Severity.ERROR);

	}

	@Override
	public void logFromFile(String text) {

	}

	@Override
	public void log(String tag, String text, Severity severity) {

	}

}
