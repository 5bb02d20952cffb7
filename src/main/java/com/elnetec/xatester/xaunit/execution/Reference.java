/*
 * Mutable holder of a JCL fragment, an optional label and the dataset names to delete after
 * execution, kept in a list owned by this object.
 */
package com.elnetec.xatester.xaunit.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Reference implements IReference {
	private String label;
	private String rawJCL;
	private final List<String> outputNames = new ArrayList<>();

	public Reference() {

	}

	/**
	 * Appends instead of replacing, so duplicate names are kept.
	 */
	public void addOutputNames(List<String> outputNames) {
		this.outputNames.addAll(outputNames);
	}

	/**
	 * Creates a reference with a null label and no datasets to delete.
	 */
	public static IReference create(String rawJCL) {
		return new Reference(null, rawJCL, Collections.emptyList());
	}

	public Reference(String label, String rawJCL, List<String> outputNames) {
		this.label = label;
		this.rawJCL = rawJCL;
		this.outputNames.addAll(outputNames);
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getRawJCL() {
		return rawJCL;
	}

	@Override
	public List<String> getDatasetNamesToDelete() {
		// Returns the internal list itself, so a caller's changes alter this reference.
		return outputNames;
	}

	public void setRawJCL(String rawJCL) {
		this.rawJCL = rawJCL;
	}

}
