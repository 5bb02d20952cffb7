/*
 * Checked exception reporting that metadata for a component is missing, optionally wrapping the
 * underlying cause.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class ComponentMetadataMissingException extends Exception {

	public ComponentMetadataMissingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ComponentMetadataMissingException(String message) {
		super(message);
	}
}
