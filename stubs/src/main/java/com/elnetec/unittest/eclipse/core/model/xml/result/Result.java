// Stand-in for the unit-test runner's XML model: the result of a run (<result>), kept in its archive.
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import org.jdom2.Element;

public class Result extends ModelObject
{
    public Result(Element element)
    {
        super(element);
    }

    public TestsuiteResult getTestsuiteResult()
    {
        return child("testsuiteResult", TestsuiteResult::new);
    }
}
