package com.elnetec.xatester.xaunit.extensiondata;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of related data extensions
 */
public class DataExtensionCategory {
    private final String id;
    private final String label;
    private final Optional<String> description;
    private final boolean componentSpecific;
    /**
     * Keyed by extension key, so two extensions with the same key cannot coexist. The later one
     * replaces the earlier one.
     */
    private final Map<String, DataExtension> dataExtensions = new HashMap<>();

    /**
     * Constructs a category based on the provided id, label, description, and a list of data extensions
     *
     * @param id
     *            The id of category
     * @param label
     *            The label of the category
     * @param description
     *            An optional description
     * @param dataExtensions
     *            A list of already defined extensions that will be in the category
     */
    public DataExtensionCategory(String id, String label, Optional<String> description,
            List<DataExtension> dataExtensions, boolean componentSpecific) {
        super();
        this.id = id;
        this.label = label;
        this.description = description;
        for (DataExtension dataExtension : dataExtensions) {
            // With duplicate keys in the list, the last one wins.
            this.dataExtensions.put(dataExtension.getKey(), dataExtension);
        }
        this.componentSpecific = componentSpecific;
    }

    /**
     * Adds a new data extension field to this category
     *
     * @param dataExtension
     *            The field to be added
     */
    public void addDataExtension(DataExtension dataExtension) {
        // Replaces any extension already stored under the same key.
        dataExtensions.put(dataExtension.getKey(), dataExtension);
    }

    public String getLabel() {
        return label;
    }

    public Optional<String> getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public List<DataExtension> getDataExtensions() {
        // Returns an immutable snapshot. Its order follows the hash map, not the order of
        // addition.
        return new ImmutableList.Builder<DataExtension>().addAll(dataExtensions.values()).build();
    }

    public boolean isComponentSpecific() {
        return componentSpecific;
    }

}
