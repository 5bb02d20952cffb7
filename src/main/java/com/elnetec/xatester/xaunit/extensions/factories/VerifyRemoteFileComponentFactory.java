/*
 * Converts remote-file verification components to and from "VerifyRemoteFile" XML elements, and
 * supplies a pre-filled builder, a shared validator and a label. The component's mode decides the
 * layout. In COMPARE mode, serialize writes an expected path, a compare module, comma-joined
 * libraries and excluded field paths. Every other mode writes a Verifications list whose entries
 * each pair selection rules with verify rules. serializeRule and parseRules handle one rule
 * element in each direction and serve both rule lists, and the stored result texts are written and
 * read in either mode.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.FieldRule;
import com.elnetec.xatester.xaunit.data.IFieldRule;
import com.elnetec.xatester.xaunit.data.IVerifyRule;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.VerifyRule;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.VerifyRemoteFileComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class VerifyRemoteFileComponentFactory extends
		AbstractComponentFactory<VerifyRemoteFileComponent> {

	/**
	 * One validator instance, held statically, serves every factory of this class.
	 */
	private static VerifyRemoteFileComponentValidator validator = new VerifyRemoteFileComponentValidator();

	@Override
	public IXaComponentBuilder<VerifyRemoteFileComponent> createBuilder() {
		// New components start with the actual and expected paths set to the fixed values shown,
		// so both paths are set before any user input.
		return VerifyRemoteFileComponent.createBuilder()
				.setActualPath("A.B")
				.setExpectedPath("C.D");
	}

	@Override
	public IXaComponentValidator<VerifyRemoteFileComponent> getValidator() {
		return validator;
	}

	@Override
	public VerifyRemoteFileComponent create(MComponentData mComponentData, String label) {
		// Components of this type come only from the builder or parse; this route always throws.
		throw new UnsupportedOperationException(
				"This operation is not supported for this component type");
	}

	private Element serializeRule(IFieldRule rule) {
		// The operator is written as its enum constant name, which parseRules turns back with
		// valueOf; dataPath and value are copied as they are.
		return new Element("Rule", ParserContants.DEFAULT_NAMESPACE)
				.setAttribute("dataPath", rule.getDataPath())
				.setAttribute("operator", rule.getOperator().name())
				.setAttribute("value", rule.getValue());
	}

	private List<IFieldRule> parseRules(Element parentEl) {
		List<IFieldRule> rules = new ArrayList<>();
		// Rules are matched only in the default namespace, the one serializeRule writes them in.
		for (Element ruleEl : parentEl.getChildren("Rule", ParserContants.DEFAULT_NAMESPACE)) {
			// A missing or unknown operator name makes valueOf throw NullPointerException or
			// IllegalArgumentException instead of ParseException; FieldRule takes value before
			// operator, unlike the attribute order.
			rules.add(new FieldRule(ruleEl.getAttributeValue("dataPath"), ruleEl
					.getAttributeValue("value"), IFieldRule.OperatorType
					.valueOf(ruleEl.getAttributeValue("operator"))));
		}
		return rules;
	}

	@Override
	public Element serialize(VerifyRemoteFileComponent component) {
		Element element = new Element("VerifyRemoteFile", ParserContants.DEFAULT_NAMESPACE);
		element.setAttribute("name", component.getName());
		element.setAttribute("mode", component.getMode().name());
		element.setAttribute("haltExecution",
				Boolean.toString(component.isHaltExecution()));
		// The definition name and description are optional and written only when non-empty, while
		// actualPath is written in every mode.
		if (!Strings.isNullOrEmpty(component.getmDataDefinitionName())) {
			element.setAttribute("mDataDefinition", component.getmDataDefinitionName());
		}
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		element.setAttribute("actualPath", component.getActualPath());
		// Any mode other than COMPARE is serialized as rule-based verifications, and the
		// Verifications element is written even when the list is empty.
		if (component.getMode() != VerifyRemoteFileComponent.Mode.COMPARE) {
			Element verificationsEl = new Element("Verifications", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(verificationsEl);

			for (IVerifyRule verification : component.getVerifications()) {
				Element verificationEl = new Element("Verification", ParserContants.DEFAULT_NAMESPACE);
				if (!Strings.isNullOrEmpty(verification.getLabel())) {
					verificationEl.setAttribute("label", verification.getLabel());
				}
				verificationsEl.addContent(verificationEl);
				// SelectionRules and VerifyRules are written even when empty, so each Verification
				// keeps both lists in a fixed order.
				Element selectionsEl = new Element("SelectionRules", ParserContants.DEFAULT_NAMESPACE);
				verificationEl.addContent(selectionsEl);
				for (IFieldRule rule : verification.getSelectionRules()) {
					selectionsEl.addContent(serializeRule(rule));
				}
				Element verifiesEl = new Element("VerifyRules", ParserContants.DEFAULT_NAMESPACE);
				verificationEl.addContent(verifiesEl);
				for (IFieldRule rule : verification.getVerifyRules()) {
					verifiesEl.addContent(serializeRule(rule));
				}
			}
		} else {
			// expectedPath is written only in COMPARE mode.
			element.setAttribute("expectedPath", component.getExpectedPath());
			if (!Strings.isNullOrEmpty(component.getCompareModule())) {
				element.setAttribute("compareModule", component.getCompareModule());
			}
			if (component.getCompareLibraries().size() > 0) {
				// Libraries are joined with commas, e.g. [a, b] becomes "a,b"; parse splits them
				// back on the same separator.
				element.setAttribute("compareLibraries",
						StringUtils.join(component.getCompareLibraries(), ","));
			}
			if (!component.getExcludedDataItems().isEmpty()) {				
				Element excludeEl = new Element("ExcludedFields", ParserContants.DEFAULT_NAMESPACE);
				for (String exclude : component.getExcludedDataItems()) {
					excludeEl.addContent(new Element("Path", ParserContants.DEFAULT_NAMESPACE)
							.setText(exclude));
				}
				element.addContent(excludeEl);
			}
		}
		// The compare result is stored as plain text that JDOM escapes on output, whereas the
		// expected and actual results below use CDATA.
		if (component.getCompareResult() != null) {
			String content = component.getCompareResult();
			element.addContent(new Element("Result", ParserContants.DEFAULT_NAMESPACE).addContent(content));
		}
		
		if (component.getExpectedResult() != null) {
			element.addContent(new Element("ExpectedResult", ParserContants.DEFAULT_NAMESPACE)
					.addContent(new CDATA(component.getExpectedResult())));
		}
		if (component.getActualResult() != null) {
			element.addContent(new Element("ActualResult", ParserContants.DEFAULT_NAMESPACE)
					.addContent(new CDATA(component.getActualResult())));
		}
		
		return element;
	}

	@Override
	public VerifyRemoteFileComponent parse(Element element) throws ParseException {

		if (!"VerifyRemoteFile".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as VerifyRemoteFile component. The element name must be VerifyRemoteFile",
					element);
		}

		// mode is read first because it selects which of the two child layouts is parsed.
		VerifyRemoteFileComponent.Mode mode = VerifyRemoteFileComponent.Mode
				.fromString(element.getAttributeValue("mode"));

		// Every attribute is passed to the builder regardless of mode, so absent ones arrive as
		// null; getChildText likewise gives null when a result element is missing.
		VerifyRemoteFileComponent.Builder builder = VerifyRemoteFileComponent
				.createBuilder()
				.setName(element.getAttributeValue("name"))
				.setMode(mode)
				.setDescription(element.getAttributeValue("description"))
				.setExpectedPath(element.getAttributeValue("expectedPath"))
				.setActualPath(element.getAttributeValue("actualPath"))
				.setCompareModule(element.getAttributeValue("compareModule"))
				.setMDataDefinitionName(element.getAttributeValue("mDataDefinition"))
				.setCompareResult(
						element.getChildText("Result",
								element.getNamespace()))
				.setExpectedResult(
						element.getChildText("ExpectedResult",
								element.getNamespace()))
				.setActualResult(
						element.getChildText("ActualResult",
								element.getNamespace()))
				.setHaltExecution(
						Boolean.parseBoolean(element.getAttributeValue("haltExecution")));

		if (mode == VerifyRemoteFileComponent.Mode.COMPARE) {			
			Element excludedEl = element.getChild("ExcludedFields", element.getNamespace());
			if (excludedEl != null) {
				// Every child of ExcludedFields is taken as a path, whatever its element name.
				for (Element childEl : excludedEl.getChildren()) {
					String path = childEl.getText();
					builder.addExcludedDataItem(path);
				}			
			}
			// Libraries are read only when a compareModule attribute is also present;
			// StringUtils.split drops empty tokens, so "a,,b" yields a and b.
			if (element.getAttributeValue("compareModule") != null
					&& element.getAttributeValue("compareLibraries") != null) {
				String[] libraries = StringUtils.split(
						element.getAttributeValue("compareLibraries"), ",");
				for (String lib : libraries) {
					builder.addCompareLibrary(lib);
				}
			}
		} else {
			// Unlike the COMPARE branch, these lookups use the default namespace rather than the
			// element's own.
			Element excludedEl = element.getChild("Verifications", ParserContants.DEFAULT_NAMESPACE);
			if (excludedEl != null) {
				for (Element verificationEl : excludedEl.getChildren(
						"Verification", ParserContants.DEFAULT_NAMESPACE)) {
					Element selectionsEl = verificationEl.getChild(
							"SelectionRules", ParserContants.DEFAULT_NAMESPACE);
					// A Verification without SelectionRules or VerifyRules gets an empty list for
					// it rather than failing.
					List<IFieldRule> selectionRules = new ArrayList<>();
					if (selectionsEl != null) {
						selectionRules.addAll(parseRules(selectionsEl));
					}
					Element verifiesEl = verificationEl.getChild("VerifyRules", ParserContants.DEFAULT_NAMESPACE);
					List<IFieldRule> verifyRules = new ArrayList<>();
					if (verifiesEl != null) {
						verifyRules.addAll(parseRules(verifiesEl));
					}

					VerifyRule verification = new VerifyRule(selectionRules,
							verifyRules);
					// The label is null when the attribute is absent, which matches serialize
					// omitting an empty label.
					verification.setLabel(verificationEl
							.getAttributeValue("label"));
					builder.addVerification(verification);
				}
			}
		}
		return builder.build();
	}

	@Override
	public List<IVerificationResult> getVerificationResults(
			VerifyRemoteFileComponent component, IPath resultFilePath) {
		// The result file path is not used; results come from the component.
		return component.getVerificationResults();
	}

	@Override
	public String getLabel(VerifyRemoteFileComponent component) {
		// Joins the inherited label and the component name with ": ".
		return new StringBuilder().append(super.getLabel(component)).append(": ")
				.append(component.getName()).toString();
	}
}
