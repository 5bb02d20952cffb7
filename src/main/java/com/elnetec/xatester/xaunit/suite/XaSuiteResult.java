/*
 * Holds the outcome of a whole suite run: its result type, message, timing, simulation flag,
 * merged code coverage and the list of per-test-case results. A Builder collects these, merging
 * coverage as lists are added, and build copies its lists into an immutable-field result. The
 * result can also list the components under test and select test case results by component, both
 * without regard to letter case.
 */
package com.elnetec.xatester.xaunit.suite;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.cc.CodeCoverageMerger;
import com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of the {@link IXaSuiteResult} interface
 *
 */
public class XaSuiteResult implements IXaSuiteResult {

  public static class Builder {
    /**
     * A builder that never gets a result type set produces a SUCCESS result.
     */
    private ResultType resultType = ResultType.SUCCESS;
    private Optional<String> suiteRepositoryId = Optional.absent();
    private String message;
    private boolean containsSimulation;
    private Date started;
    private Date ended;
    private final List<CodeCoverageData> codeCoverage = new ArrayList<CodeCoverageData>();
    private final List<TestCaseResult> testcaseResults = new ArrayList<TestCaseResult>();

    public Builder setSuiteRepositoryId(Optional<String> suiteRepositoryId) {
      this.suiteRepositoryId = suiteRepositoryId;
      return this;
    }

    /**
     * Null becomes absent, but an empty string stays present, unlike the suite builder's string
     * setter.
     */
    public Builder setSuiteRepositoryId(String suiteRepositoryId) {
      this.suiteRepositoryId = Optional.fromNullable(suiteRepositoryId);
      return this;
    }

    public Builder setResultType(ResultType resultType) {
      this.resultType = resultType;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setContainsSimulation(boolean containsSimulation) {
      this.containsSimulation = containsSimulation;
      return this;
    }

    public Builder setStarted(Date started) {
      this.started = started;
      return this;
    }

    public Builder setEnded(Date ended) {
      this.ended = ended;
      return this;
    }

    /**
     * When both the collected coverage and the new list are non-empty, their concatenation is
     * passed to CodeCoverageMerger and the merged output replaces the collected entries; otherwise
     * the new entries are just appended.
     */
    public Builder addCodeCoverage(List<CodeCoverageData> data) {
      if (codeCoverage.size() > 0 && data.size() > 0) {
        List<CodeCoverageData> cclist = Lists.newArrayList(codeCoverage);
        cclist.addAll(data);
        codeCoverage.clear();
        codeCoverage.addAll(CodeCoverageMerger.merge(cclist));
      } else {
        codeCoverage.addAll(data);
      }
      return this;
    }

    /**
     * Appends without merging, even if matching entries are already collected.
     */
    public Builder addCodeCoverage(CodeCoverageData data) {
      codeCoverage.add(data);
      return this;
    }

    public Builder addTestCaseResult(List<TestCaseResult> data) {
      testcaseResults.addAll(data);
      return this;
    }

    public Builder addTestCaseResult(TestCaseResult data) {
      testcaseResults.add(data);
      return this;
    }

    public XaSuiteResult build() {
      return new XaSuiteResult(this);
    }

    public List<CodeCoverageData> getCodeCoverage() {
      return codeCoverage;
    }

    public ResultType getResultType() {
      return resultType;
    }

  }

  private final ResultType resultType;
  private final Optional<String> suiteRepositoryId;
  private final String message;
  private final boolean containsSimulation;
  private final Date started;
  private final Date ended;
  private final List<CodeCoverageData> codeCoverage = new ArrayList<CodeCoverageData>();
  private final List<ITestCaseResult> testcaseResults = new ArrayList<ITestCaseResult>();

  /**
   * Lists are copied, so items added to the builder after build do not appear in this result.
   */
  private XaSuiteResult(Builder builder) {
    this.resultType = builder.resultType;
    this.suiteRepositoryId = builder.suiteRepositoryId;
    this.message = builder.message;
    this.containsSimulation = builder.containsSimulation;
    this.started = builder.started;
    this.ended = builder.ended;
    codeCoverage.addAll(builder.codeCoverage);
    testcaseResults.addAll(builder.testcaseResults);
  }

  @Override
  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public boolean isContainsSimulation() {
    return containsSimulation;
  }

  @Override
  public Date getStarted() {
    return started;
  }

  @Override
  public Date getEnded() {
    return ended;
  }

  @Override
  public List<ITestCaseResult> getXaUnitResults() {
    return testcaseResults;
  }

  @Override
  public List<CodeCoverageData> getCodeCoverage() {
    return codeCoverage;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public IContext getContext() {
    throw new UnsupportedOperationException("Not implemented yet, but should return environment and userid");
  }

  @Override
  public Optional<String> getSuiteRepositortyId() {
    return suiteRepositoryId;
  }

  /**
   * Names are upper-cased, so "Foo" and "FOO" collapse into one entry "FOO"; test cases without a
   * component are skipped.
   */
  @Override
  public Set<String> getComponentNames() {
    Set<String> set = new HashSet<String>();

    for (ITestCaseResult iTestCaseResult : this.testcaseResults) {
      if (iTestCaseResult.getComponentUnderTest().isPresent()) {
        set.add(iTestCaseResult.getComponentUnderTest().get().toUpperCase());
      }
    }

    return set;
  }

  /**
   * Matching ignores case, so "foo" selects test cases whose component is "FOO". The result is a
   * new list, empty when nothing matches or the name is null.
   */
  @Override
  public List<ITestCaseResult> getXaUnitResults(String componentName) {
    List<ITestCaseResult> result = new ArrayList<ITestCaseResult>();

    for (ITestCaseResult iTestCaseResult : this.testcaseResults) {
      if (iTestCaseResult.getComponentUnderTest().isPresent()
          && iTestCaseResult.getComponentUnderTest().get().equalsIgnoreCase(componentName)) {
        result.add(iTestCaseResult);
      }
    }

    return result;

  }
}
