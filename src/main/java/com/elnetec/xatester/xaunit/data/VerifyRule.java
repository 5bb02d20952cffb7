/*
 * Holds a list of selection field rules, a list of verification field rules and an optional label.
 */
package com.elnetec.xatester.xaunit.data;

import java.util.ArrayList;
import java.util.List;

public class VerifyRule implements IVerifyRule {

	private List<IFieldRule> selectionRules = new ArrayList<IFieldRule>();
	private List<IFieldRule> verifyRules = new ArrayList<IFieldRule>();
	private String label;

	public VerifyRule(List<IFieldRule> selectionRules, List<IFieldRule> verifyRules) {

		// The lists are stored as passed, so the caller's later changes show through the getters,
		// and null arguments replace the empty defaults.
		this.selectionRules = selectionRules;
		this.verifyRules = verifyRules;
	}

	public VerifyRule() {

	}

	@Override
	public List<IFieldRule> getSelectionRules() {

		return this.selectionRules;
	}

	@Override
	public List<IFieldRule> getVerifyRules() {
		return this.verifyRules;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
