/*
 * Checked exception reporting that a requested component does not exist, with an optional cause.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class ComponentDoesNotExistException extends Exception {

	public ComponentDoesNotExistException(String message, Throwable cause) {
		super(message, cause);
	}

	public ComponentDoesNotExistException(String message) {
		super(message);
	}
}
