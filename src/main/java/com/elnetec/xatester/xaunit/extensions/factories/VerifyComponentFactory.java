/*
 * Converts verify components to and from "Verify" XML elements and supplies their builder, shared
 * validator and label. serialize writes either a single Statement holding the expression or an
 * Expected/Actual pair of data items, then optional compare rules and a stored result message.
 * parse reads the same layout back into a builder and gives the Statement priority, so the two
 * forms never mix in one component. Verification results are taken from the component itself, not
 * from the result file path passed in.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.VerifyComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.VerifyComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class VerifyComponentFactory extends
		AbstractComponentFactory<VerifyComponent> {

	/**
	 * One validator instance, held statically, is returned by every factory of this class.
	 */
	private static VerifyComponentValidator validator = new VerifyComponentValidator();

	@Override
	public IXaComponentBuilder<VerifyComponent> createBuilder() {
		return VerifyComponent.createBuilder();
	}

	@Override
	public IXaComponentValidator<VerifyComponent> getValidator() {
		return validator;
	}

	@Override
	public VerifyComponent create(MComponentData mComponentData, String label) {
		// Components of this type come only from the builder or from parse; the component-data
		// route throws on every call.
		throw new UnsupportedOperationException(
				"This operation is not supported for this component type");
	}

	@Override
	public Element serialize(VerifyComponent component) {
		Element element = new Element("Verify", ParserContants.DEFAULT_NAMESPACE);
		element.setAttribute("name", component.getName());
		element.setAttribute("haltExecution",
				Boolean.toString(component.isHaltExecution()));

		// The expression form and the expected/actual form are exclusive: when an expression is
		// present, no Expected or Actual element is written at all.
		if (component.getExpression().isPresent()) {
			Element statement = new Element("Statement", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(statement);
			// CDATA keeps the expression text as written, so characters such as < or & need no
			// escaping.
			statement.addContent(new CDATA(component.getExpression().get()));
		} else {
			Element expectedEl = new Element("Expected", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(expectedEl);
			// An empty expected expression is treated like an absent one, so "" is written as no
			// attribute and parse later reads it back as absent.
			if (component.getExpectedExpression().isPresent()
					&& component.getExpectedExpression().get().length() > 0) {
				expectedEl.setAttribute("expression", component
						.getExpectedExpression().get());
			}
			DataItemSerializer.serialize(expectedEl, component.getExpected()
					.getChildren());

			Element actualEl = new Element("Actual", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(actualEl);
			if (component.getActualExpression().isPresent()
					&& component.getActualExpression().get().length() > 0) {
				actualEl.setAttribute("expression", component
						.getActualExpression().get());
			}
			DataItemSerializer.serialize(actualEl, component.getActual()
					.getChildren());
		}
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}

		if (!component.getCompareRules().isEmpty()) {
			Element rulesEl = new Element("Rules", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(rulesEl);
			for (CompareRule rule : component.getCompareRules()) {
				// start and end are written as decimal text, e.g. a rule from 3 to 10 becomes
				// start="3" end="10"; the type uses its enum constant name.
				Element el = new Element("Rule", ParserContants.DEFAULT_NAMESPACE)
						.setAttribute("start", Integer.toString(rule.getStart()))
						.setAttribute("end", Integer.toString(rule.getEnd()))
						.setAttribute("type", rule.getType().name());
				// BOTH is left out and other values are written in lower case, so parse receives
				// null for BOTH and a lower-case name otherwise.
				if (rule.getIn() != CompareRule.Intype.BOTH) {
					el.setAttribute("in", rule.getIn().name().toLowerCase());
				}
				if (rule.getWhen().isPresent()) {
					el.setAttribute("when", rule.getWhen().get());
				}
				rulesEl.addContent(el);
			}
		}

		if (component.getVerificationResultMsg().isPresent()) {
			Element verificationEl = new Element("Result", ParserContants.DEFAULT_NAMESPACE);
			verificationEl.setText(component.getVerificationResultMsg().get());
			element.addContent(verificationEl);
		}

		return element;
	}

	@Override
	public VerifyComponent parse(Element element) throws ParseException {

		// Only the local name is checked, so a Verify element in any namespace is accepted.
		if (!"Verify".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as Verify component. The element name must be Verify",
					element);
		}

		VerifyComponent.Builder builder = VerifyComponent.createBuilder()
				.setName(element.getAttributeValue("name"))
				.setDescription(element.getAttributeValue("description"))
				.setHaltExecution(
						Boolean.parseBoolean(element.getAttributeValue("haltExecution")));

		// Children are looked up in the namespace of the Verify element itself, so they must share
		// its namespace to be found.
		Element verifyEl = element.getChild("Statement", element.getNamespace());
		// A Statement wins over Expected and Actual; if both forms are present, the data items are
		// ignored.
		if (verifyEl != null) {
			builder.setExpression(Optional.fromNullable(verifyEl.getText()));
		} else {
			Element expectedEl = element
					.getChild("Expected", element.getNamespace());
			if (expectedEl != null) {
				// Optional.fromNullable turns a missing expression attribute into an absent value.
				builder.setExpectedExpression(Optional.fromNullable(expectedEl
						.getAttributeValue("expression")));
				builder.addExpected(DataItemParser.parseChildren(expectedEl));
			}
			Element actualEl = element.getChild("Actual", element.getNamespace());
			if (actualEl != null) {
				builder.setActualExpression(Optional.fromNullable(actualEl
						.getAttributeValue("expression")));
				builder.addActual(DataItemParser.parseChildren(actualEl));
			}
		}
		Element result = element.getChild("Result", element.getNamespace());
		if (result != null) {
			builder.setResult(result.getText());
		}
		Element rulesEl = element.getChild("Rules", element.getNamespace());
		if (rulesEl != null) {
			for (Element ruleEl : rulesEl.getChildren("Rule", element.getNamespace())) {
				// start and end are required: a missing or non-numeric value makes
				// Integer.parseInt throw NumberFormatException, which is not wrapped in
				// ParseException.
				int start = Integer.parseInt(ruleEl.getAttributeValue("start"));
				int end = Integer.parseInt(ruleEl.getAttributeValue("end"));
				String when = ruleEl.getAttributeValue("when");
				// in is null when the attribute was omitted, as serialize does for BOTH, and is
				// handed to fromString unchanged.
				CompareRule.Intype in = CompareRule.Intype.fromString(ruleEl
						.getAttributeValue("in"));
				CompareRule.Type type = CompareRule.Type.fromString(ruleEl
						.getAttributeValue("type"));
				builder.addCompareRule(new CompareRule(start, end, when, in, type));
			}
		}
		return builder.build();
	}

	@Override
	public List<IVerificationResult> getVerificationResults(VerifyComponent component,
			IPath resultFilePath) {
		// The result file path is not used; results come from the component.
		return component.getVerificationResults();
	}

	@Override
	public String getLabel(VerifyComponent component) {
		// Joins the inherited label and the component name with ": ", e.g. a base label L and a
		// name check1 give "L: check1".
		return new StringBuilder().append(super.getLabel(component)).append(": ")
				.append(component.getName()).toString();
	}
}
