/*
 * An enum of the two supported system kinds. Each constant carries an id, a display label, the
 * names of the data extensions that system accepts, and the ids of the component types it can run.
 * fromString maps an id string back to its constant.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public enum SystemType  {
	ZSYSTEM("ZOS","zOS",
			Lists.newArrayList(new String[] { "sourcelibrary",
					"sourcelibraries", "loadlibrary", "loadlibraries",
					"listinglibraries", "sysdebuglibraries", "db2id", "db2plan", "applid", "channel" }),
					Lists.newArrayList(new String[] { ComponentType.COBOLComponentType.
							getId() })
			),
			ISYSTEM("ISERIES","IBM i",
					Lists.newArrayList(new String[] { "sourcelibrary",
							"sourcelibraries", "loadlibrary", "librarylists" }),
							Lists.newArrayList(new String[] { ComponentType.RPGComponentType.
									getId(), ComponentType.COBOLComponentType.
									getId() }));
	
	/**
	 * The match is an exact, case-sensitive equals on the id, not on the label. A null or unknown
	 * string yields absent because equals(null) is false.
	 */
	public static Optional<SystemType> fromString(final String typeStr){
		for (SystemType type:values()){
			if (type.id.equals(typeStr)){
				return Optional.of(type);
			}
		}
		return Optional.absent();
	}

	private String id;
	private String label;
	/**
	 * The constructor replaces both initial lists with the lists it is given. The getters return
	 * those same mutable lists, so a change made through a getter is seen by every user of the
	 * constant.
	 */
	private List<String> dataExtensionIds = new ArrayList<>();
	private List<String> componentTypes = new ArrayList<>();

	SystemType(final String id, final String label, final List<String> dataExtensionIds,
			final List<String> componentTypes) {
		this.id = id;
		this.label = label;
		this.dataExtensionIds = dataExtensionIds;
		this.componentTypes = componentTypes;
	}

	public String getLabel() {
		return label;
	}

	public List<String> getDataExtensionIds() {
		return dataExtensionIds;
	}

	public String getId() {
		return id;
	}

	public List<String> getComponentTypes() {
		return componentTypes;
	}
	
}
