/*
 * Lists the supported component kinds, each with an id used for lookup and a display label. Only
 * the Transaction type carries its own data extension id list. The other types fall back to the
 * ids that the given environment type supplies. fromId resolves a type by id, ignoring case.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.platforms.IEnvironmentType;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The possible component types for the {@link COMPONENTComponent} class
 * 
 */
public enum ComponentType implements IComponentType{

	COBOLComponentType("COBOL", "COBOL"),
	AssemblerComponentType("Assembler", "Assembler"),
	PLIComponentType("PLI", "PL/I"),
	RPGComponentType("RPG", "RPG"),
	JOBComponentType("JOB", "JOB"),
	/**
	 * These ten ids replace the environment-supplied ones for this type.
	 */
	TransactionComponentType("TRANSACTION", "Transaction", Lists.newArrayList("sourcelibrary", "sourcelibraries", "copybooknames", "loadlibrary", 
			"db2id", "db2plan", "applid", "channel", "transid", "arglength"));
	;

	private String type;
	private String label;

	private ComponentType(String type, String label) {
		this.type = type;
		this.label = label;
	}

	/**
	 * The field initializer of dataExtensionIds runs before this body, so this assignment
	 * overrides it. The two-argument constructor keeps the empty list.
	 */
	private ComponentType(String type, String label,  List<String> dataExtensionIds) {
		this.type = type;
		this.label = label;
		this.dataExtensionIds = dataExtensionIds;
	}

	private List<String> dataExtensionIds = new ArrayList<>();

	@Override
	public String getId() {
		return this.type;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public List<String> getDataExtensionIds() {
		// Returns the live list held by the constant.
		return this.dataExtensionIds;
	}
	
	@Override
	public Set<String> getDataExtensionIds(IEnvironmentType environmentType) {
		// The HashSet drops ids that appear in both environment lists.
		Set<String> ids = new HashSet<>();
		// With an empty own list, as for COBOL, the result is the union of the environment's
		// required runtime ids and component ids. Transaction always returns its own ten ids,
		// whatever the environment.
		if (this.dataExtensionIds.isEmpty()) {
			ids.addAll(environmentType.getRequiredRuntimeDataExtensionIds());
			ids.addAll(environmentType.getComponentDataExtensionIds());
		}
		else {
			ids.addAll(this.dataExtensionIds);
		}
		return ids;
	}

	/**
	 * Return the component type from the provided id
	 * 
	 * @param id the component id
	 * @return a {@link ComponentType} if found
	 */
	public static Optional<IComponentType> fromId(String id) {
		for (ComponentType ctype : values()) {
			// The match is against the id, not the label, and ignores case: "pli" finds
			// PLIComponentType, but "PL/I" gives absent. A null id matches nothing.
			if (ctype.getId().equalsIgnoreCase(id)) {
				return Optional.<IComponentType>of(ctype);
			}
		}
		return Optional.absent();
	}

}
