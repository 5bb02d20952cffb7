// Stand-in for the unit-test runner's XML model: the outcome of a stub's assertions (<stubAssertion><stub/><stubdataassertion/>...).
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;
import com.elnetec.unittest.eclipse.core.model.xml.testcase.Stub;

import java.util.List;

import org.jdom2.Element;

public class StubAssertionResult extends ModelObject
{
    public StubAssertionResult(Element element)
    {
        super(element);
    }

    public Stub getStub()
    {
        return child("stub", Stub::new);
    }

    public List<StubDataAssertionResult> getStubdataassertions()
    {
        return children("stubdataassertion", StubDataAssertionResult::new);
    }
}
