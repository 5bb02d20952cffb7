// Stand-in for the unit-test runner's XML model: the result of a test scenario (<testscenarioResult name=>).
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import java.util.List;

import org.jdom2.Element;

public class TestscenarioResult extends ModelObject
{
    public TestscenarioResult(Element element)
    {
        super(element);
    }

    public String getName()
    {
        return attribute("name");
    }

    public List<TestcaseResult> getTestcaseResults()
    {
        return children("testcaseResult", TestcaseResult::new);
    }
}
