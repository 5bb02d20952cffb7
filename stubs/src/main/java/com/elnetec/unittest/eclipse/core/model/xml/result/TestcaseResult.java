// Stand-in for the unit-test runner's XML model: the result of a test case (<testcaseResult errorCount= failureCount=>), holding a copy
// of the test case, the results of its checks and of its stubs' assertions.
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;
import com.elnetec.unittest.eclipse.core.model.xml.testcase.Testcase;

import java.util.List;

import org.jdom2.Element;

public class TestcaseResult extends ModelObject
{
    public TestcaseResult(Element element)
    {
        super(element);
    }

    public Testcase getTestcase()
    {
        return child("testcase", Testcase::new);
    }

    public int getErrorCount()
    {
        return count("errorCount");
    }

    public int getFailureCount()
    {
        return count("failureCount");
    }

    public List<CheckconditionResult> getResults()
    {
        return children("checkconditionResult", CheckconditionResult::new);
    }

    public List<StubAssertionResult> getStubAssertion()
    {
        return children("stubAssertion", StubAssertionResult::new);
    }
}
