/*
 * Builds JDOM trees of test results, either for one execution result or for a whole suite read
 * back from result files. generateFileEl does the shared work: it runs a VerifyResultVisitor over
 * the result's AST to collect verification results per verifyable node. It then asks each node's
 * registered component factory for a label and sub test cases and turns them into testCase
 * elements. The suite overload parses every existing result file and passes it through the same
 * method, so both entry points build file elements the same way.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.VerifyResultVisitor;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.ExecutionResultParser;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.suite.ITestCaseResult;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class SonarTestOutputGenerator {

  private static final String TESTEXECUTIONS = "testExecutions";
  private static final String UNITTEST = "unitTest";
  private static final String VERSION = "version";
  private static final String TESTCASE = "testCase";
  private static final String DURATION = "duration";
  private static final String NAME = "name";
  private static final String MESSAGE = "message";
  private static final String FILE = "file";
  private static final String PATH = "path";
  private static final String ERROR = "error";
  private static final String FAILURE = "failure";

  /**
   * Selects the suite root element: V5 uses unitTest, any other value uses testExecutions.
   */
  public enum Version {

    V5, V6
  }

  /**
   * filePath becomes the file element's path attribute in OS form, while resultFilePath is handed
   * to the visitor and the factories.
   */
  public static Element generate(IPath filePath, IPath resultFilePath, IExecutionResult result) {
    Element root = new Element(TESTEXECUTIONS).setAttribute(VERSION, "1");
    Element fileEl = generateFileEl(filePath, resultFilePath, result);
    root.addContent(fileEl);
    return root;
  }

  protected static Element generateFileEl(IPath filePath, IPath resultFilePath, IExecutionResult result) {
    Element fileEl = new Element(FILE).setAttribute(PATH, filePath.toOSString());
    // The visitor must walk the AST before getMap is read below, since accept is what fills the
    // map.
    VerifyResultVisitor visitor = new VerifyResultVisitor(resultFilePath, result);
    result.getResultXaUnit().getAST().accept(visitor);
    // A failed execution gets an extra testCase named after the file's last path segment, carrying
    // an error with the result message, placed ahead of the per-node test cases.
    if (result.getResultType() == ExecutionResult.ResultType.FAILURE) {
      Element testEl = new Element(TESTCASE).setAttribute(NAME, filePath.lastSegment());
      testEl.addContent(new Element(ERROR).setAttribute(MESSAGE, result.getMessage())).setAttribute(DURATION, "0");
      fileEl.addContent(testEl);
    }
    for (Map.Entry<IXaVerifyable, List<IVerificationResult>> entry : visitor.getMap().entrySet()) {
      IXaVerifyable verifyable = entry.getKey();
      // The factory is chosen by the node's language type id, and get() throws when the returned
      // Optional is empty.
      IXaComponentFactory<IXaComponent> factory = XaComponentRegistry.getInstance()
          .getFactory(verifyable.getLangTypeId()).get();
      String testname = factory.getLabel(verifyable);
      List<ITestCaseResult> subTestCases = factory.getSubTestCases(verifyable, resultFilePath);
      // Without sub test cases the node becomes one testCase named by its label, which passes when
      // the visitor recorded no results for it.
      if (subTestCases.isEmpty()) {
        Element testEl = new Element(TESTCASE).setAttribute(NAME, testname).setAttribute(DURATION, "0");
        if (!entry.getValue().isEmpty()) {
          // The failure text joins every detailed message, each followed by the line separator,
          // while the message attribute holds only the first result's short message; two results
          // give two lines of text but one attribute.
          StringBuilder messages = new StringBuilder();
          for (IVerificationResult verifyResult : entry.getValue()) {
            messages.append(verifyResult.getDetailedMessage()).append(IOUtils.LINE_SEPARATOR);
          }
          testEl.addContent(new Element(FAILURE).setAttribute(MESSAGE, entry.getValue().get(0).getMessage())
              .setText(Strings.nullToEmpty(messages.toString())));
        }
        fileEl.addContent(testEl);

      } else {
        // Each sub test case becomes its own testCase named by its message; only
        // VERIFICATION_ERROR ones get a failure child, whose text is the detailed message or
        // empty.
        for (ITestCaseResult testcaseResult : subTestCases) {
          Element testEl = new Element(TESTCASE).setAttribute(NAME, testcaseResult.getMessage()).setAttribute(DURATION,
              "0");
          if (testcaseResult.getResultType() == ExecutionResult.ResultType.VERIFICATION_ERROR) {
            testEl.addContent(new Element(FAILURE).setAttribute(MESSAGE, testcaseResult.getMessage())
                .setText(Strings.nullToEmpty(testcaseResult.getDetailedMessage())));
          }
          fileEl.addContent(testEl);
        }
      }

    }
    return fileEl;
  }

  public static Element generate(IPath resultFolder, IXaSuiteResult result, Version version) {
    Element root = new Element(version == Version.V5 ? UNITTEST : TESTEXECUTIONS).setAttribute(VERSION, "1");
    for (ITestCaseResult testcaseResult : result.getXaUnitResults()) {
      IPath resultPath = resultFolder.append(testcaseResult.getResultPath());
      // Test cases whose result file is missing leave no entry in the output.
      if (resultPath.toFile().exists()) {

        try {
          IExecutionResult executionResult = ExecutionResultParser.parse(new FileInputStream(resultPath.toFile()),
              resultPath);
          IPath filePath = resultFolder.append(testcaseResult.getXaUnitPath());
          Element fileEl = generateFileEl(filePath, resultPath, executionResult);
          root.addContent(fileEl);
        } catch (JDOMException | IOException | ParseException e) {
          e.printStackTrace();
        }
      }
    }
    return root;
  }
}
