package com.elnetec.xatester.xaunit.exceptions;

/**
 * This exception type can be used in unit testing tools to denote that the
 * execution has been stopped for a particular reason and that the unit testing
 * tool is unable to continue. At minimum the current job/unit test will be
 * stopped.
 */
public class ExecutionStoppedException extends Exception {

	/**
	 * At minimum the current job or unit test is stopped when this is thrown.
	 */
	public ExecutionStoppedException(String message) {
		super(message);
	}

	public ExecutionStoppedException(String message, Throwable cause) {
		super(message, cause);
	}
}
