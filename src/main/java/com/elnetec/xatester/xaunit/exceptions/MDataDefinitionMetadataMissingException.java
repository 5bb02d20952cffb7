/*
 * Checked exception, message only, for missing metadata of an MData definition.
 */
package com.elnetec.xatester.xaunit.exceptions;

public class MDataDefinitionMetadataMissingException extends Exception {
	
	public MDataDefinitionMetadataMissingException(String message) {
		super(message);
	}
}
