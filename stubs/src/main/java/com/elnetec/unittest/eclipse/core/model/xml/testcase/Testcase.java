// Stand-in for the unit-test runner's XML model: a test case, <testcase name= target=>, that sets
// linkage fields (<input field= value=/>) before calling its target program and checks them after
// the call (<check field= expected=/>).
package com.elnetec.unittest.eclipse.core.model.xml.testcase;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;

public class Testcase extends ModelObject
{
    public Testcase(Element element)
    {
        super(element);
    }

    public String getName()
    {
        return attribute("name");
    }

    /** The program under test. */
    public String getTarget()
    {
        return attribute("target");
    }

    /** Linkage field name to the value it gets before the call. */
    public Map<String, String> getInputs()
    {
        return fields("input", "value");
    }

    /** Linkage field name to the value it is expected to have after the call. */
    public Map<String, String> getChecks()
    {
        return fields("check", "expected");
    }

    private Map<String, String> fields(String name, String valueAttribute)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Element field : element.getChildren(name))
            fields.put(field.getAttributeValue("field"), field.getAttributeValue(valueAttribute, ""));
        return fields;
    }
}
