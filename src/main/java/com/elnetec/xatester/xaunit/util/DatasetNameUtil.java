package com.elnetec.xatester.xaunit.util;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for dealing with z/OS dataset names
 *
 */
public class DatasetNameUtil {
	
	
	/**
	 * A qualifier has one to eight characters, the first not a digit or dash.
	 */
	public static String REGEX_NAME = "[A-Za-z#@$]{1}[A-Za-z0-9#@$-]{0,7}";
	public static String REGEX_SINGLE = "^" + REGEX_NAME;
	/**
	 * REGEX allows up to eight more qualifiers after the first, each either ".NAME" or "(NAME)";
	 * the nested "|$" alternatives let the name stop at any depth.
	 */
	public static String REGEX = REGEX_SINGLE + getSub(8)  + "$";
	

	/**
	 * Gets a unique list of libraries to load when initializing the host
	 * @param loadlibrary the single loadlibrary from context (may be absent)
	 * @param loadlibraries the multiple loadlibraries from context (may be absent)
	 * @return the unique list of libraries 
	 */
	public static List<String> getLoadLibraries(Optional<String> loadlibrary,
			Optional<List<String>> loadlibraries) {
		final List<String> loadlibs = new ArrayList<String>();
		// The single library goes first, so it keeps precedence in the search order.
		if (loadlibrary.isPresent()) {
			loadlibs.add(loadlibrary.get());
		}
		if (loadlibraries.isPresent()) {
			for (String lib : loadlibraries.get()) {
				// Duplicates are dropped and first-seen order is kept; contains() makes this
				// quadratic, which is fine for short lists.
				if (!loadlibs.contains(lib)) {
					loadlibs.add(lib);
				}
			}
			return loadlibs;
		} else {
			return loadlibs;
		}
	}

	private static String getSub(int count) {
		if (count == 0) {
			return "";
		}
		--count;
		// Each level nests the next level inside its own group, so recursion depth equals count.
		return "(((\\." + REGEX_NAME + ")|(\\(" + REGEX_NAME + "\\)))" + getSub(count) + "|$)";
	}

	/**
	 * Returns the PDS member name from the DSN string
	 * @param loadlibrary the DSN string
	 * @return the member name, or null if it cannot be parsed
	 */
	public static String getMemberName(String loadlibrary) {
		// Returns null when there are no parentheses, for example "A.B" gives null and "A.B(MEM)"
		// gives "MEM".
		return StringUtils.substringBetween(loadlibrary, "(", ")");
	}
	/**
	 * Returns the PDS  name from the DSN string
	 * @param loadlibrary the DSN string
	 * @return the dataset name, or the input string
	 */
	public static String getDatasetName(String loadlibrary) {
		return StringUtils.substringBefore(loadlibrary, "(");
	}

	/**
	 * Checks to see if the dataset name is valid
	 * @param name the name to check
	 * @return true if the name is valid
	 */
	public static boolean checkValidDatasetName(String name) {
		if (name == null) {
			return false;
		}
		return name.matches(REGEX);
	}


	/**
	 * Checks to see if the single name is valid
	 * @param name the name to check
	 * @return true if the name is valid
	 */
	public static boolean checkValidDDName(String name) {
		if (name == null) {
			return false;
		}
		return name.matches(REGEX_SINGLE);
	}
	
	public static String datasetToUpperCase(String datasetOrFile){
		if(datasetOrFile==null){
			return datasetOrFile;
		}
		// A value containing "/" is taken as a file path and keeps its case.
		if(datasetOrFile.contains("/")){
			return datasetOrFile;
		}
		return datasetOrFile.toUpperCase();
	}
	
	/**
	 * Generates a sequential dataset name in the form of 
	 * rootName.qualifier.C[....]
	 * @param rootName the root name for the dataset. Must be a valid dataset name component
	 * @param qualifier the qualifier for the dataset. Must be a valid dataset name component
	 * @return a valid dataset name
	 */
	public static final String generateDSN(final String rootName, final String qualifier) {
		Preconditions.checkArgument(rootName.matches(REGEX_SINGLE), "The name %s must be a valid dataset name",
				rootName);
		Preconditions.checkArgument(qualifier.matches(REGEX_SINGLE), "The qualifier %s must be a valid dataset name",
				qualifier);
		StringBuilder b = new  StringBuilder();
		b.append(rootName).append(".").append(qualifier);
		String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		int index=0;
		// The name is padded with ".C" plus UUID hex segments until it reaches 41 characters. For
		// example, with rootName "A" and qualifier "B" the name grows 3, 12, 21, 30 and 39, and
		// then ".C" plus three characters brings it to 44.
		while(b.length() < 40){
			b.append(".C");
			// delta counts how many characters fit before the name reaches 41; a value up to 6
			// means this is the last segment.
			int delta = 41 - b.length();
			if( delta <=6 ){
				b.append(uuid.substring(index, index + delta));
				break;
			}
			else{
				b.append(uuid.substring(index, index + 7));
				// The 32-character UUID supplies at most four 7-character segments, and that bound
				// holds because rootName and qualifier are at least one character each.
				index+=7;
			}
		}
		return b.toString();
	}

}
