/*
 * Writes an IValidationContent as the no-namespace Validation document that ValidationParser reads
 * back: the XaUnit under Result, then the excluded components, then the excluded data items.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.execution.IValidationContent;

import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ValidationSerializer {

	public static String serialize(IValidationContent validation) {
		// The UTF-8 encoding set here is the one named in the XML declaration of the output
		// string.
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		return outputter.outputString(new Document(toXML(validation)));
	}

	public static Element toXML(IValidationContent validation) {
		Element root = new Element("Validation");

		Element result = new Element("Result");
		root.addContent(result);
		result.addContent(XaUnitSerializer.toXML(validation.getXaUnit()));
		Element rules = new Element("ExcludedComponents");
		root.addContent(rules);

		// All name-based rules come before id-based ones, and each Component gets a single
		// attribute, so the parser's id-over-name check never has both to choose from.
		for (String componentName : validation.getExcludedComponentNames()) {
			rules.addContent(new Element("Component").setAttribute("name", componentName));
		}
		for (String id : validation.getExcludedReferencableIds()) {
			rules.addContent(new Element("Component").setAttribute("id", id));
		}

		rules = new Element("ExcludedDataItems");
		root.addContent(rules);

		// Each map entry becomes one Component element holding one DataItem per excluded path.
		for (Map.Entry<String, List<DataPath>> entry : validation.getExcludedDataItemsForComponentName().entrySet()) {
			Element cEl = new Element("Component").setAttribute("name", entry.getKey());
			rules.addContent(cEl);
			for (DataPath path : entry.getValue()) {
				cEl.addContent(new Element("DataItem").setAttribute("path", path.getPath()));
			}
		}
		for (Map.Entry<String, List<DataPath>> entry : validation.getExcludedDataItemsForReferenceableId().entrySet()) {
			Element cEl = new Element("Component").setAttribute("id", entry.getKey());
			rules.addContent(cEl);
			for (DataPath path : entry.getValue()) {
				cEl.addContent(new Element("DataItem").setAttribute("path", path.getPath()));
			}
		}

		return root;
	}
}
