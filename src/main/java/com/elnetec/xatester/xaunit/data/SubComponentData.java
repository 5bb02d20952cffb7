/*
 * Holds a module name given at construction; the value cannot change afterwards.
 */
package com.elnetec.xatester.xaunit.data;

public class SubComponentData {
	private final String moduleName;
	
	public SubComponentData(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}
	
}
