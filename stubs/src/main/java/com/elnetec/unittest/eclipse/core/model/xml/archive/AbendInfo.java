// Stand-in for the unit-test runner's XML model: the abend of a runner job (<abendInfo><line>...).
package com.elnetec.unittest.eclipse.core.model.xml.archive;

import com.elnetec.unittest.eclipse.core.model.xml.ModelObject;

import java.util.List;

import org.jdom2.Element;

public class AbendInfo extends ModelObject
{
    public AbendInfo(Element element)
    {
        super(element);
    }

    public List<String> getLines()
    {
        return children("line", Element::getText);
    }
}
