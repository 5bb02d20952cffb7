/*
 * Builds the Tags element that TagsParser reads, joining tags with commas and no spaces; an empty
 * list gives an element with no text.
 */
package com.elnetec.xatester.xaunit.parsers;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * Tag serializer class.
 */
public class TagsSerializer {

	public static Element toXML(List<String> tags) {
		Element element = new Element("Tags", ParserContants.DEFAULT_NAMESPACE);
		if (tags.size() > 0) {
			element.setText(StringUtils.join(tags, ","));
		}
		return element;
	}

}
