/*
 * Builds a JUnit-style XML report as a JDOM "testsuites" element that holds one "testsuite" per
 * execution result. The suite-level generate reads each test case's result file, parses it with
 * ExecutionResultParser and passes it on; the single-result generate takes a result that is
 * already parsed. generateTestCaseElement runs a VerifyResultVisitor over the result's AST to get
 * test and failure counts and the verification results per verifiable component. It then asks each
 * component's registered factory for a label and any sub test cases, and turns these into
 * "testcase" elements.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.VerifyResultVisitor;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.ExecutionResultParser;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.suite.ITestCaseResult;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class JUnitOutputGenerator {

	public static Element generate(IPath resultFolder, IXaSuiteResult result) {

		Element root = new Element("testsuites");

		for (ITestCaseResult testcaseResult : result.getXaUnitResults()) {
			IPath resultPath = resultFolder.append(testcaseResult.getResultPath());
			// A test case whose result file does not exist adds no suite to the report.
			if (resultPath.toFile().exists()) {

				// Try-with-resources closes the stream. A read or parse failure prints the stack
				// trace and leaves out only that test case.
				try (FileInputStream in = new FileInputStream(resultPath.toFile())) {
					IExecutionResult res = ExecutionResultParser.parse(in, resultPath);
					// Every test case is visited with its own result file path.
					root.addContent(generateTestCaseElement(testcaseResult.getXaUnitPath().lastSegment(), resultPath, res));
				} catch (JDOMException | IOException | ParseException e) {
					// a result that cannot be read is skipped
					e.printStackTrace();

				}

			}
		}

		return root;

	}

	public static Element generate(String name, IPath resultFilePath, IExecutionResult result) {

		Element root = new Element("testsuites");
		root.addContent(generateTestCaseElement(name, resultFilePath, result));

		return root;

	}

	@SuppressWarnings("unchecked")
	private static Element generateTestCaseElement(String name, IPath resultFilePath, IExecutionResult result) {
		VerifyResultVisitor visitor = new VerifyResultVisitor(resultFilePath, result);

		result.getResultXaUnit().getAST().accept(visitor);

		// "errors" is 1 only when the execution itself failed; "tests" and "failures" come from
		// the visitor's counts after it has walked the AST.
		final Element testEl = new Element("testsuite").//
				setAttribute("name", name).//
				setAttribute("errors", result.getResultType() == ResultType.FAILURE ? "1" : "0").//
				setAttribute("tests", Integer.toString(visitor.getTests())).//
				setAttribute("failures", Integer.toString(visitor.getFailures()));

		// A failed execution gets an extra testcase, named after the suite, that carries the
		// result message as an error.
		if (result.getResultType() == ResultType.FAILURE) {
			Element testCaseEl = new Element("testcase").//
					setAttribute("classname", name).//
					setAttribute("name", name);

			testEl.addContent(testCaseEl);

			Element errorEl = new Element("error").//
					setAttribute("message", result.getMessage()).//
					setText(result.getMessage());

			testCaseEl.addContent(errorEl);

		}

		for (Map.Entry<IXaVerifyable, List<IVerificationResult>> entry : visitor.getMap().entrySet()) {

			IXaVerifyable c = entry.getKey();

			// A factory must be registered for each component's language type; get() on an absent
			// one throws.
			IXaComponentFactory<IXaComponent> f = (IXaComponentFactory) XaComponentRegistry.getInstance()
					.getFactory(c.getLangTypeId()).get();
			String testname = f.getLabel(c);
			List<ITestCaseResult> subTestCases = f.getSubTestCases(c, resultFilePath);
			// Without sub test cases the component becomes one testcase. It fails if the visitor
			// recorded any verification results, and their detailed messages are joined one per
			// line.
			if (subTestCases.isEmpty()) {
				// simple test case
				Element testCaseEl = new Element("testcase").//
						setAttribute("classname", name).//
						setAttribute("name", testname);

				if (!entry.getValue().isEmpty()) {
					StringBuilder b = new StringBuilder();
					for (IVerificationResult vRes : entry.getValue()) {
						b.append(vRes.getDetailedMessage()).append(IOUtils.LINE_SEPARATOR);
					}
					Element failureEl = new Element("failure").setText(b.toString());
					testCaseEl.addContent(failureEl);

				}

				testEl.addContent(testCaseEl);
			} else {
				// composite test case (scenario)

				for (ITestCaseResult testcaseResult : subTestCases) {
					Element testCaseEl = new Element("testcase").//
							setAttribute("classname", name).//
							setAttribute("name", testcaseResult.getMessage());

					// Each scenario step gets its own testcase. VERIFICATION_ERROR adds a failure,
					// FAILURE adds an error, and any other result type leaves the testcase without
					// a child element.
					if (testcaseResult.getResultType() == ResultType.VERIFICATION_ERROR) {
						Element failureEl = new Element("failure").setText(testcaseResult.getDetailedMessage());
						testCaseEl.addContent(failureEl);
					} else if (testcaseResult.getResultType() == ResultType.FAILURE) {
						Element errorEl = new Element("error").setText(testcaseResult.getDetailedMessage());
						testCaseEl.addContent(errorEl);
					}

					testEl.addContent(testCaseEl);

				}

			}

		}

		return testEl;

	}

}
