/*
 * Code-coverage level options, each with a display label; fromValue maps a label back ignoring
 * case, so "program FLOW" gives PROGRAMFLOW and an unknown label gives null.
 */
package com.elnetec.xatester.xaunit.execution;

public enum CCLevelType {
	LINE("Line"),
	PROGRAMFLOW("Program flow");
	
	private String value;

	CCLevelType(String value) {
		this.value = value;
	}

	public String getValue(){
		return value;
	}
	
	public static CCLevelType fromValue(String value){
		for(CCLevelType type: CCLevelType.values()){
			if(type.getValue().equalsIgnoreCase(value))
				return type;
		}
		return null;
	}

}
