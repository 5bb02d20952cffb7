package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;

/**
 * A verification of an xaunit file is a set of tests which are executed and
 * each of the test cases generates a result. After all tests are generated a validation
 * result is returned. During verification steps list of IVerificationResult will be instantiated.
 * After result is found to be successful then the list of IVerificationResult will not
 * be initialized.
 * 
 */
public interface IVerificationResult {


	/**
	 * Outcome of a single check, separate from the overall ExecutionResult.ResultType.
	 */
	public enum ResultType {
		OK, WARNING, FAILURE
	}

	public enum VerifyType {
		/**
		 * Classifies which kind of check produced the result.
		 */
		DATASET, PROGRAMEXIT, EXPRESSION, ABEND, FIELD, VALIDATION_FIELD, VALIDATION_MISSINGDATA, JOBEXIT,
	}

	/**
	 * 
	 * @return type of verification result to be classified
	 */
	public VerifyType getVerifyType();

	/**
	 * this data item is defined in the source xaunit
	 * 
	 * @return
	 */
	public IDataItem getExpected();

	/**
	 * this data item is contructed from execution results.
	 * 
	 * @return
	 */
	public IDataItem getActual();

	/**
	 * 
	 * @return component that contains data item
	 */
	public IXaComponent getComponent();

	/***
	 * 
	 * @return message detailing if test is passed or is failing with reason of
	 *         failure
	 */
	public String getMessage();

	/***
	 * 
	 * @return message similar to the one returned by verificationResult, but
	 *         with more details
	 */
	public String getDetailedMessage();

}
