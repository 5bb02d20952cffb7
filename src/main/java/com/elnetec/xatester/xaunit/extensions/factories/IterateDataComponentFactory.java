/*
 * Converts IterateData components between their JDOM element form and the in-memory model, and
 * resolves the data they iterate over. Serialization and parsing mirror each other. The id,
 * referencedId and dataPath attributes and an optional description are written and read under the
 * same names. Each nested executable is handed to whatever factory the XaComponentRegistry holds
 * for it, so nesting recurses through the registry. getReferencableData walks the unit's AST to
 * find the component named by referencedId, asks that component's own factory for its data, then
 * narrows that data with the stored data path.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.IterateDataComponent;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IterateDataComponentValidator;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;

import org.jdom2.Element;

public class IterateDataComponentFactory extends AbstractComponentFactory<IterateDataComponent> {
    /**
     * Being static, this one validator instance is shared by every instance of the factory.
     */
    private static IterateDataComponentValidator validator = new IterateDataComponentValidator();

    @Override
    public IXaComponentBuilder<IterateDataComponent> createBuilder() {
        return IterateDataComponent.createBuilder();
    }

    @Override
    public IXaComponentValidator<IterateDataComponent> getValidator() {
        return validator;
    }

    @Override
    public Element serialize(IterateDataComponent component) {
        Element element = new Element("IterateData", ParserContants.DEFAULT_NAMESPACE);
        // getId() is a Guava Optional, whose get() throws IllegalStateException when absent, so
        // serialization requires that an id has been set.
        element.setAttribute("id", component.getId().get());
        element.setAttribute("referencedId", component.getReferencedId());
        element.setAttribute("dataPath", component.getDataPath().toString());
        // A null or empty description is omitted rather than written as an empty attribute, and
        // parse then reads the missing attribute back as null.
        if (!Strings.isNullOrEmpty(component.getDescription())) element.setAttribute("description", component.getDescription());
        // Children are serialized in the component's order and appended as nested elements, so
        // parse rebuilds them in the same order; one child type without a registered factory
        // aborts the whole serialization.
        for (IXaExecutable child : component.getChildComponents()) {
            Optional<IXaComponentFactory<IXaExecutable>> factoryType = XaComponentRegistry.getInstance().getFactory(child);
            if (!factoryType.isPresent()) throw new IllegalArgumentException("The component with name:" + child.getLangTypeId() +
                                                                             " does not have a factory implementation, and therefore we cannot serialize");
            Element serialized = factoryType.get().serialize(child);
            element.addContent(serialized);
        }
        return element;
    }

    @Override
    public IterateDataComponent parse(Element element) throws ParseException {
        if (!"IterateData".equals(element.getName())) {
            throw new ParseException("Could not parse element as IterateData component. The element name must be IterateData", element);
        }

        // JDOM returns null for a missing attribute; a missing id becomes an absent Optional,
        // while the other attribute values are passed on to the builder as they are.
        IterateDataComponent.Builder builder = IterateDataComponent.createBuilder()
            .setId(Optional.fromNullable(element.getAttributeValue("id")))
            .setDescription(element.getAttributeValue("description"))
            .setReferencedId(element.getAttributeValue("referencedId"))
            .setDataPath(DataPath.create(element.getAttributeValue("dataPath")));

        // Each child element is dispatched by its element name to a registered factory; a name
        // with no factory, or a child that parses to a non-executable component, fails the whole
        // parse with a ParseException that carries that child.
        for (Element child : element.getChildren()) {
            Optional<IXaComponentFactory<IXaComponent>> factoryType = XaComponentRegistry.getInstance().getFactory(child.getName());
            if (!factoryType.isPresent())
                throw new ParseException("The element with name:" + element.getName() + " is not known as an IXaExecutable component", child);
            IXaComponent component = factoryType.get().parse(child);
            if (component instanceof IXaExecutable) {
                builder.addExecutable((IXaExecutable)component);
            } else {
                throw new ParseException("The component :" + component.getLangTypeId() + " is not allowed as content to an IterateData component. " +
                                         "Only components of type IXaExecutable are allowed", child);
            }
        }

        return builder.build();
    }

    @Override
    public IterateDataComponent create(MComponentData mComponentData, String label) {
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

    @Override
    public Optional<IDataContainer> getReferencableData(IXaUnit xaUnit, IterateDataComponent component) {
        // The visitor gets this component as context and collects referencable components while
        // walking the whole AST, so the lookups below only work after accept has run.
        ReferencableWIthSubscriptsVisitor visitor = new ReferencableWIthSubscriptsVisitor(xaUnit.getFilePath(), Optional.of(component));
        xaUnit.getAST().accept(visitor);
        if (!visitor.getReferenceable(component.getReferencedId()).isPresent()) {
            return Optional.absent();
        } else {
            IXaReferencable refererencedComponent = visitor.getReferenceable(component.getReferencedId()).get();
            // The data comes from the factory registered for the referenced component's type, not
            // from this factory.
            Optional<IXaComponentFactory<IXaReferencable>> factoryType = XaComponentRegistry.getInstance().getFactory(refererencedComponent);
            Optional<IDataContainer> refComponentData = factoryType.get().getReferencableData(xaUnit, refererencedComponent);
            if (!refComponentData.isPresent()) {
                return Optional.absent();
            } else {
                try {
                    // Only the first item matched by the data path is used: if the path matches
                    // three items, the result wraps just the first, and no match gives absent.
                    List<IDataItem> children = DataPathNavigator.navigate(refComponentData.get(), component.getDataPath());
                    if (children.size() == 0) {
                        return Optional.absent();
                    } else {
                        return Optional.of(DataContainer.create(children.get(0)));
                    }
                } catch (InvalidDataPathException e) {
                    e.printStackTrace();
                    return Optional.absent();
                }
            }
        }
    }
}
