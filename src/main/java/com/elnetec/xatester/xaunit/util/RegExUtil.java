/*
 * Checks data names for the characters ( ) $ * @ # and strips them, so that what is left can be
 * used as a name and is never empty.
 */
package com.elnetec.xatester.xaunit.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExUtil {
	private static final String FILLER = "filler";
	private static final String EMPTY_TAG_NAME = "special_character";
	/**
	 * A character class, so it matches any single one of those six characters, and find() succeeds
	 * if one appears anywhere in the name.
	 */
	private static final String SPECIAL_CHARACTERS = "[\\($*@#\\)]";

	static Pattern SP_PATTERN = Pattern.compile(SPECIAL_CHARACTERS);

	public static boolean doSpecialCharactersExist(String dataName) {
		Matcher mySharedNameMatch = SP_PATTERN.matcher(dataName);
		if (mySharedNameMatch.find())
			return true;
		else
			return false;
	}

	public static String filterSpecialCharacters(String dataName) {
		String replacementName = "";
		// A name that is exactly "*" becomes "filler". Any other name loses each special
		// character, so "A(1)" becomes "A1".
		if (dataName.contentEquals("*")) {
			replacementName = FILLER;
		} else {
			replacementName = dataName.replaceAll(SPECIAL_CHARACTERS, "");
		}
		// If stripping removes everything, as with "$#", the fixed fallback name is returned
		// instead.
		if (replacementName.isEmpty()) {
			replacementName = EMPTY_TAG_NAME;
		}
		return replacementName;
	}
}
