/*
 * Describes an environment type by id and label plus lists of extension ids.
 */
package com.elnetec.xatester.xaunit.platforms;

import java.util.List;

public interface IEnvironmentType {
	String getId();
	String getLabel();
	List<String> getComponentDataExtensionIds();
	List<String> getDataExtensionIds();
	List<String> getRequiredRuntimeDataExtensionIds();
}
