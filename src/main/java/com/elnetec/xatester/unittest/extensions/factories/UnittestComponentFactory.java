/*
 * Builds, validates, serializes and parses Unittest components as a "Unittest" XML element, and
 * turns a component's result archive into per-test-case results and verification findings. The
 * result methods each load the archive through ArchiveUtil from the given result path,
 * independently of each other. A missing archive, or one without a result or test suite result,
 * yields an empty list rather than an error. One static validator instance is shared by every
 * factory instance.
 */
package com.elnetec.xatester.unittest.extensions.factories;

import com.elnetec.unittest.eclipse.core.model.xml.archive.Archive;
import com.elnetec.unittest.eclipse.core.model.xml.result.TestcaseResult;
import com.elnetec.unittest.eclipse.core.model.xml.result.TestscenarioResult;
import com.elnetec.xatester.unittest.extensions.ArchiveUtil;
import com.elnetec.xatester.unittest.extensions.UnittestComponent;
import com.elnetec.xatester.unittest.extensions.validations.UnittestComponentValidator;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensions.factories.AbstractComponentFactory;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.suite.ITestCaseResult;
import com.elnetec.xatester.xaunit.suite.TestCaseResult;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;

/**
 * {@link IParser} for the parsing of {@link UnittestComponent}
 */
public class UnittestComponentFactory extends AbstractComponentFactory<UnittestComponent> {
	/**
	 * Shared by all instances and handed out unchanged by getValidator.
	 */
	private static UnittestComponentValidator validator = new UnittestComponentValidator();

	public IXaComponentBuilder<UnittestComponent> createBuilder() {
		return UnittestComponent.createBuilder();
	}

	public IXaComponentValidator<UnittestComponent> getValidator() {
		return validator;
	}

	@Override
	public UnittestComponent create(MComponentData uninstrumentedMComponentData, String externalComponentName) {
		// Always throws, so components of this type come only from parse or from the builder.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}

	@Override
	public Element serialize(UnittestComponent component) {
		Element element = new Element("Unittest", ParserContants.DEFAULT_NAMESPACE);

		// Test scenario path and module name are always written; description is added only when
		// non-empty, so parsing the output gives a null description in that case.
		element.setAttribute("testscenariopath", component.getTestScenarioPath());
		element.setAttribute("moduleName", component.getModuleName());

		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}

		return element;
	}

	@Override
	public UnittestComponent parse(Element element) throws ParseException {
		// Only the element's local name is compared, so its namespace is not checked.
		if (!"Unittest".equals(element.getName())) { //$NON-NLS-1$
			throw new ParseException(
					"Could not parse element as Unittest component. The element name must be Unittest", //$NON-NLS-1$
					element);
		}

		// A missing moduleName becomes "" via nullToEmpty, while a missing testscenariopath or
		// description stays null.
		UnittestComponent.Builder builder = (UnittestComponent.createBuilder()
				.setModuleName(Strings.nullToEmpty(element.getAttributeValue("moduleName")))
				.setTestScenarioPath(element.getAttributeValue("testscenariopath"))
				.setDescription(element.getAttributeValue("description")));

		return builder.build();
	}

	@Override
	public List<ITestCaseResult> getSubTestCases(UnittestComponent component, IPath resultFilePath) {
		List<ITestCaseResult> testcases = new ArrayList<>();

		Optional<Archive> archiveOpt = ArchiveUtil.loadArchive(resultFilePath, component);
		if (archiveOpt.isPresent()) {
			Archive archive = archiveOpt.get();
			// Both levels are null-checked, so an archive without results gives an empty list.
			if ((archive.getResult() != null) && (archive.getResult().getTestsuiteResult() != null)) {
				for (TestscenarioResult testScenarioResult : archive.getResult().getTestsuiteResult()
						.getTestscenarioResults()) {
					for (TestcaseResult testCaseResult : testScenarioResult.getTestcaseResults()) {
						String message = ArchiveUtil.getTestCaseTitle(testCaseResult);
						Optional<String> detailedMessage = ArchiveUtil.getFailureMessage(testCaseResult);
						// Errors are checked before failures: 1 error and 2 failures gives
						// FAILURE, 0 errors and 1 failure gives VERIFICATION_ERROR, and both zero
						// gives SUCCESS.
						com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType state = com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.SUCCESS;
						if (testCaseResult.getErrorCount() > 0) {
							state = com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.FAILURE;
						} else if (testCaseResult.getFailureCount() > 0) {
							state = com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType.VERIFICATION_ERROR;
						}
						// A missing failure message becomes "", and a null module name becomes an
						// absent Optional.
						testcases.add(new TestCaseResult(state, message,
								detailedMessage.isPresent() ? detailedMessage.get() : "", resultFilePath,
								Optional.fromNullable(component.getModuleName())));
					}
				}
			}
		}

		return testcases;
	}

	@Override
	public List<IVerificationResult> getVerificationResults(UnittestComponent component, IPath resultFilePath) {
		List<IVerificationResult> verifications = new ArrayList<>();

		Optional<Archive> archiveOpt = ArchiveUtil.loadArchive(resultFilePath, component);
		if (archiveOpt.isPresent()) {
			Archive archive = archiveOpt.get();
			// An abend with at least one line yields a single ABEND result, and the test cases are
			// then not examined. For module MOD1 the message is "Component MOD1 was not executed
			// due to an abend.".
			if (archive.getAbendInfo() != null && !archive.getAbendInfo().getLines().isEmpty()) {
				verifications.add(new VerificationResult(component, null, null, StringUtils.join(
						new String[] { "Component ", //$NON-NLS-1$
								component.getModuleName(), " was not executed due to an abend."}), //$NON-NLS-1$
						IVerificationResult.VerifyType.ABEND));
			} else {
				if ((archive.getResult() != null) && (archive.getResult().getTestsuiteResult() != null)) {
					for (TestscenarioResult testScenarioResult : archive.getResult().getTestsuiteResult()
							.getTestscenarioResults()) {
						for (TestcaseResult testCaseResult : testScenarioResult.getTestcaseResults()) {
							Optional<String> detailedMessage = ArchiveUtil.getFailureMessage(testCaseResult);
							// Only test cases with a failure message produce a FIELD result,
							// titled by the test case title, so passing cases add nothing.
							if (detailedMessage.isPresent()) {
								String title = ArchiveUtil.getTestCaseTitle(testCaseResult);
								verifications.add(new VerificationResult(component, null, null, title,
										detailedMessage.get(), IVerificationResult.VerifyType.FIELD));
							}
						}
					}
				}
			}
		}

		return verifications;
	}

	@Override
	public String getLabel(UnittestComponent component) {
		// Appends the test scenario path to the base label, for example "<base label>: <path>".
		return super.getLabel(component) + ": " + component.getTestScenarioPath(); //$NON-NLS-1$
	}

}
