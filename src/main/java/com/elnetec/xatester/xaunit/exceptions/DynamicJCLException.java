/*
 * A kind of ExecutionStoppedException for dynamic JCL problems, so handlers of stopped execution
 * catch it as well.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class DynamicJCLException extends ExecutionStoppedException {
	private static final long serialVersionUID = -5616608952623208303L;

	public DynamicJCLException(String message) {
		super(message);
	}

	public DynamicJCLException(String message, Throwable cause) {
		super(message, cause);
	}
}
