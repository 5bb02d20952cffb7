// Stand-in for the unit-test runner's XML model: a test scenario file (.testscenario),
// <testscenario name=><testcases><testcase .../>...</testcases></testscenario>.
package com.elnetec.unittest.eclipse.core.model.xml.testscenario;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import org.jdom2.Element;

public class Testscenario extends ModelObject
{
    public Testscenario(Element element)
    {
        super(element);
    }

    public Testcases getTestcases()
    {
        Testcases testcases = child("testcases", Testcases::new);
        return testcases != null ? testcases : new Testcases(new Element("testcases"));
    }
}
