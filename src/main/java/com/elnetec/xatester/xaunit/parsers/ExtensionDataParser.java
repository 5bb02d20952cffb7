/*
 * Builds ExtensionData from an ExtensionData element by mapping each child's key attribute to the
 * texts of its Value children.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class ExtensionDataParser {

	public static ExtensionData parse(Element element) {
		// Any other element name causes an IllegalArgumentException.
		Preconditions.checkArgument(element.getName().equals("ExtensionData"), "Element name must be ExtensionData");

		Map<String, List<String>> map = new HashMap<>();
		// The name of each child element is not checked; only its key attribute and its Value
		// children in the default namespace are read.
		for (Element child : element.getChildren()) {
			String key = child.getAttributeValue("key");
			List<String> values = new ArrayList<>();
			if (!Strings.isNullOrEmpty(key)) {
				for (Element valueEl : child.getChildren("Value", ParserContants.DEFAULT_NAMESPACE)) {
					if (null != valueEl.getText()) {
						values.add(valueEl.getText());
					}
				}
			}
			// Keys that are empty or have no values are dropped, and a key that appears again
			// replaces the earlier entry.
			if (values.size() > 0) {
				map.put(key, values);
			}
		}
		return new ExtensionData(map);
	}
}
