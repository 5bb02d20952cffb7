// Stand-in for the unit-test runner's XML model: the archive of a run (Output/<name>.archive),
// <archive testsuite=> holding the run's result, any abend and the runner job's output.
package com.elnetec.unittest.eclipse.core.model.xml.archive;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;
import com.elnetec.unittest.eclipse.core.model.xml.result.Result;

import org.jdom2.Element;

public class Archive extends ModelObject
{
    public Archive(Element element)
    {
        super(element);
    }

    public Result getResult()
    {
        return child("result", Result::new);
    }

    public AbendInfo getAbendInfo()
    {
        return child("abendInfo", AbendInfo::new);
    }
}
