// Stand-in for the unit-test runner's XML model: the result of a test suite (<testsuiteResult name=>); a single scenario runs as a suite of one.
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import java.util.List;

import org.jdom2.Element;

public class TestsuiteResult extends ModelObject
{
    public TestsuiteResult(Element element)
    {
        super(element);
    }

    public List<TestscenarioResult> getTestscenarioResults()
    {
        return children("testscenarioResult", TestscenarioResult::new);
    }
}
