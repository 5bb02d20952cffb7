// Stand-in for the unit-test runner's XML model: one record of a stub (<stubdata id=>, the id ending
// in the record's zero-based number).
package com.elnetec.unittest.eclipse.core.model.xml.testcase;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import org.jdom2.Element;

public class Stubdata extends ModelObject
{
    public Stubdata(Element element)
    {
        super(element);
    }

    public String getId()
    {
        return attribute("id");
    }
}
