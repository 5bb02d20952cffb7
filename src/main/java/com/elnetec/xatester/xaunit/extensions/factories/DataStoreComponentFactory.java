/*
 * Converts a DataStoreComponent to and from a "DataStore" XML element. The referenced id,
 * reference path, file path and optional description are stored as attributes, and the
 * referencable data, when present, is stored as child content. createBuilder starts new components
 * with the file path "data.xml" and the referenced id "None". parse reads only the attributes and
 * does not read the child content.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.DataStoreComponent;
import com.elnetec.xatester.xaunit.extensions.validations.DataStoreComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.Path;
import org.jdom2.Element;

public class DataStoreComponentFactory extends AbstractComponentFactory<DataStoreComponent> {
    /**
     * Static, so every factory instance returns the same validator from getValidator.
     */
    private static DataStoreComponentValidator validator = new DataStoreComponentValidator();


    @Override
    public IXaComponentBuilder<DataStoreComponent> createBuilder() {
        // Defaults for a component created from scratch are a relative Eclipse Path "data.xml" and
        // the referenced id "None".
        return DataStoreComponent.createBuilder()
                .setFilePath(new Path("data.xml"))
                .setReferencedId("None");
    }

    @Override
    public IXaComponentValidator<DataStoreComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(DataStoreComponent component) {
        final Element element = new Element("DataStore", ParserContants.DEFAULT_NAMESPACE);
        element.setAttribute("referencedId", component.getReferencedId());
        element.setAttribute("referencePath", component.getReferencePath().getPath());
        // getFilePath returns an Optional and get() is called without a check, so serialize needs
        // a file path to be set.
        element.setAttribute("filePath", component.getFilePath().get().toString());
        // The description is written only when it is non-null and non-empty, so an empty
        // description leaves no attribute and parses back as null.
        if (!Strings.isNullOrEmpty(component.getDescription()))
            element.setAttribute("description", component.getDescription());
        // The referencable data is optional; when it is present, its data children are serialized
        // as the element's content.
        if (component.getReferencableData().isPresent()) {
            element.addContent(DataItemSerializer.serialize(component.getReferencableData().get().getDataChildren()));
        }
        return element;
    }

    @Override
    public DataStoreComponent parse(Element element) throws ParseException {
        if (!"DataStore".equals(element.getName())) {
            throw new ParseException("Could not parse element as DataStore component. The element name must be DataStore", element);
        }
        // A missing filePath attribute gives the builder a null file path, not the "data.xml"
        // default from createBuilder. A missing referencePath attribute maps to DataPath.empty(),
        // so the component still gets a path object.
        final DataStoreComponent c = DataStoreComponent.createBuilder()
                .setReferencedId(element.getAttributeValue("referencedId"))
                .setFilePath(element.getAttributeValue("filePath") != null ?
                        new Path(element.getAttributeValue("filePath")) : null)
                .setDescription(element.getAttributeValue("description"))
                .setReferencePath(element.getAttributeValue("referencePath") == null ?
                        DataPath.empty() : DataPath.create(element.getAttributeValue("referencePath")))
                .build();

        return c;
    }

    @Override
    public DataStoreComponent create(MComponentData mComponentData, String label) {
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

}
