/*
 * Builds an IXaSuite from suite XML text or a stream, taking its name, repository id, description
 * and halt flag from the root, and one context path for each Path under XaUnits.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.suite.IXaSuite;
import com.elnetec.xatester.xaunit.suite.XaSuite;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XaSuiteParser {


	public static IXaSuite parse(String text) throws JDOMException, IOException, ParseException {
		// The text is encoded as UTF-8 before parsing.
		return parse(IOUtils.toInputStream(text, "UTF8"));
	}

	public static IXaSuite parse(InputStream io) throws JDOMException, IOException, ParseException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = builder.build(io).getRootElement();

		// Boolean.parseBoolean makes haltAtFailure false when it is missing or is any value other
		// than true in any letter case; a missing Description gives null.
		XaSuite.Builder b = XaSuite.createBuilder().setDescription(root.getChildText("Description", ParserContants.DEFAULT_NAMESPACE)).setHaltAtFailure(Boolean.parseBoolean(root.getAttributeValue("haltAtFailure")))
				.setName(root.getAttributeValue("name")).setRepositoryId(root.getAttributeValue("repositoryId"));

		Element testsEl = root.getChild("XaUnits", ParserContants.DEFAULT_NAMESPACE);
		// XaUnits is optional; without it the suite has no context paths, and when present its
		// paths are added in document order.
		if (testsEl != null) {
			for (Element pathEl : testsEl.getChildren("Path", ParserContants.DEFAULT_NAMESPACE)) {
				b.addContextPath(new Path(pathEl.getText()));
			}
		}
		return b.build();

	}

}
