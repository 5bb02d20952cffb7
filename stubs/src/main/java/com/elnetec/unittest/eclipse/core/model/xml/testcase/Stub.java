// Stand-in for the unit-test runner's XML model: a stub, which stands in for a program or file the
// program under test calls (<stub name=>).
package com.elnetec.unittest.eclipse.core.model.xml.testcase;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import org.jdom2.Element;

public class Stub extends ModelObject
{
    public Stub(Element element)
    {
        super(element);
    }

    public String getName()
    {
        return attribute("name");
    }
}
