/*
 * Describes an error reported by a server, holding its message, error code and raw response text.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class ServerResponseException extends Exception {
	
	private String responseString;
	private final String message;
	private final String errorCode;

	
	public ServerResponseException(String responseString, String message, String errorCode) {
		this.responseString = responseString;
		this.message = message;
		this.errorCode = errorCode;
	}
	
	public ServerResponseException(String message, String errorCode) {
		// Without a raw response, the response string is empty rather than null.
		this.responseString = "";
		this.message = message;
		this.errorCode = errorCode;
	}
	
	@Override
	public String getMessage() {
		// No message is passed to the superclass, so this override builds the full text, e.g.
		// "Server responded with an error. Message: denied ReturnCode:8".
		return "Server responded with an error. Message: " +message + " ReturnCode:" + errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getResponseString() {
		return responseString;
	}
	

}
