/*
 * Writes ExtensionData as an ExtensionData element with one Parameter per key and one Value per
 * entry, the layout ExtensionDataParser reads.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ExtensionData;

import java.util.List;

import org.jdom2.Element;

public class ExtensionDataSerializer {

	public static final String ELEMENT_NAME = "ExtensionData";

	public static Element toXML(ExtensionData data) {
		Element extensionEL = new Element(ELEMENT_NAME, ParserContants.DEFAULT_NAMESPACE);
		for (String key : data.getKeyNames()) {
			// Calls get() on the list value of each key name returned by getKeyNames().
			List<String> values = data.getListValue(key).get();
			// Keys with an empty list are omitted, just as the parser drops keys that have no
			// values.
			if (values.size() == 0) {
				continue;
			}
			Element keyEl = new Element("Parameter", ParserContants.DEFAULT_NAMESPACE).setAttribute("key", key);
			extensionEL.addContent(keyEl);
			for (String value : values) {
				keyEl.addContent(new Element("Value", ParserContants.DEFAULT_NAMESPACE).setText(value));
			}
		}
		return extensionEL;
	}
}
