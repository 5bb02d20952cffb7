package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExtensionDataMapper {

	/**
	 * Throws IllegalArgumentException when a required key has no values or its values break the
	 * rules of its type.
	 */
	public static void checkValue(DataExtension dataExtension, Map<String, List<String>> dataMap) {
		// check the value

		if (dataExtension.isRequired()) {
			List<String> values = dataMap.get(dataExtension.getKey());
			if (values == null || values.size() == 0) {
				throw new IllegalArgumentException("Required value is missing for "
					+ dataExtension.getLabel() + " with key:" + dataExtension.getKey());
			} else {
				// Only required extensions get these checks; an optional key may hold any number
				// of values, including nulls or empty strings in a LIST.
				switch (dataExtension.getType()) {
				case STRING:
					Preconditions.checkArgument(values.size() == 1,
						"Data contains invalid (list) value for the key:" + dataExtension.getKey()
							+ ". It must only have one single string value");
					break;

				case BOOLEAN:
					Preconditions.checkArgument(values.size() == 1,
						"Data contains invalid (list) value for the key:" + dataExtension.getKey()
							+ ". It must only have one single true/false value");
					break;

				// Multiple elements are allowed, but every one of them must be non-null and
				// non-empty, not only the first.
				case LIST:
					/* Cannot have null or empty element */
					for (String value : values) {
						Preconditions.checkArgument(value != null,
							"Data contains invalid (null) value for the key:" + dataExtension.getKey()
								+ ". Correct the data and try again");
						Preconditions.checkArgument(value.length() > 0,
							"Data contains invalid (empty) value for the key:" + dataExtension.getKey()
								+ ". Correct the data and try again");
					}
					break;

				case CUSTOM:
					Preconditions.checkArgument(values.size() == 1,
						"Data contains invalid (list) value for the key:" + dataExtension.getKey()
							+ ". It must only have one single value");
					// Options are compared by exact, case-sensitive equality with the single
					// value; a null option value would throw here.
					boolean ok = false;
					for (com.elnetec.xatester.xaunit.extensiondata.DataExtension.Option option : dataExtension
							.getOptions()) {
						if (option.getValue().equals(values.get(0))) {
							ok = true;
						}
					}
					Preconditions.checkArgument(ok, "Data contains invalid value for the key:" + dataExtension.getKey()
						+ ". It must be one of the values in the options list:"
						+ getOptionsAsString(dataExtension.getOptions()));
				}
			}
		}
	}

	/**
	 * @param options
	 * @return comma delimited list of values
	 */
	private static String getOptionsAsString(List<com.elnetec.xatester.xaunit.extensiondata.DataExtension.Option> options) {
		List<String> values = new ArrayList<String>();
		for (com.elnetec.xatester.xaunit.extensiondata.DataExtension.Option option : options) {
			values.add(option.getValue());
		}
		// Values are joined without spaces, e.g. options a and b give "a,b".
		return StringUtils.join(values, ",");
	}

	/**
	 * Builds the map of the extension data.
	 * <ul>
	 * <li>If the key exists in the environment and the developer also explicitly enters the same key,
	 * the data should be merged. By default, only list types are supportsd and all elements are merged in the list of
	 * values.</li>
	 * <li>If the key exists in the environment and the developer does not explicitly specify the same key in the data
	 * map, key along with its values should be added to the data map.</li>
	 * <li>If the values in the result map dont conform to the DataExtension specification, IllegalArgumentException
	 * must be thrown.
	 * <ul>
	 * <li>Only one value of string or boolean types should exist</li>
	 * <li>Only one value in the list of options should exist for CUSTOM types</li>
	 * <li>No null/empty values should exist in the list type for the LIST types</li>
	 * <li>Any other status should be considered as values exist</li>
	 * </ul>
	 * </li>
	 * </ul>
	 */
	public static void updateExtensionDataFromEnvironment(List<DataExtension> dataExtensions, ExtensionData.Builder extensionDataBuilder, IEnvironment environment) {

		Map<String, List<String>> dataMap = new HashMap<String, List<String>>();

		/* First, merge the data from the environment with the data set by the developer. */
		for (DataExtension extension : dataExtensions) {
			mapData(extension, dataMap, environment.getDataValues());
			// Developer data is mapped after environment data, so for LIST keys the developer's
			// elements come first and the environment's follow. Other types keep only the
			// developer's values, since the later put replaces the environment entry.
			mapData(extension, dataMap, extensionDataBuilder.getMap());
		}

		/* Second, check values against the dataExtension definition */
		for (DataExtension dataExtension : dataExtensions) {
			checkValue(dataExtension, dataMap);
		}

		/* dataMap is entirely correct, */
		extensionDataBuilder.getMap().clear();
		extensionDataBuilder.getMap().putAll(dataMap);
	}

	/**
	 * Maps the values of each extension from actualMap into resultingMap.
	 * 
	 * @param dataExtensions
	 * @param resultingMap
	 * @param actualMap
	 */
	public static void mapData(List<DataExtension> dataExtensions, Map<String, List<String>> resultingMap,
			Map<String, List<String>> actualMap) {
		for (DataExtension dataExtension : dataExtensions) {
			mapData(dataExtension, resultingMap, actualMap);
		}
	}

	public static void mapData(DataExtension dataExtension, Map<String, List<String>> resultingMap,
			Map<String, List<String>> actualMap) {
		// A key whose first element is null or empty counts as absent here, so such an entry is
		// skipped and never replaces or extends values mapped earlier.
		if (hasValue(dataExtension.getKey(), actualMap)) {
			List<String> list = actualMap.get(dataExtension.getKey());
			if (dataExtension.getType() == DataExtension.DataType.LIST) {
				if (resultingMap.containsKey(dataExtension.getKey())) {
					// A new list is built rather than appending to the stored one, so the caller's
					// lists in actualMap are never modified. Example: environment [a] and
					// developer [b,c] give [b,c,a].
					List<String> newList = Lists.newArrayList(list);
					newList.addAll(resultingMap.get(dataExtension.getKey()));
					resultingMap.put(dataExtension.getKey(), newList);
				} else {
					resultingMap.put(dataExtension.getKey(), Lists.newArrayList(list));
				}
			} else {
				resultingMap.put(dataExtension.getKey(), Lists.newArrayList(list));
			}
		}
	}

	/**
	 * @param key
	 * @param extensionBuilder
	 * @param adapter
	 * @return true if there is value in the extension data for the key. It can either come by the developer or by the
	 *         environment.
	 */
	public static boolean hasValue(String key, ExtensionData.Builder extensionBuilder, Optional<IEnvironment> adapter) {
		// Developer data takes priority; the environment is consulted only when the builder has no
		// usable first value for the key.
		if (hasValue(key, extensionBuilder.getMap())) {
			return true;
		} else if (adapter.isPresent()) {
			return hasValue(key, adapter.get().getDataValues());
		}
		return false;
	}

	/**
	 * @param key
	 * @param extensionBuilder
	 * @param adapter
	 * @return the value of the key
	 */
	public static List<String> getValue(String key, ExtensionData.Builder extensionBuilder, Optional<IEnvironment> adapter) {
		if (hasValue(key, extensionBuilder.getMap())) {
			// The returned list is the builder's own instance, so changes made by the caller
			// affect the builder.
			return extensionBuilder.getMap().get(key);
		} else if (adapter.isPresent() && hasValue(key, adapter.get().getDataValues())) {
			return adapter.get().getDataValues().get(key);
		}
		return Collections.emptyList();
	}

	/**
	 * @param key
	 * @param map
	 * @return true if the first value for the key is neither null nor empty
	 */
	public static boolean hasValue(String key, Map<String, List<String>> map) {
		List<String> list = map.get(key);
		// Only the first element is inspected, so [x, null] counts as having a value while ["", x]
		// does not.
		if (list == null || list.size() == 0 || Strings.isNullOrEmpty(list.get(0))) {
			return false;
		}
		return true;
	}
}
