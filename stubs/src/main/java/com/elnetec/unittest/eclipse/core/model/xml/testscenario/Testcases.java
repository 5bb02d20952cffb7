// Stand-in for the unit-test runner's XML model: the test cases of a test scenario.
package com.elnetec.unittest.eclipse.core.model.xml.testscenario;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;
import com.elnetec.unittest.eclipse.core.model.xml.testcase.Testcase;

import java.util.List;

import org.jdom2.Element;

public class Testcases extends ModelObject
{
    public Testcases(Element element)
    {
        super(element);
    }

    public List<Testcase> getTestcases()
    {
        return children("testcase", Testcase::new);
    }
}
