/*
 * Turns Eclipse configuration elements into DataExtension and DataExtensionCategory objects, and
 * selects registered extensions that apply to a component in an environment. createDataExtension
 * reads one element's attributes. createDataExtensionCategory groups an already built collection
 * of extensions by matching each extension's category id against the category element's id, so
 * extensions must be created before their categories. getDataExtensionsForComponent resolves ids
 * through the DataExtensionRegistry singleton.
 */
package com.elnetec.xatester.xaunit.extensiondata;

import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironmentType;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Helper methods for reading data extensions and data extension categories
 */
public class DataExtensionHelper {

    /**
     * Attribute names read from the configuration elements.
     */
    private static final String ATTR_CATEGORY = "category";
    private static final String ATTR_ID = "id";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_LABEL = "label";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_REQUIRED = "required";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_CUSTOMCLASS = "customClass";
    private static final String ATTR_COMPONENTSPECIFIC = "componentSpecific";

    public static List<DataExtension> getDataExtensionsForComponent(IComponentType componentType,
            IEnvironmentType environmentType, boolean onlyRuntime) {
        // Delegates with the RUNTIMEPARAMETER filter only when onlyRuntime is set.
        return getDataExtensionsForComponent(componentType, environmentType,
                onlyRuntime ? DataExtension.ExtensionType.RUNTIMEPARAMETER : null);
    }

    /**
     * Returns a new list in the order the registry gives the extensions.
     */
    public static List<DataExtension> getDataExtensionsForComponent(IComponentType componentType,
            IEnvironmentType environmentType, DataExtension.ExtensionType extensionType) {
        final List<DataExtension> extensions = DataExtensionRegistry.getInstance()
                .getExtensions(componentType.getDataExtensionIds(environmentType));
        final List<DataExtension> list = new ArrayList<>();
        for (final DataExtension dataExtension : extensions) {
            // A null filter keeps every extension; otherwise only exact matches stay, so an
            // extension whose type is unset, as with those from createDataExtension, is dropped.
            if ((extensionType != null) && (dataExtension.getExtensionType() != extensionType)) {
                continue;
            }

            list.add(dataExtension);
        }

        return list;
    }

    static DataExtension createDataExtension(IConfigurationElement element) throws CoreException {
        final String id = element.getAttribute(ATTR_ID);
        final String key = element.getAttribute(ATTR_KEY);
        final String category = element.getAttribute(ATTR_CATEGORY);
        final String label = element.getAttribute(ATTR_LABEL);
        final String description = element.getAttribute(ATTR_DESCRIPTION);
        // A missing or empty type attribute gives STRING; an unknown value throws
        // IllegalArgumentException.
        final DataExtension.DataType type = DataExtension.DataType.fromString(element.getAttribute(ATTR_TYPE));
        ICustomExtensionDataType customType = null;
        // The custom class is instantiated only for CUSTOM; a failed instantiation surfaces as
        // CoreException.
        if (type == DataExtension.DataType.CUSTOM)
            customType = (ICustomExtensionDataType) element.createExecutableExtension(ATTR_CUSTOMCLASS);
        // Anything other than "true", ignoring case, including a missing attribute, gives false.
        final boolean required = Boolean.parseBoolean(element.getAttribute(ATTR_REQUIRED));

        // The id falls back to the key, so key "timeout" with no id attribute gives id "timeout";
        // default value and runtime type start absent.
        return new DataExtension(id == null ? key : id, key, label, Optional.fromNullable(description), required, type,
                customType, category, Optional.<String> absent(), Optional.<HostRequestMessage.RuntimeType> absent());
    }

    static DataExtensionCategory createDataExtensionCategory(IConfigurationElement element,
            Collection<DataExtension> allExtensions) throws CoreException {
        // The category id must be present, because key.equals below would throw
        // NullPointerException on null.
        final String key = element.getAttribute(ATTR_ID);
        final String label = element.getAttribute(ATTR_LABEL);
        final String description = element.getAttribute(ATTR_DESCRIPTION);
        // Rejects unknown type values
        DataExtension.DataType.fromString(element.getAttribute(ATTR_TYPE));
        final boolean componentSpecific = Boolean.parseBoolean(element.getAttribute(ATTR_COMPONENTSPECIFIC));

        final List<DataExtension> catExtensions = new ArrayList<>();
        for (final DataExtension dataExtension : allExtensions) {
            // Extensions with a null category id never match.
            if (key.equals(dataExtension.getCategoryId()))
                catExtensions.add(dataExtension);
        }

        // The category stores extensions by key, so of two with the same key only the later one is
        // kept.
        return new DataExtensionCategory(key, label, Optional.fromNullable(description), catExtensions,
                componentSpecific);
    }

}
