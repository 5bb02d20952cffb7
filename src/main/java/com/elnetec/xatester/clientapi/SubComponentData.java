package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for a module called by a component, filled from repository JSON.
 */
public class SubComponentData {
	private String moduleName;
	/**
	 * Starts empty so it can be appended to; the setter can replace it with null.
	 */
	private List<String> moduleValues = new ArrayList<String>();
	private String callType;

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * @return the moduleValues
	 */
	public List<String> getModuleValues() {
		return moduleValues;
	}

	/**
	 * @return the callType
	 */
	public String getCallType() {
		return callType;
	}

	/**
	 * @param moduleName the moduleName to set
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * @param moduleValues the moduleValues to set
	 */
	public void setModuleValues(List<String> moduleValues) {
		this.moduleValues = moduleValues;
	}

	/**
	 * @param callType the callType to set
	 */
	public void setCallType(String callType) {
		this.callType = callType;
	}
}
