/*
 * A ServerResponseException subtype for invalid credentials, built from a message and error code.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class InvalidCredentialsException extends ServerResponseException {

	public InvalidCredentialsException(String message, String errorCode) {
		super(message, errorCode);
	}
}
