/*
 * Reads an XML suite-result document back into an IXaSuiteResult, the reverse of
 * XaSuiteResultSerializer. The root element's attributes and its Message, Started and Ended
 * children fill an XaSuiteResult.Builder, along with the root's code coverage. Each XaUnitResult
 * under XaUnitResults then becomes a TestCaseResult added to the same builder before build() is
 * called. Date parse errors are rethrown as the project's ParseException.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;
import com.elnetec.xatester.xaunit.suite.TestCaseResult;
import com.elnetec.xatester.xaunit.suite.XaSuiteResult;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XaSuiteResultParser {

	/**
	 * Uses the same pattern as XaSuiteResultSerializer, so Started and Ended survive a round trip
	 * only to whole seconds.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");

	public static IXaSuiteResult parse(final String text) throws JDOMException, IOException, ParseException {
		// The text is encoded as UTF-8 into a stream and parsed by the stream overload.
		return parse(IOUtils.toInputStream(text, "UTF8"));
	}

	public static IXaSuiteResult parse(final InputStream inputStream) throws JDOMException, IOException, ParseException {

		final SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		final Element root = builder.build(inputStream).getRootElement();
		// A missing or unknown resultType makes valueOf throw an unchecked exception before any
		// builder work starts.
		final ExecutionResult.ResultType resultType = ExecutionResult.ResultType.valueOf(root.getAttributeValue("resultType"));
		final String message = root.getChildText("Message");
		// An absent attribute parses as false.
		final boolean containsSimulation = Boolean.parseBoolean(root.getAttributeValue("containsSimulation"));
		final XaSuiteResult.Builder resultBuilder;
		try {
			resultBuilder = new XaSuiteResult.Builder()
					.setMessage(Strings.nullToEmpty(message))
					.setSuiteRepositoryId(root.getAttributeValue("suiteRepositoryId"))
					.setResultType(resultType)
					.setContainsSimulation(containsSimulation)
					.setStarted(sdf.parse(root.getChildText("Started")))
					.setEnded(sdf.parse(root.getChildText("Ended")))
					.addCodeCoverage(CodeCoverageSerializer.parse(root));
		} catch (final java.text.ParseException e) {
			// Only the message of the date error is kept; the position and cause are dropped.
			throw new ParseException(e.getMessage());
		}
		// When XaUnitResults is absent, the suite has no test case results. The serializer omits
		// this element when the list is empty.
		final Element testsEl = root.getChild("XaUnitResults");
		if (testsEl != null) {
			for (final Element testEl : testsEl.getChildren("XaUnitResult")) {

				// A missing duration fails in Long.parseLong. A missing componentUnderTest becomes
				// Optional.absent(). Message and DetailedMessage are null if their child elements
				// are missing.
				final TestCaseResult result = new TestCaseResult(
						ExecutionResult.ResultType.valueOf(testEl.getAttributeValue("resultType")),
						testEl.getChildText("Message"),
						testEl.getChildText("DetailedMessage"),
						Long.parseLong(testEl.getAttributeValue("duration")),
						Boolean.parseBoolean(testEl.getAttributeValue("containsSimulation")),
						new Path(testEl.getAttributeValue("path")),
						new Path(testEl.getAttributeValue("xaUnitPath")),
						new Path(testEl.getAttributeValue("resultPath")),
						CodeCoverageSerializer.parse(testEl),
						Optional.fromNullable(testEl.getAttributeValue("componentUnderTest")));
				resultBuilder.addTestCaseResult(result);
			}
		}
		return resultBuilder.build();
	}
}
