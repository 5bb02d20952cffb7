/*
 * Reports data that fails metadata verification, and keeps the verifier's problem when it is built
 * from one.
 */
package com.elnetec.xatester.xaunit.exceptions;

import com.elnetec.xatester.xaunit.data.MDataVerifier;

public class MetadataConformingException extends Exception {

	private MDataVerifier.Problem problem;
	
	public MetadataConformingException (MDataVerifier.Problem problem) {
		super("Data item contains invalid data. " + problem.getMessage());
		this.problem = problem;
	}
	
	public MetadataConformingException (String message) {
		// When built this way the problem stays null, so getProblem returns null.
		super(message);
	}

	public MDataVerifier.Problem getProblem() {
		return problem;
	}
}
