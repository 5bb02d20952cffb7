package com.elnetec.xatester.xaunit.suite;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.execution.IResult;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Set;

/**
 * Results of the execution of the test suite. These are the results of the suite as a whole, as
 * opposed to the results of each test case, contained in {@link #getXaUnitResults()}
 *
 */
public interface IXaSuiteResult extends IResult {

  /**
   * Absent unless the builder was given a repository id.
   */
  public Optional<String> getSuiteRepositortyId();

  /**
   * Holds every test case result in the order it was added, whatever its component.
   */
  public List<ITestCaseResult> getXaUnitResults();

  @Override
  public List<CodeCoverageData> getCodeCoverage();

  /**
   * May be null when the builder never set a message.
   */
  public String getMessage();

  /**
   * Returns the list of component names under test
   */
  public Set<String> getComponentNames();

  /**
   * Returns a list of test results for a particular component under test
   */
  public List<ITestCaseResult> getXaUnitResults(String componentName);
}
