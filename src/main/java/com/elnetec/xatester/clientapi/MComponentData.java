package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * REST form of a component's layout: its input fields and the modules it calls.
 */
public class MComponentData {

	private String name;
	private String type;
	/**
	 * Both lists start empty and have no setters, so they are filled through their getters.
	 */
	private List<MData> inputItems = new ArrayList<MData>();
	private List<SubComponentData> subComponents = new ArrayList<SubComponentData>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<MData> getInputItems() {
		return inputItems;
	}

	public List<SubComponentData> getSubComponents() {
		return subComponents;
	}
}
