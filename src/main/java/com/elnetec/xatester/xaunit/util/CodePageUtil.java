package com.elnetec.xatester.xaunit.util;

import org.apache.commons.lang3.StringUtils;

public class CodePageUtil {

	/**
	 * The default code page is 1047. If a name containing a dash is passed,
	 * the part after the dash is returned as the number.
	 * 
	 * @param codepage
	 *            code page name or number
	 * @return String code page number
	 */
	public static String getCodepageNumber(String codepage) {
		if (StringUtils.isEmpty(codepage)) {
			// A null or empty value falls back to code page 1047.
			return "1047";
		} else if (codepage.contains("-")) {
			// Only the text after the first dash is kept; for example "IBM-037" gives "037".
			return StringUtils.substringAfter(codepage, "-");
		} else {
			return codepage;
		}
	}
}
