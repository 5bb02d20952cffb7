/*
 * Converts an IfComponent to and from an "If" XML element whose name, expression and description
 * attributes sit alongside nested child components. Children are handled recursively through
 * XaComponentRegistry. serialize looks up a factory for each child component and appends the
 * element it returns. parse looks up a factory by each child element's name and keeps the parsed
 * component only if it is an IXaExecutable. A child with no registered factory stops the whole
 * operation with an exception. createBuilder names new components "If".
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.IfComponent;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IfComponentValidator;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.jdom2.Element;

public class IfComponentFactory extends AbstractComponentFactory<IfComponent> {
    /**
     * Static, so every instance of this factory returns the same validator.
     */
    private static IfComponentValidator validator = new IfComponentValidator();

    @Override
    public IXaComponentBuilder<IfComponent> createBuilder() {
        return IfComponent.createBuilder().setName("If");
    }

    @Override
    public IXaComponentValidator<IfComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(IfComponent component) {
        final Element element = new Element("If", ParserContants.DEFAULT_NAMESPACE);
        // Name and expression are written every time, with null turned into "", so a null value
        // comes back from parse as an empty string, not null.
        element.setAttribute("name", Strings.nullToEmpty(component.getName()));
        element.setAttribute("expression", Strings.nullToEmpty(component.getExpression()));
        if (!Strings.isNullOrEmpty(component.getDescription()))
            element.setAttribute("description", component.getDescription());
        // Children are written in the order given by getChildComponents, and parse adds them back
        // in that same document order.
        for (final IXaExecutable child : component.getChildComponents()) {
            // The factory is found from the child component itself, and its serialize may in turn
            // serialize its own children, so nested If blocks are written depth first.
            final Optional<IXaComponentFactory<IXaExecutable>> factory = XaComponentRegistry.getInstance().getFactory(child);
            // An absent factory is an IllegalArgumentException here, whereas parse reports the
            // same situation as a ParseException.
            if (!factory.isPresent())
                throw new IllegalArgumentException("The component with name:" + child.getLangTypeId() +
                        " does not have a factory implementation, and therefore we cannot serialize");
            element.addContent(factory.get().serialize(child));
        }
        return element;
    }

    @Override
    public IfComponent parse(Element element) throws ParseException {
        if (!"If".equals(element.getName())) {
            throw new ParseException(
                    "Could not parse element as If component. The element name must be If", element);
        }
        final IfComponent.Builder builder = IfComponent.createBuilder()
                .setName(element.getAttributeValue("name"))
                .setDescription(element.getAttributeValue("description"))
                .setExpression(element.getAttributeValue("expression"));
        // getChildren() with no namespace returns every child element, in any namespace, in
        // document order.
        for (Element child : element.getChildren()) {
            // The lookup uses only the element's local name; for example, a nested If element is
            // looked up under the name "If".
            final Optional<IXaComponentFactory<IXaComponent>> factory = XaComponentRegistry.getInstance().getFactory(child.getName());
            if (!factory.isPresent())
                throw new ParseException("The element with name:" + child.getName() +
                        " is not known as an IXaExecutable component", child);
            final IXaComponent component = factory.get().parse(child);
            // Parsing happens before the type check, so a child's own ParseException surfaces
            // first; a component that parses but is not an IXaExecutable is rejected with the
            // child element attached.
            if (!(component instanceof IXaExecutable))
                throw new ParseException("The component :" + component.getLangTypeId() + " is not allowed as content to a If component" +
                        ". Only components of type IXaExecutable are allowed", child);
            builder.addComponent((IXaExecutable) component);
        }
        return builder.build();
    }

    @Override
    public IfComponent create(MComponentData mComponentData, String label) {
        // Components of this type come from createBuilder or parse, because this path always
        // throws.
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

}
