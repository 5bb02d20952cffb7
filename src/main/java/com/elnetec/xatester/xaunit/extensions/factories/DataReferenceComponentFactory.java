/*
 * Converts a DataReferenceComponent to and from a "DataReference" XML element in the default
 * parser namespace, with the referenced id and the data path stored as attributes. serialize and
 * parse are mirror images: each attribute name written by one is the name read by the other, so
 * renaming one side breaks round trips. Building from MComponentData is not offered, and create
 * throws.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.DataReferenceComponent;
import com.elnetec.xatester.xaunit.extensions.validations.DataReferenceComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;

import org.jdom2.Element;

public class DataReferenceComponentFactory extends AbstractComponentFactory<DataReferenceComponent> {
    /**
     * A single validator is held in a static field and is handed out by getValidator to every
     * instance of this factory.
     */
    private static DataReferenceComponentValidator validator = new DataReferenceComponentValidator();

    @Override
    public IXaComponentBuilder<DataReferenceComponent> createBuilder() {
        // Returns a fresh builder with no values filled in, whereas some sibling factories fill in
        // default values.
        return DataReferenceComponent.createBuilder();
    }

    @Override
    public IXaComponentValidator<DataReferenceComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(DataReferenceComponent component) {
        final Element element = new Element("DataReference", ParserContants.DEFAULT_NAMESPACE);
        element.setAttribute("referencedId", component.getReferencedId());
        // The DataPath is stored in its string form through getPath, and parse turns it back into
        // a DataPath with DataPath.create.
        element.setAttribute("path", component.getReferencePath().getPath());
        return element;
    }

    @Override
    public DataReferenceComponent parse(Element element) throws ParseException {
        // Only the local name is compared, with no namespace check, so a "DataReference" element
        // in any namespace gets past this test.
        if (!"DataReference".equals(element.getName())) {
            throw new ParseException(
                    "Could not parse element as DataReference component. The element name must be DataReference", element);
        }
        final DataReferenceComponent c = DataReferenceComponent.createBuilder()
                .setReferencedId(element.getAttributeValue("referencedId"))
                .setReferencePath(DataPath.create(element.getAttributeValue("path")))
                .build();

        return c;
    }

    @Override
    public DataReferenceComponent create(MComponentData mComponentData, String label) {
        // Components of this type must come from createBuilder or parse, because this path always
        // throws UnsupportedOperationException.
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

}
