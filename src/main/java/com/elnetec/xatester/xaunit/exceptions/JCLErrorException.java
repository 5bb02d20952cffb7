/*
 * Checked exception carrying only a message about a JCL error.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class JCLErrorException extends Exception {
	
	public JCLErrorException (String message) {
		super(message);
	}
}
