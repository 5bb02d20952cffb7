/*
 * Reads an execution result XML document, as written by ExecutionResultSerializer, into an
 * IExecutionResult. The AST and Context children must exist; each is parsed from its first child
 * element with no path, so the context must carry its XaUnit inline. Verification results come
 * from the component factories registered for each executable node, followed by the errors from
 * the expected-value visitor. When a Validation element is present and the result is not a
 * FAILURE, the built result is passed through ASTValidator.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IValidationContent;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.util.ExpectedValueDataItemVisitor;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ExecutionResultParser {
	/**
	 * The pattern must match the one ExecutionResultSerializer uses for Started and Ended,
	 * otherwise parsing those elements fails.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");

	/**
	 * The text is encoded as UTF-8, and a null result file path is passed on to each factory's
	 * getVerificationResults.
	 */
	public static IExecutionResult parse(String text) throws JDOMException, IOException, ParseException {
		return parse(IOUtils.toInputStream(text, "UTF8"), null);
	}

	public static IExecutionResult parse(InputStream io, final IPath resultFilePath) throws JDOMException, IOException,
			ParseException {
		// A new builder is created on each call, with external general and parameter entities
		// switched off.
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Element root = builder.build(io).getRootElement();

		// valueOf throws if the resultType attribute does not name a ResultType constant, or if
		// the attribute is missing.
		ExecutionResult.ResultType resultType = ExecutionResult.ResultType.valueOf(root.getAttributeValue("resultType"));
		String message = root.getChildText("Message");
		String executionid = root.getChildText("ExecutionId");

		Element astEl = root.getChild("AST");
		Element valEl = root.getChild("Validation");
		Element contextEl = root.getChild("Context");
		Element warningsEl = root.getChild("Warnings");

		// Only AST and Context are required, and a missing one raises IllegalArgumentException;
		// Validation and Warnings may be absent.
		Preconditions.checkArgument(null != astEl, "Child element AST does not exist");
		Preconditions.checkArgument(null != contextEl, "Child element Context does not exist");

		List<String> warnings = new ArrayList<>();
		if (warningsEl != null) {
			for (Element wEl : warningsEl.getChildren("Warning")) {
				warnings.add(wEl.getText());
			}
		}

		boolean containsSimulation = Boolean.parseBoolean(root.getAttributeValue("containsSimulation"));
		// Only the first child of AST and of Context is parsed; an empty AST or Context element
		// makes get(0) throw.
		IXaUnit resultUnit = XaUnitParser.parse(astEl.getChildren().get(0), Optional.absent());
		ExecutionContext context = ExecutionContextParser.parse(contextEl.getChildren().get(0),
				Optional.absent());

		List<CodeCoverageData> ccData = CodeCoverageSerializer.parse(root);
		final List<IVerificationResult> verifications = new ArrayList<>();

		resultUnit.getAST().accept(new IVisitor() {

			@Override
			public void visit(IASTNode node) {
				// Executable nodes whose language type has no registered factory contribute no
				// verification results.
				if (node instanceof IXaExecutable) {
					IXaExecutable component = (IXaExecutable) node;
					Optional<IXaComponentFactory<IXaComponent>> factory = XaComponentRegistry.getInstance().getFactory(
							component.getLangTypeId());

					if (!factory.isPresent()) {
						return;
					}
					verifications.addAll(factory.get().getVerificationResults(component, resultFilePath));
				}
			}
		});
		// Expected-value errors are appended after the factory results, so factory entries come
		// first in the list.
		ExpectedValueDataItemVisitor visitor = new ExpectedValueDataItemVisitor(resultUnit.getOptions());
		resultUnit.getAST().accept(visitor);
		verifications.addAll(visitor.getErrors());

		try {
			// repositoryId may be null here when the attribute is absent, while a missing Message
			// or ExecutionId becomes an empty string.
			ExecutionResult result = new ExecutionResult.Builder().setRepositoryId(root.getAttributeValue("repositoryId"))
					.setContext(context)
					.setResult(resultUnit).setMessage(Strings.nullToEmpty(message))
					.setExecutionId(Strings.nullToEmpty(executionid))
					.setResultType(resultType).setContainsSimulation(containsSimulation)
					.setStarted(sdf.parse(root.getChildText("Started")))
					.setEnded(sdf.parse(root.getChildText("Ended")))
					.setVerificationResults(verifications)
					.setCodeCoverage(ccData)
					.setWarnings(warnings).build();

			// Validation is skipped for FAILURE results and when the Validation element is missing
			// or empty; otherwise its first child is parsed and checked against the result.
			if ((result.getResultType() == ExecutionResult.ResultType.FAILURE) || (valEl == null)
					|| (valEl.getChildren().size() <= 0)) {
				return result;

			} else {
				IValidationContent validation = ValidationParser.parse(valEl.getChildren().get(0));
				return ASTValidator.validate(result, validation);
			}
		} catch (java.text.ParseException e) {
			throw new ParseException("Unable to parse Started or Ended element", root, e);
		}
	}
}
