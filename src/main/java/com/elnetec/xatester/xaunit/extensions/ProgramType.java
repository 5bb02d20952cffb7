/*
 * Turns text into a program type by case-insensitive name match, falling back to BATCH for null or
 * unmatched input.
 */
package com.elnetec.xatester.xaunit.extensions;

public enum ProgramType {
	BATCH, DB2, IMS;

	public static ProgramType fromString(String value) {
		for (ProgramType programType : ProgramType.values()) {
			if (programType.name().equalsIgnoreCase(value)) {
				return programType;
			}
		}
		return BATCH;
	}
}
