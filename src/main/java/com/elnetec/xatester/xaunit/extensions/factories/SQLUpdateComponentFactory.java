/*
 * Converts SQL update components to and from SQLUpdate elements. serialize always writes a
 * Statement child holding the statement as CDATA, writing a null statement as empty, and adds
 * description and name attributes when they are set. parse restores the name and description, then
 * takes the statement from a non-empty statement attribute or else from the Statement child. The
 * builder is preset with the name SQLUpdate, and creating from component data throws.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SQLUpdateComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.SQLUpdateComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import org.jdom2.CDATA;
import org.jdom2.Element;

/**
 * Factory for SQL Update components.
 */
public class SQLUpdateComponentFactory extends AbstractComponentFactory<SQLUpdateComponent> {

	/**
	 * The field is static, so every instance of this factory shares one validator.
	 */
	private static SQLUpdateComponentValidator validator = new SQLUpdateComponentValidator();

	@Override
	public IXaComponentBuilder<SQLUpdateComponent> createBuilder() {
		return SQLUpdateComponent.createBuilder().setName("SQLUpdate");

	}

	@Override
	public Element serialize(SQLUpdateComponent component) {
		Element element = new Element("SQLUpdate", ParserContants.DEFAULT_NAMESPACE);
		Element statement = new Element("Statement", ParserContants.DEFAULT_NAMESPACE);
		element.addContent(statement);
		// nullToEmpty keeps a null statement out of the CDATA constructor. As a result, the
		// Statement element is always present for parse to find.
		statement.addContent(new CDATA(Strings.nullToEmpty(component.getStatement())));
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		if (!Strings.isNullOrEmpty(component.getName())) {
			element.setAttribute("name", component.getName());
		}
		return element;
	}

	@Override
	public SQLUpdateComponent parse(Element element) throws ParseException {
		if (!"SQLUpdate".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as SQLUpdate component. The element name must be SQLUpdate",
					element);
		}
		SQLUpdateComponent.Builder builder = SQLUpdateComponent.createBuilder()
				.setName(element.getAttributeValue("name"))
				.setDescription(element.getAttributeValue("description"));
		// set statement
		
		// a statement given as an attribute takes precedence over the Statement element
		if (element.getAttributeValue("statement") != null 
				&& element.getAttributeValue("statement").length() > 0) {
			builder.setStatement(element.getAttributeValue("statement"));
		} else {
			// The Statement child is looked up in the parent element's own namespace rather than
			// the default one. It therefore matches whatever namespace the SQLUpdate element was
			// read with.
			Element statementElement = element.getChild("Statement", element.getNamespace());
			builder.setStatement(statementElement.getText());
		}
		return builder.build();
	}

	@Override
	public SQLUpdateComponent create(MComponentData mComponentData,
			String label) {
		// Creating from component data is not supported for this type and always throws.
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}

	@Override
	public IXaComponentValidator<SQLUpdateComponent> getValidator() {
		return validator;
	}
}
