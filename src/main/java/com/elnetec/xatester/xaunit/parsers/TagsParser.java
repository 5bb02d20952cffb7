/*
 * Reads a Tags child in the default namespace as a comma-separated list. Only the whole text is
 * trimmed and StringUtils.split drops empty tokens, so " a,,b " gives [a, b] while "a, b" gives
 * "a" and " b".
 */
package com.elnetec.xatester.xaunit.parsers;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

public class TagsParser {

	public static List<String> parse(Element parentEl) {
		String val = parentEl.getChildText("Tags", ParserContants.DEFAULT_NAMESPACE);
		// A missing Tags element or empty text yields an immutable empty list.
		if (Strings.isNullOrEmpty(val)) {
			return Collections.emptyList();
		}
		return Lists.newArrayList(StringUtils.split(val.trim(), ","));
	}
}
