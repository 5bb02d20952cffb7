/*
 * Signals a communication failure, combining the caller's message with a readable description of
 * the cause.
 */
package com.elnetec.xatester.xaunit.exceptions;

import java.net.UnknownHostException;

public class CommunicationException extends Exception {
	private static final long serialVersionUID = 3222960490358056198L;

	public CommunicationException(String message) {
		super(message);
	}
	
	public CommunicationException(String message, Throwable cause) {
		super(getMessage(message, cause), cause);
	}

	// Returns a readable message instead of the raw text of the underlying connection exception.
	private static String getMessage(String message, Throwable cause) {
		if (cause instanceof UnknownHostException) {
			return message + ". The host " + cause.getMessage() + " is not available.";
		}
		if (cause.getMessage() == null) {
			return message;
		}
		// The cause text is appended only when the message does not already end with it: "Send
		// failed" with cause "timeout" gives "Send failed. timeout", while "Send failed: timeout"
		// stays unchanged.
		return (message.endsWith(cause.getMessage()) ? message : message + ". " + cause.getMessage());
	}

}
