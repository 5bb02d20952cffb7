package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Result of one execution, adding message, warnings, verifications and the source and result units
 * to IResult.
 */
public interface IExecutionResult extends IResult {

	public String getMessage();

	public List<String> getWarnings();
	
	public List<IVerificationResult> getVerificationResults();

	/**
	 * returns source IXaUnit of the execution
	 * 
	 * @return
	 */
	public IXaUnit getSourceXaUnit();

	/**
	 * Narrows the context type to IExecutionContext.
	 */
	@Override
	public IExecutionContext getContext();
	
	/**
	 * returns result IXaUnit of the execution. All component in the xaunit file
	 * contains resulting datasets
	 * 
	 * @return
	 */
	public IXaUnit getResultXaUnit();

	/**
	 * Validation content is returned only if this is enabled in the IContext.
	 * 
	 * @return
	 */
	public Optional<IValidationContent> getValidation();

	/**
	 * Usually taken from the context unless it was set explicitly.
	 */
	public String getExecutionId();
	
	public Optional<String> getRepositoryId();

}
