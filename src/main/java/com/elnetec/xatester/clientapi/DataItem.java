/*
 * Plain bean for one data item; an item can nest further items through its children list, which
 * forms a tree with no depth limit and no cycle check.
 */
package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * REST form of a data item: a value or children, with optional expectation and field layout.
 */
public class DataItem {

	private String name;
	private String value;
	/**
	 * Starts as an empty list, so a leaf has no children rather than null; setChildren can still
	 * put null here.
	 */
	private List<DataItem> children = new ArrayList<DataItem>();
	private String expected;
	private String verifyExpression;
	private String verifiedFalse;
	private boolean hexed;
	private MData mData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<DataItem> getChildren() {
		return children;
	}

	public void setChildren(List<DataItem> children) {
		this.children = children;
	}

	public String getExpected() {
		return expected;
	}

	public void setExpected(String expected) {
		this.expected = expected;
	}

	public String getVerifyExpression() {
		return verifyExpression;
	}

	public void setVerifyExpression(String verifyExpression) {
		this.verifyExpression = verifyExpression;
	}

	public String getVerifiedFalse() {
		return verifiedFalse;
	}

	public void setVerifiedFalse(String verifiedFalse) {
		this.verifiedFalse = verifiedFalse;
	}

	public boolean isHexed() {
		return hexed;
	}

	public void setHexed(boolean hexed) {
		this.hexed = hexed;
	}

	/**
	 * Write-only here: no getter reads the field back, so the layout set here is not visible
	 * through this class.
	 */
	public void setmData(MData mData) {
		this.mData = mData;
	}
}
