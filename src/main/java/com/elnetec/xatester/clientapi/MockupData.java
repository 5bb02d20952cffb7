package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO used to read component stub (mockup) data from the XaTester Repository Server
 */
public class MockupData {

	private String componentId;
	private String componentName;
	/**
	 * Starts as an empty list and has no setter.
	 */
	private List<DataItem> inputData = new ArrayList<DataItem>();

	public String getComponentId() {
		return componentId;
	}

	public String getComponentName() {
		return componentName;
	}

	public List<DataItem> getInputData() {
		return inputData;
	}
}
