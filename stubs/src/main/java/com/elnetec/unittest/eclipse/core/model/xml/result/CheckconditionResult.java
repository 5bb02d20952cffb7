// Stand-in for the unit-test runner's XML model: the outcome of one check (<checkconditionResult result= message= actualValue=
// expectedValue=>).
package com.elnetec.unittest.eclipse.core.model.xml.result;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import org.jdom2.Element;

public class CheckconditionResult extends ModelObject
{
    public CheckconditionResult(Element element)
    {
        super(element);
    }

    public ResultEnum getResult()
    {
        return ResultEnum.valueOf(attribute("result"));
    }

    public String getMessage()
    {
        return attribute("message");
    }

    public String getActualValue()
    {
        return attribute("actualValue");
    }

    public String getExpectedValue()
    {
        return attribute("expectedValue");
    }
}
