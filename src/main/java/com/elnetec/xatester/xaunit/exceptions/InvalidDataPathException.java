/*
 * Checked exception for an invalid data path, with or without the underlying cause.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class InvalidDataPathException extends Exception {

	public InvalidDataPathException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public InvalidDataPathException(String message) {
		super(message);
	}
}
