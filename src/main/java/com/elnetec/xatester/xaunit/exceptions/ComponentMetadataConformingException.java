/*
 * Specialises the metadata conformance exception for a named component, always starting the text
 * with that component name.
 */
package com.elnetec.xatester.xaunit.exceptions;

import com.elnetec.xatester.xaunit.data.MDataVerifier;

import org.apache.commons.lang3.StringUtils;

public class ComponentMetadataConformingException extends MetadataConformingException {
	
	public ComponentMetadataConformingException(String componentName, String message) {
		super("Component " + componentName + " contains invalid data. " + message);
	}

	public ComponentMetadataConformingException(String componentName, MDataVerifier.Problem problem) {
		// StringUtils.join treats null entries as empty text, so a null problem adds nothing. The
		// problem appears only in the message, and getProblem returns null because the parent's
		// message-only constructor is used.
		super(StringUtils.join(new String[] {
				"Component ",
				componentName,
				" contains invalid data. ",
				(problem == null ? "" : problem.toString())
		}));
	}

	public ComponentMetadataConformingException(String componentName, String message, MDataVerifier.Problem problem) {
		super(StringUtils.join(new String[] {
				"Component ",
				componentName,
				" contains invalid data. ",
				message,
				(problem == null ? "" :  " Problem: " + problem.toString())
		}));
	}

}
