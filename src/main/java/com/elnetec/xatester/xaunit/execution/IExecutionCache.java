/*
 * Runtime store for one execution: data containers keyed by execution id, collected warnings,
 * verification results grouped per executable, and a stop flag with an optional exception.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is designed to handle runtime data. This data can be provided for
 * each execution time from CurrentExecutionContext
 * 
 *
 */
public interface IExecutionCache {
	public final static String ID_JOBID = "jobid";
	public final static String ID_JOBNAME = "jobname";
	public final static String ID_RETURNCODE = "returncode";
	public final static String ID_ABENDCODE = "abendcode";
	public final static String ID_ABENDREASONCODE = "abendreasoncode";

	Optional<IDataContainer> getDataCache(String executionId);

	void putDataItem(String executionId, IDataContainer item);

	void removeDataItem(String executionId);

	Set<String> getDataNames();

	boolean isStopExecutionNow();

	/**
	 * The ExecutionResult factory methods copy this list into each result they build, so warnings
	 * added after a build are missing from that result.
	 */
	List<String> getWarnings();
	
	void addWarning(String warning);

	void addWarnings(List<String> warnings);

	void setStopExecutionNow(Optional<Exception> exception);

	Optional<Exception> getException();

	void addVerificationResult(IXaExecutable executable, IVerificationResult result);

	/**
	 * createVerificationError flattens every list in this map, in the map's iteration order, into
	 * one verification list on the result.
	 */
	Map<IXaExecutable, List<IVerificationResult>> getVerificationResults();


}
