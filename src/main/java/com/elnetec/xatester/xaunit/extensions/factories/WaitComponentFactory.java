/*
 * Converts wait components, which hold a millisecond count and an optional description, to and
 * from "Wait" XML elements, and supplies their builder and a shared validator.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.WaitComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.WaitComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import org.jdom2.Element;

public class WaitComponentFactory extends AbstractComponentFactory<WaitComponent> {

	/**
	 * Shared by every instance through a static field.
	 */
	private static WaitComponentValidator validator = new WaitComponentValidator();
	
	@Override
	public IXaComponentBuilder<WaitComponent> createBuilder() {
		return WaitComponent.createBuilder();
	}

	@Override
	public IXaComponentValidator<WaitComponent> getValidator() {
		return validator;
	}

	@Override
	public Element serialize(WaitComponent component) {
		Element element = new Element("Wait", ParserContants.DEFAULT_NAMESPACE)
				.setAttribute("milliseconds",Integer.toString(component.getMilliseconds()));
		
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		return element;
	}

	@Override
	public WaitComponent parse(Element element) throws ParseException {
		if (!"Wait".equals(element.getName())) {
			throw new ParseException(
					"Could not parse element as Wait component. The element name must be Wait", element);
		}
		
		// A missing or empty milliseconds attribute means 0; otherwise the text must be an
		// integer, e.g. "1500" gives 1500, and other text makes parseInt throw
		// NumberFormatException.
		int milliseconds = 	Strings.isNullOrEmpty(element.getAttributeValue("milliseconds")) ?
							0 : Integer.parseInt(element.getAttributeValue("milliseconds"));
		
		return new WaitComponent.Builder()
				.setDescription(element.getAttributeValue("description"))
				.setMilliseconds(milliseconds)
				.build();
	}

	@Override
	public WaitComponent create(MComponentData mComponentData, String label) {
		// Wait components come only from the builder or parse; this route always throws.
		throw new UnsupportedOperationException(
				"This operation is not supported for this component type");
	
	}

}
