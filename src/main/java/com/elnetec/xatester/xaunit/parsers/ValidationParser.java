/*
 * Reads a validation document: a stored XaUnit result plus rules naming components and data items
 * to leave out of comparison. The root's Result, ExcludedComponents and ExcludedDataItems children
 * are looked up without a namespace and must all be present, since getChild returns null
 * otherwise. The result XaUnit is parsed, has its metadata mapped, and is walked by a
 * ReferencableItemsVisitor before it is stored in the builder.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableItemsVisitor;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IValidationContent;
import com.elnetec.xatester.xaunit.execution.ValidationContent;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ValidationParser {

	private ValidationParser() {

	}

	public static IValidationContent parse(InputStream inputStream) throws JDOMException, IOException, ParseException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// External general and parameter entities are disabled before the stream is parsed.
		Element root = builder.build(inputStream).getRootElement();
		return parse(root);
	}

	public static IValidationContent parse(Element parent) throws JDOMException, IOException, ParseException {
		Element resultEl = parent.getChild("Result");
		// Only the first child of Result is parsed as the XaUnit, with no file path.
		IXaUnit result = XaUnitParser.parse(resultEl.getChildren().get(0), Optional.absent());
		XaUnitParser.mapMData(result);
		ReferencableItemsVisitor visitor = new ReferencableItemsVisitor(Optional.absent());
		result.getAST().accept(visitor);

		ValidationContent.Builder builder = ValidationContent.createBuilder().setXaUnit(result);

		Element rulesEl = parent.getChild("ExcludedComponents");
		for (Element ruleEl : rulesEl.getChildren("Component")) {
			Optional<String> id = Optional.fromNullable(ruleEl.getAttributeValue("id"));
			Optional<String> name = Optional.fromNullable(ruleEl.getAttributeValue("name"));

			// A Component with an id is excluded by id and any name on it is ignored; one with
			// neither attribute adds no rule.
			if (id.isPresent()) {
				builder.addNoCompareReferenceableId(id.get());
			} else if (name.isPresent()) {
				builder.addNoCompareComponentName(name.get());
			}

		}

		rulesEl = parent.getChild("ExcludedDataItems");
		// Same id-over-name precedence; each DataItem path under the component becomes one
		// excluded DataPath for it.
		for (Element ruleEl : rulesEl.getChildren("Component")) {
			Optional<String> name = Optional.fromNullable(ruleEl.getAttributeValue("name"));
			Optional<String> id = Optional.fromNullable(ruleEl.getAttributeValue("id"));
			if (id.isPresent()) {
				for (Element itemEl : ruleEl.getChildren("DataItem")) {
					String path = itemEl.getAttributeValue("path");
					builder.addNoCompareItemForReferenceableId(id.get(), DataPath.create(path));
				}
			} else if (name.isPresent()) {
				for (Element itemEl : ruleEl.getChildren("DataItem")) {
					String path = itemEl.getAttributeValue("path");
					builder.addNoCompareItemForComponentName(name.get(), DataPath.create(path));
				}
			}

		}

		return builder.build();
	}

	@SuppressWarnings("unused")
	private static IXaReferencable findReferencable(List<IXaReferencable> components, Optional<String> id, Optional<String> name) {
		if (id.isPresent()) {
			for (IXaReferencable component : components) {
				if (component.getId().isPresent() && component.getId().get().equalsIgnoreCase(id.get())) {
					return component;
				}
			}
			return null;
		} else if (name.isPresent()) {
			for (IXaReferencable component : components) {
				if (component instanceof IComponent) {
					IComponent aComponent = (IComponent) component;
					if (aComponent.getComponentName().equalsIgnoreCase(name.get())) {
						return aComponent;
					}
				}

			}
			return null;
		} else {
			return null;
		}
	}
}
