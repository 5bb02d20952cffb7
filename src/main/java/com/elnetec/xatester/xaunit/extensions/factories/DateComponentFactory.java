/*
 * Converts a DateComponent to and from a "Date" XML element in the default parser namespace, with
 * a single format attribute that holds the date format string. serialize writes the format and
 * parse reads it back into a fresh builder. Creating the component from MComponentData is not
 * supported, and create throws.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.DateComponent;
import com.elnetec.xatester.xaunit.extensions.validations.DateComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;

import org.jdom2.Element;

public class DateComponentFactory extends AbstractComponentFactory<DateComponent> {
    /**
     * Static, so every instance of this factory returns the same validator.
     */
    private static DateComponentValidator validator = new DateComponentValidator();


    @Override
    public IXaComponentBuilder<DateComponent> createBuilder() {
        return DateComponent.createBuilder();
    }

    @Override
    public IXaComponentValidator<DateComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(DateComponent component) {
        final Element element = new Element("Date", ParserContants.DEFAULT_NAMESPACE);
        element.setAttribute("format", component.getDateFormat());
        return element;
    }

    @Override
    public DateComponent parse(Element element) throws ParseException {
        // The local name must be exactly "Date"; any other element is rejected with a
        // ParseException that carries the element for error reporting.
        if (!"Date".equals(element.getName())) {
            throw new ParseException(
                    "Could not parse element as Date component. The element name must be Date", element);
        }
        // A missing format attribute gives null here, and that null is passed to the builder
        // unchanged.
        return DateComponent.createBuilder()
                .setDateFormat(element.getAttributeValue("format"))
                .build();
    }

    @Override
    public DateComponent create(MComponentData mComponentData, String label) {
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

}
