/*
 * Holds the immutable outcome of one test case and builds it either directly, as a failure, or
 * from an execution result. The execution-result factory derives the duration from start and end
 * times and rewrites the context, test and result paths relative to the folder holding the suite
 * result file. For verification errors, it builds the detailed message from the verification
 * results.
 */
package com.elnetec.xatester.xaunit.suite;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;

/**
 * Results for a test case
 *
 */
public class TestCaseResult implements ITestCaseResult {

  private final ResultType resultType;
  /**
   * Filled once by the full constructor with its own copy of the given entries, and left empty by
   * the short constructor.
   */
  private final List<CodeCoverageData> codeCoverageData = new ArrayList<CodeCoverageData>();
  private final String message;
  private final String detailedMessage;
  private final boolean containsSimulation;
  private final IPath contextFilePath;
  private final IPath xaunitFilePath;
  private final IPath resultFilePath;
  private final Optional<String> componentUnderTest;

  private final long duration;

  /**
   * Sets duration 0, no simulation and null context and test paths, with no path check; null
   * messages become empty strings.
   */
  public TestCaseResult(ResultType resultType, String message, String detailedMessage, IPath resultFilePath,
      Optional<String> componentUndetTest) {
    this.resultType = resultType;
    this.message = Strings.nullToEmpty(message);
    this.detailedMessage = Strings.nullToEmpty(detailedMessage);
    this.duration = 0;
    this.containsSimulation = false;
    this.contextFilePath = null;
    this.xaunitFilePath = null;
    this.resultFilePath = resultFilePath;
    this.componentUnderTest = componentUndetTest;
  }

  public TestCaseResult(ResultType resultType, String message, String detailedMessage, long duration, boolean containsSimulation,
      IPath contextFilePath, IPath xaunitFilePath, IPath resultFilePath, List<CodeCoverageData> codeCoverageData,
      Optional<String> componentUndetTest) {
    // A null context path fails here with a NullPointerException, before any field is set.
    Preconditions.checkArgument(!contextFilePath.isAbsolute(), "Context path must be relative to the suite result");
    this.resultType = resultType;
    this.message = Strings.nullToEmpty(message);
    this.detailedMessage = Strings.nullToEmpty(detailedMessage);
    this.duration = duration;
    this.containsSimulation = containsSimulation;
    this.contextFilePath = contextFilePath;
    this.xaunitFilePath = xaunitFilePath;
    this.resultFilePath = resultFilePath;
    // A null coverage list throws at this point.
    this.codeCoverageData.addAll(codeCoverageData);
    this.componentUnderTest = componentUndetTest;
  }

  public static TestCaseResult createFailure(IPath ctxFile, IPath xaunitFile, IPath resultFile, String message,
      String detailedMessage, String log, long totalTime, Optional<String> componentUndetTest) {
    // Fixed as FAILURE without simulation or coverage; the context path passed in must still be
    // relative.
    return new TestCaseResult(ResultType.FAILURE, message, detailedMessage, totalTime, false, ctxFile, xaunitFile, resultFile,
        Collections.<CodeCoverageData> emptyList(), componentUndetTest);
  }

  public static TestCaseResult fromExecutionResult(IExecutionResult result, IPath testResultPath, IPath suiteResultPath) {
    // With a null log, the detailed message ends up empty unless the result is a verification
    // error.
    return fromExecutionResult(result, testResultPath, suiteResultPath, null);
  }

  public static TestCaseResult fromExecutionResult(IExecutionResult result, IPath testResultPath, IPath suiteResultPath,
      String log) {
    String detailed = log;

    // For verification errors, the log is replaced by each verification result's detailed message,
    // each followed by a line separator, so results "a" and "b" give "a", newline, "b", newline.
    if (result.getResultType() == ResultType.VERIFICATION_ERROR) {
      StringBuilder b = new StringBuilder();
      for (IVerificationResult verificationResult : result.getVerificationResults()) {
        b.append(verificationResult.getDetailedMessage()).append(IOUtils.LINE_SEPARATOR);
      }
      detailed = b.toString();
    }

    // Duration is end minus start in milliseconds, or 0 with no end time (start 1000, end 4500
    // gives 3500). Paths are made relative to the suite result's parent folder: suite
    // /r/run/suite.xml and test result /r/run/t1/res.xml give t1/res.xml. Absent context or test
    // paths make Optional.get throw.
    return new TestCaseResult(result.getResultType(), result.getMessage(), detailed, result.getEnded() == null ? 0 : result.getEnded()
        .getTime() - result.getStarted().getTime(), result.isContainsSimulation(), result.getContext().getPath().get()
        .makeRelativeTo(suiteResultPath.removeLastSegments(1)), result.getContext().getXaUnitPath().get()
        .makeRelativeTo(suiteResultPath.removeLastSegments(1)), testResultPath.makeRelativeTo(suiteResultPath
        .removeLastSegments(1)), result.getCodeCoverage(), result.getSourceXaUnit().getComponentNameUnderTest());
  }

  @Override
  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public boolean isContainsSimulation() {
    return containsSimulation;
  }

  @Override
  public List<CodeCoverageData> getCodeCoverage() {
    return codeCoverageData;
  }

  @Override
  public IPath getContextPath() {
    return contextFilePath;
  }

  @Override
  public IPath getXaUnitPath() {
    return xaunitFilePath;
  }

  @Override
  public IPath getResultPath() {
    return resultFilePath;
  }

  @Override
  public Optional<String> getComponentUnderTest() {
    return componentUnderTest;
  }

  @Override
  public long getDuration() {
    return duration;
  }

  @Override
  public String getDetailedMessage() {
    return detailedMessage;
  }

}
