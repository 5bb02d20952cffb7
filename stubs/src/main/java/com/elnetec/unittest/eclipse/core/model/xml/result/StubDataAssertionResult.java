// Stand-in for the unit-test runner's XML model: the outcome of the checks on one stub record
// (<stubdataassertion><stubdata/><checkconditionResult/>...).
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;
import com.elnetec.unittest.eclipse.core.model.xml.testcase.Stubdata;

import java.util.List;

import org.jdom2.Element;

public class StubDataAssertionResult extends ModelObject
{
    public StubDataAssertionResult(Element element)
    {
        super(element);
    }

    public Stubdata getStubdata()
    {
        return child("stubdata", Stubdata::new);
    }

    public List<CheckconditionResult> getResults()
    {
        return children("checkconditionResult", CheckconditionResult::new);
    }
}
