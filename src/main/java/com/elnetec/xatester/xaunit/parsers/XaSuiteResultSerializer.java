/*
 * Writes an IXaSuiteResult as pretty-printed XML, either to a file or to a string, in the layout
 * that XaSuiteResultParser reads. toXML puts the suite's message, result type, simulation flag,
 * optional repository id, start and end times and code coverage on the root. It then adds one
 * XaUnitResult element for each test case result.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.suite.ITestCaseResult;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;
import com.google.common.base.Strings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XaSuiteResultSerializer {

	/**
	 * One outputter is shared by both serialize methods. It declares UTF-8 in the XML header.
	 */
	private final static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");

	public static void serialize(final IPath filePath, final IXaSuiteResult result) throws JDOMException, IOException {
		// The writer uses UTF-8 to match the encoding declared in the XML header. The writer is not
		// closed if output throws.
		final Writer out = new OutputStreamWriter(new FileOutputStream(filePath.toFile()), StandardCharsets.UTF_8);

		outputter.output(toXML(result), out);
		out.close();
	}

	/**
	 * The returned string still carries the UTF-8 header declaration even though it holds
	 * characters, not bytes.
	 */
	public static String serialize(final IXaSuiteResult result) throws JDOMException, IOException {
		return outputter.outputString(toXML(result));
	}

	public static Document toXML(final IXaSuiteResult result) throws JDOMException, IOException {
		final Element root = new Element("XaSuiteResult");
		root.addContent(new Element("Message").setText(result.getMessage()));
		// name() writes the enum constant exactly as the parser's valueOf expects it.
		root.setAttribute("resultType", result.getResultType().name());
		root.setAttribute("containsSimulation", Boolean.toString(result.isContainsSimulation()));
		// With no repository id the attribute is left out, and the parser then reads null for it.
		if (result.getSuiteRepositortyId().isPresent()) {
			root.setAttribute("suiteRepositoryId", result.getSuiteRepositortyId().get());
		}
		root.addContent(new Element("Started").setText(sdf.format(result.getStarted())));
		root.addContent(new Element("Ended").setText(sdf.format(result.getEnded())));
		// Suite-level coverage is written only when non-empty, while coverage for each test is
		// always written.
		if (result.getCodeCoverage().size() > 0) {
			final Element cc = CodeCoverageSerializer.serialize(result.getCodeCoverage());
			root.addContent(cc);
		}
		// The XaUnitResults wrapper is left out entirely when there are no test results.
		if (result.getXaUnitResults().size() > 0) {
			final Element testsEl = new Element("XaUnitResults");
			root.addContent(testsEl);

			for (final ITestCaseResult testResult : result.getXaUnitResults()) {
				final Element testEl = new Element("XaUnitResult");
				testsEl.addContent(testEl);
				testEl.setAttribute("path", testResult.getContextPath().toString());
				testEl.setAttribute("xaUnitPath", testResult.getXaUnitPath().toString());
				testEl.setAttribute("resultPath", testResult.getResultPath().toString());
				testEl.setAttribute("containsSimulation", Boolean.toString(testResult.isContainsSimulation()));
				testEl.setAttribute("resultType", testResult.getResultType().name());
				testEl.setAttribute("duration", Long.toString(testResult.getDuration()));
				testEl.addContent(CodeCoverageSerializer.serialize(testResult.getCodeCoverage()));
				testEl.addContent(new Element("Message").setText(testResult.getMessage()));
				// A null detailed message is stored as empty text. The Message element is written
				// as given.
				testEl.addContent(new Element("DetailedMessage").setText(Strings.nullToEmpty(testResult.getDetailedMessage())));
				if (testResult.getComponentUnderTest().isPresent()) {
					testEl.setAttribute("componentUnderTest", testResult.getComponentUnderTest().get());
				}
			}
		}
		return new Document(root);
	}
}
