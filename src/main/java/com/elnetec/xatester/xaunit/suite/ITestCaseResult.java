/*
 * Read-only view of one test case's outcome within a suite: result type, messages, duration, code
 * coverage, component under test, and the context, test and result file paths.
 */
package com.elnetec.xatester.xaunit.suite;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType;
import com.google.common.base.Optional;

import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Result of the execution of a test case within a test suite
 *
 */
public interface ITestCaseResult {

  public ResultType getResultType();

  public String getMessage();

  public String getDetailedMessage();

  public boolean isContainsSimulation();

  public List<CodeCoverageData> getCodeCoverage();

  public long getDuration();

  /**
   * TestCaseResult rejects an absolute context path in its full constructor and leaves this null
   * in its short one.
   */
  public IPath getContextPath();

  public IPath getXaUnitPath();

  public IPath getResultPath();

  public Optional<String> getComponentUnderTest();

}
