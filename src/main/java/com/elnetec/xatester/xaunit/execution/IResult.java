/*
 * Outcome data shared by results: result type, start and end times, coverage data, simulation flag
 * and the context used.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;

import java.util.Date;
import java.util.List;

public interface IResult {
	ExecutionResult.ResultType getResultType();

	boolean isContainsSimulation();

	Date getStarted();

	Date getEnded();

	List<CodeCoverageData> getCodeCoverage();

	IContext getContext();
}
