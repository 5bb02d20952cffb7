/*
 * Checked exception for invalid context data; the second constructor wraps the exception that
 * caused it.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class InvalidContextDataException extends Exception {

	public InvalidContextDataException(String message) {
		super(message);
	}

    public InvalidContextDataException(String message, Exception e) {
        super(message, e);
    }

}
