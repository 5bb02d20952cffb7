// Stand-in for the maker's XML utilities: writes an element as a pretty-printed UTF-8 XML file.
package com.elnetec.totaltest.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class XmlFileUtil
{
    private XmlFileUtil()
    {
    }

    public static void writeXmlFile(File file, Element element) throws IOException
    {
        Document document = element.getDocument() != null ? element.getDocument() : new Document(element.clone());
        try (OutputStream out = FileUtils.openOutputStream(file))
        {
            new XMLOutputter(Format.getPrettyFormat()).output(document, out);
        }
    }
}
