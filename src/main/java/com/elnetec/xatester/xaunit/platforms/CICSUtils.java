package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.data.MData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for some CICS specific operations
 * 
 */
public class CICSUtils {
	/**
	 * The positions in this array line up with CONTAINER_PROPERTIES_DESC, and
	 * getExtensionDataKeyNames picks entries by index. Reordering either array changes both the
	 * keys and the labels.
	 */
	protected static final String[] CONTAINER_PROPERTIES = new String[] {
		// PUT container properties
		"idi", "ido", "pccid", "pcpage",
		// GET container properties
		"gccid", "gcpage", "noncon"
	};
	
	/**
	 * The positions in this array line up with STORAGEQUEUE_PROPERTIES_DESC. Index 0 is added for
	 * every queue direction.
	 */
	protected static final String[] STORAGEQUEUE_PROPERTIES = new String[] {
		"sysid", "idi", "ido"
	};
	
	private static final String[] CONTAINER_PROPERTIES_DESC = new String[] {
		// PUT container properties
		"Input PUT container",
		"Output GET container",
		"Coded Character Set Identifier for PUT char",
		"Codepage for PUT char",
		// GET container properties
		"Coded Character Set Identifier for GET char",
		"Codepage for GET char",
		"Dont convert CHAR containers at GET (true/false)"
	};
	
	private static final String[] STORAGEQUEUE_PROPERTIES_DESC = new String[] {
		"SYSID containing the queue",
		"Name of input TS Queue",
		"Name output TS Queue"		
	};
		
	/**
	 * Returns the extension data key names
	 * 
	 * @param mData the {@link MData} instance
	 * @return the key names
	 */
	public static List<String> getExtensionDataKeyNames(final MData mData) {
		final List<String> res = new ArrayList<String>();
		
		switch (mData.getAreaType()) {
			case CICS_BIT_CONTAINER:
			case CICS_CHAR_CONTAINER:
				switch (mData.getInOutType()) {
					case INPUT:
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[0]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[2]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[3]));
						break;
					case OUTPUT:
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[1]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[4]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[5]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[6]));
						break;					
					// Input-output containers get the input keys first and then the output keys,
					// seven in all.
					case INPUTOUTPUT:
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[0]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[2]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[3]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[1]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[4]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[5]));
						res.add(getKeyName(mData, CONTAINER_PROPERTIES[6]));
						break;
					default:
						break;
					}
				break;
			
			case CICS_TEMP_STORAGE_MAIN:
			case CICS_TEMP_STORAGE_AUX:
				// The sysid key always comes first for temp storage, whatever the direction.
				res.add(getKeyName(mData, STORAGEQUEUE_PROPERTIES[0]));
				switch (mData.getInOutType()) {
				case INPUT:
					res.add(getKeyName(mData, STORAGEQUEUE_PROPERTIES[1]));
					break;
				case OUTPUT:
					res.add(getKeyName(mData, STORAGEQUEUE_PROPERTIES[2]));
					break;					
				case INPUTOUTPUT:
					res.add(getKeyName(mData, STORAGEQUEUE_PROPERTIES[1]));
					res.add(getKeyName(mData, STORAGEQUEUE_PROPERTIES[2]));
					break;
				default:
					break;
				}				
				break;
			default:
				break;
		}
		
		return res;
	}
	
	/**
	 * Returns the extension data key for a container property
	 * 
	 * @param mData the {@link MData} instance
	 * @param propertyName the property name
	 * @return the key
	 */
	public static String getKeyName(MData mData, String propertyName) {
		// For example, data named ABC and property idi give "toplevel:ABC:idi". The parse methods
		// below depend on this exact layout.
		return StringUtils.join(new String[] {"toplevel:", mData.getName(), ":", propertyName});
	}
	
	/**
	 * Returns the text label for a container property
	 * 
	 * @param mData the {@link MData} instance
	 * @param property the property
	 * @return the text label
	 */
	public static String getPropertyLabel(MData mData, String property) {
		
		switch (mData.getAreaType()) {
		case CICS_BIT_CONTAINER:
		case CICS_CHAR_CONTAINER:
			int i = ArrayUtils.indexOf(CONTAINER_PROPERTIES, property);
			// An unknown property gives an empty label rather than an exception.
			return i < 0 ? "" : CONTAINER_PROPERTIES_DESC[i];
			
		case CICS_TEMP_STORAGE_MAIN:
		case CICS_TEMP_STORAGE_AUX:
			final int storageIndex = ArrayUtils.indexOf(STORAGEQUEUE_PROPERTIES, property);
			return storageIndex < 0 ? "" : STORAGEQUEUE_PROPERTIES_DESC[storageIndex];
		default:
			return "";
		}
	}
	
	/**
	 * Returns true if the extension data key represents a CICS container property, false otherwise
	 * @param key the key
	 * @return true if the extension data key represents a CICS container property, false otherwise
	 */
	public static boolean isCICSProperty(String key) {
		// This checks only the prefix written by getKeyName. It does not check whether the
		// property name is a known one.
		return key.startsWith("toplevel:");
	}
	
	/**
	 * Returns the extension data property name
	 * 
	 * @param key the extension data key
	 * @return the property name
	 */
	public static String getPropertyNameFromKey(String key) {
		// This takes the text after the last colon. For "toplevel:ABC:idi" that is "idi", even if
		// the name itself contains colons.
		return StringUtils.substringAfterLast(key, ":");
	}
	
	/**
	 * Returns the extension data top level name, for example the container name
	 * 
	 * @param key the extension data key
	 * @return the container name
	 */
	public static String getTopLevelNameFromKey(String key) {
		// This takes the text between the first two colons. For "toplevel:ABC:idi" that is "ABC".
		// A name that contains a colon comes back cut short.
		return StringUtils.substringBetween(key, ":");
	}
}
