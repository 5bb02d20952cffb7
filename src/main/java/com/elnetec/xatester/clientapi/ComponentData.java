/*
 * Mutable data holder for one component: identity and audit fields, the owning system, type,
 * environment and category ids, multi-valued data values, tags, and two reference lists. It has no
 * behaviour beyond getters, setters and toString, and does no validation, so any non-final field
 * may be null.
 */
package com.elnetec.xatester.clientapi;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentData {

	private String id;
	private java.util.Date lastModifiedDate;
	private String modifiedBy;
	private String label;
	private String componentName;
	private String description;
	private String systemId;
	private String componentTypeId;
	private String environmentId;
	private String categoryId;

	/**
	 * Keyed values, each key holding a list; replaced wholesale by setDataValues, which may also
	 * set it to null.
	 */
	private Map<String,List<String>> dataValues = new HashMap<String,List<String>>();

	private Set<String> tags = new HashSet<String>();
	
	/**
	 * Both reference lists are final and have no setters; callers change them only through the
	 * live lists returned by getReferences and getPreReferences.
	 */
	private final List<Reference> references = new ArrayList<Reference>();
	private final List<Reference> preReferences = new ArrayList<Reference>();

	private boolean onlyUseComponentReferences;

	private MComponentData mComponentData;

	/**
	 * @return the preReferences
	 */
	public List<Reference> getPreReferences() {
		// Returns the internal list itself, so additions by the caller change this object.
		return this.preReferences;

	}

	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return this.categoryId;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the tags
	 */
	public Set<String> getTags() {
		// Returns the live set; after setTags swaps in a different set, a set fetched earlier no
		// longer reflects this object.
		return this.tags;
	}

	/**
	 * @return the component
	 */
	public MComponentData getmComponentData() {
		return mComponentData;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param mComponentData
	 *            the component to set
	 */
	public void setmComponentData(MComponentData mComponentData) {
		this.mComponentData = mComponentData;
	}

	/**
	 * @return the name
	 */
	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String name) {
		this.componentName = name;
	}

	public java.util.Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(java.util.Date lastModifiedAt) {
		this.lastModifiedDate = lastModifiedAt;
	}

	/**
	 * @return the modifiedBy
	 */
	public String getModifiedBy() {
		return modifiedBy;
	}

	/**
	 * @param modifiedBy
	 *            the modifiedBy to set
	 */
	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getComponentTypeId() {
		return componentTypeId;
	}

	public void setComponentTypeId(String componentTypeId) {
		this.componentTypeId = componentTypeId;
	}

	public String getEnvironmentId() {
		return environmentId;
	}

	public void setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
	}

	/**
	 * @return the dataValues
	 */
	public Map<String,List<String>> getDataValues() {
		return dataValues;
	}

	/**
	 * @param dataValues
	 *            the dataValues to set
	 */
	public void setDataValues(Map<String,List<String>> dataValues) {
		// Stores the given map without copying, so later changes by the caller show through.
		this.dataValues = dataValues;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	
	/**
	 * @return the onlyUseComponentReferences
	 */
	public boolean isOnlyUseComponentReferences() {
		return onlyUseComponentReferences;
	}
	
	/**
	 * @param onlyUseComponentReferences the onlyUseComponentReferences to set
	 */
	public void setOnlyUseComponentReferences(boolean onlyUseComponentReferences) {
		this.onlyUseComponentReferences = onlyUseComponentReferences;
	}
	
	public List<Reference> getReferences() {
		return references;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only id, name, type, environment, system and data values are printed; label,
		// description, category, tags, references and audit fields are left out.
		return MoreObjects.toStringHelper(this).add("id", id)
				.add("componentName", componentName).add("componentType", componentTypeId)
				.add("environmentId", environmentId).add("systemId", systemId)
				.add("dataValues", dataValues).toString();
	}

}
