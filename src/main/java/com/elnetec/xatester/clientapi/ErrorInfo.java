package com.elnetec.xatester.clientapi;

/**
 * Error body sent by the XaTester Repository Server with a failed response.
 */
public class ErrorInfo {

	/**
	 * Read from the response body; it has no setter.
	 */
	private String message;

	public String getMessage() {
		return message;
	}
}
