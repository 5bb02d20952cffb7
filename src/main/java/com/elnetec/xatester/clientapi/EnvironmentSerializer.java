/*
 * Converts Environment lists to and from XML, keeping only id, connection id and environment type
 * id for each entry. The root element is named Connections, but parse looks only for Environment
 * children and never checks the root name.
 */
package com.elnetec.xatester.clientapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class EnvironmentSerializer {

	public static String serialize(List<Environment> environments) {

		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		Element root = new Element("Connections");

		// Each entry becomes an Environment element; other Environment fields are not written.
		for (Environment environment : environments) {
			Element connEl = new Element("Environment");
			root.addContent(connEl);

			connEl.addContent(new Element("id").setText(environment.getId()));
			connEl.addContent(new Element("connectionId")
					.setText(environment.getConnectionId()));
			connEl.addContent(new Element("environmentTypeId")
					.setText(environment.getEnvironmentTypeId()));
		}

		return outputter.outputString(root);
	}

	public static List<Environment> parse(String input) throws JDOMException,
			IOException {

		List<Environment> environments = new ArrayList<Environment>();

		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// toInputStream without a charset encodes with the platform default, whereas
		// ConnectionSerializer uses UTF-8.
		Document doc = builder.build(IOUtils.toInputStream(input));

		for (Element element : doc.getRootElement()
				.getChildren("Environment")) {
			Environment environment = new Environment();
			environments.add(environment);

			// An absent child element leaves the matching field null.
			environment.setId(element.getChildText("id"));
			environment.setConnectionId(element.getChildText("connectionId"));
			environment.setEnvironmentTypeId(element
					.getChildText("environmentTypeId"));

		}

		return environments;

	}

}
