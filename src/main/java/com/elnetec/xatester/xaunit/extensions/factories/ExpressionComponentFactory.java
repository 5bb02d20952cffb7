/*
 * Converts an ExpressionComponent to and from an "Expression" XML element. The expression text
 * goes into a CDATA section inside a "Statement" child. Each named parameter becomes a "Parameter"
 * child with a key attribute and serialized data content. parse accepts a parameter in either of
 * two shapes, nested data elements or plain inline text. createBuilder starts new components with
 * the expression "2+2".
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.ExpressionComponent;
import com.elnetec.xatester.xaunit.extensions.validations.ExpressionComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import java.util.Map;

import org.jdom2.CDATA;
import org.jdom2.Element;

public class ExpressionComponentFactory extends AbstractComponentFactory<ExpressionComponent> {
    private static ExpressionComponentValidator validator = new ExpressionComponentValidator();

    @Override
    public IXaComponentBuilder<ExpressionComponent> createBuilder() {
        // Default expression for a component created from scratch.
        return ExpressionComponent.createBuilder()
                .setExpression("2+2");
    }

    @Override
    public IXaComponentValidator<ExpressionComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(ExpressionComponent component) {
        final Element element = new Element("Expression", ParserContants.DEFAULT_NAMESPACE);
        final Element statement = new Element("Statement", ParserContants.DEFAULT_NAMESPACE);
        // Statement is added before the loop, so it is the first child and comes before any
        // Parameter elements.
        element.addContent(statement);
        if (!Strings.isNullOrEmpty(component.getDescription()))
            element.setAttribute("description", component.getDescription());
        // CDATA keeps characters such as < and & in the expression unescaped in the file; a null
        // expression is written as an empty section.
        statement.addContent(new CDATA(Strings.nullToEmpty(component.getExpression())));
        // One Parameter element is written per map entry, in the map's iteration order; the
        // value's data children become that element's content.
        for (final Map.Entry<String, IDataContainer> entry : component.getParameters().entrySet()) {
            element.addContent(new Element("Parameter", ParserContants.DEFAULT_NAMESPACE)
                    .setAttribute("key", entry.getKey())
                    .addContent(DataItemSerializer.serialize(entry.getValue().getDataChildren())));

        }
        return element;
    }

    @Override
    public ExpressionComponent parse(Element element) throws ParseException {
        if (!"Expression".equals(element.getName())) {
            throw new ParseException(
                    "Could not parse element as Expression component. The element name must be Expression", element);
        }
        final Element statementEl = element.getChild("Statement", ParserContants.DEFAULT_NAMESPACE);
        // A missing Statement gives an empty expression, and whitespace around the text is
        // trimmed, so "\n  a+b\n" becomes "a+b".
        final String expression = statementEl == null ? "" : statementEl.getText().trim();
        final ExpressionComponent.Builder builder = ExpressionComponent.createBuilder()
                .setDescription(element.getAttributeValue("description"))
                .setExpression(expression);
        for (Element child : element.getChildren("Parameter", ParserContants.DEFAULT_NAMESPACE)) {
            // Child elements take precedence: if there are any, they are parsed as data items and
            // the element's text is ignored.
            if (child.getChildren().size() > 0) {
                builder.addParameter(child.getAttributeValue("key"), DataItemParser.parse(child.getChildren()));
            } else if (child.getText().trim().length() > 0) {
                builder.addParameter(child.getAttributeValue("key"), DataFactory.create(child.getText().trim()));
            }
        }
        return builder.build();
    }

    @Override
    public ExpressionComponent create(MComponentData mComponentData, String label) {
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

}
