/*
 * Holds one reference read from or written to the repository server: a label, raw JCL text, and
 * dataset names to delete. Converting to execution references uses only the raw JCL.
 */
package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO used to read/write Reference data to/from the XaTester Repository Server
 *
 */
public class Reference {

	private String label;
	private String rawJCL;
	/**
	 * Starts as an empty list so the getter never returns null unless the setter is given null;
	 * the getter returns this same list, not a copy.
	 */
	private List<String> datasetNamesToDelete = new ArrayList<String>();
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getRawJCL() {
		return rawJCL;
	}
	public void setRawJCL(String rawJCL) {
		this.rawJCL = rawJCL;
	}
	public List<String> getDatasetNamesToDelete() {
		return datasetNamesToDelete;
	}
	public void setDatasetNamesToDelete(List<String> datasetNamesToDelete) {
		this.datasetNamesToDelete = datasetNamesToDelete;
	}

}
