/*
 * Converts Log components to and from a Log element whose children are the logged data items,
 * delegating item encoding to DataItemSerializer and decoding to DataItemParser.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.LogComponent;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.LogComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;

import org.jdom2.Element;

public class LogComponentFactory extends AbstractComponentFactory<LogComponent> {
    private static LogComponentValidator validator = new LogComponentValidator();

    @Override
    public IXaComponentBuilder<LogComponent> createBuilder() {
        return LogComponent.createBuilder();
    }

    @Override
    public IXaComponentValidator<LogComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(LogComponent component) {
        Element element = new Element("Log", ParserContants.DEFAULT_NAMESPACE);
        // An empty log writes a bare Log element; otherwise each child of the log data becomes a
        // direct child element, with no wrapping element around them.
        if (!component.getLogData().isEmpty()) {
            DataItemSerializer.serialize(element, component.getLogData().getChildren());
        }
        return element;
    }

    @Override
    public LogComponent parse(Element element) throws ParseException {
        if (!"Log".equals(element.getName())) {
            throw new ParseException("Could not parse element as Log component. The element name must be Log", element);
        }
        // Every child of the element is parsed as a data item, matching serialize, which writes
        // the items directly under Log.
        return LogComponent.createBuilder().addDataItems(DataItemParser.parseChildren(element)).build();
    }

    @Override
    public LogComponent create(MComponentData mComponentData, String label) {
        // Creation from MComponentData is rejected, so this factory builds Log components only
        // through createBuilder or parse.
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

}
