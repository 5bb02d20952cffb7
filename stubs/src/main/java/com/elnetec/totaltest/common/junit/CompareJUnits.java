// Stand-in for the maker's JUnit compare library: compares the test cases of a baseline and a new JUnit file.
package com.elnetec.totaltest.common.junit;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import com.elnetec.totaltest.common.utils.XmlFileUtil;

public final class CompareJUnits
{
    private static final CompareJUnits INSTANCE = new CompareJUnits();

    private CompareJUnits()
    {
    }

    public static CompareJUnits getInstance()
    {
        return INSTANCE;
    }

    /**
     * Compares the outcome (passed, failure or error) of every test case, keyed by class name and name. Writes a
     * JUnit file with one test case per key, failed where the two differ, and returns the number of mismatches.
     */
    public int compare(File baselineFile, File junitFile, File compareFile) throws IOException
    {
        Map<String, String> baseline = outcomes(baselineFile);
        Map<String, String> current = outcomes(junitFile);
        Set<String> keys = new LinkedHashSet<>(baseline.keySet());
        keys.addAll(current.keySet());

        Element suite = new Element("testsuite").setAttribute("name", "BaselineCompare");
        int mismatches = 0;
        for (String key : keys)
        {
            String expected = baseline.getOrDefault(key, "missing");
            String actual = current.getOrDefault(key, "missing");
            Element testcase = new Element("testcase").setAttribute("classname", key.substring(0, key.indexOf('|')))
                    .setAttribute("name", key.substring(key.indexOf('|') + 1));
            if (!expected.equals(actual))
            {
                mismatches++;
                testcase.addContent(new Element("failure").setAttribute("message",
                        "Baseline: " + expected + ", last execution: " + actual));
            }
            suite.addContent(testcase);
        }
        suite.setAttribute("tests", Integer.toString(keys.size())).setAttribute("failures", Integer.toString(mismatches));
        XmlFileUtil.writeXmlFile(compareFile, new Element("testsuites").addContent(suite));
        return mismatches;
    }

    private static Map<String, String> outcomes(File file) throws IOException
    {
        Map<String, String> outcomes = new LinkedHashMap<>();
        try
        {
            for (Element testcase : new SAXBuilder().build(file).getRootElement().getDescendants(
                    new org.jdom2.filter.ElementFilter("testcase")))
            {
                String outcome = testcase.getChild("failure") != null ? "failure"
                        : testcase.getChild("error") != null ? "error" : "passed";
                outcomes.put(testcase.getAttributeValue("classname") + "|" + testcase.getAttributeValue("name"), outcome);
            }
        }
        catch (JDOMException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return outcomes;
    }
}
