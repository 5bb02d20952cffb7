package com.elnetec.xatester.xaunit.execution;

import java.util.List;

public interface IReference {

	/**
	 * May be null, as Reference.create leaves it unset.
	 */
	public String getLabel();

	/**
	 * 
	 * @return returning JCL containing reference to the object
	 */
	public String getRawJCL();

	/**
	 * returns list of data set names that could be deleted after execution
	 * 
	 * @return
	 */
	public List<String> getDatasetNamesToDelete();

}
