// Stand-in for the unit-test runner's XML model (test scenarios, archives, results): each model
// object is a view on one element of the XML file it was read from or is written to.
package com.elnetec.unittest.eclipse.core.model.xml;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jdom2.Element;

public abstract class ModelObject
{
    protected final Element element;

    protected ModelObject(Element element)
    {
        this.element = element;
    }

    public Element getElement()
    {
        return element;
    }

    protected String attribute(String name)
    {
        return element.getAttributeValue(name);
    }

    protected int count(String name)
    {
        return Integer.parseInt(element.getAttributeValue(name, "0"));
    }

    protected <T> T child(String name, Function<Element, T> type)
    {
        Element child = element.getChild(name);
        return child == null ? null : type.apply(child);
    }

    protected <T> List<T> children(String name, Function<Element, T> type)
    {
        return element.getChildren(name).stream().map(type).collect(Collectors.toList());
    }
}
