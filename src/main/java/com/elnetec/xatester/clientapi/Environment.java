/*
 * Plain bean for one environment, tied to a connection and an environment type by their ids.
 */
package com.elnetec.xatester.clientapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO used to read/write Environment data to/from the XaTester Repository Server
 */
public class Environment {

	private String id;
	private String label;
	private String description;
	private String connectionId;
	private String environmentTypeId;
	/**
	 * Each key maps to a list of values; the map starts empty and has no setter, and the getter
	 * returns the live map, so callers fill it in place.
	 */
	private Map<String, List<String>> dataValues = new HashMap<String, List<String>>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Write-only: there is no matching getter.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	public String getEnvironmentTypeId() {
		return environmentTypeId;
	}

	public void setEnvironmentTypeId(String environmentTypeId) {
		this.environmentTypeId = environmentTypeId;
	}

	public Map<String, List<String>> getDataValues() {
		return dataValues;
	}
}
