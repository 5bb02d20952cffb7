/*
 * Collects execution-context parameters and groups them into categories. At construction it seeds
 * a built-in runtime category with the system runtime-parameter extensions from
 * DataExtensionRegistry. When the Eclipse platform is running, it then reads Parameter and
 * Category elements contributed to the ExecutionContextData extension point. Parameters are keyed
 * by getKey(), and every Parameter element is read before any Category so that each category can
 * draw on the full set. A contributed parameter whose category id matches no known category is
 * logged to the platform log but kept.
 */
package com.elnetec.xatester.xaunit.extensiondata;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ExecutionContextDataRegistry {
    /**
     * Extension point id queried by register(); contributions are read only from this exact id.
     */
    public static final String EXTENSIONTYPE_EXTENSIONPOINT = "com.elnetec.xatester.xaunit.ExecutionContextData";

    private static ExecutionContextDataRegistry instance = new ExecutionContextDataRegistry();

    public static ExecutionContextDataRegistry getInstance() {
        return instance;
    }

    /**
     * Keyed by DataExtension.getKey(). The system runtime extensions seeded in the constructor go
     * only into runtimeCategory, not into this map, so getExtension and getExtensions do not
     * return them.
     */
    private final Map<String, DataExtension> dataextensions = new HashMap<>();
    private final List<DataExtensionCategory> categories = new ArrayList<>();

    /**
     * Fixed category, always first in getCategories(); it receives the seeded system runtime
     * parameters and anything added with runtime=true.
     */
    private final DataExtensionCategory runtimeCategory = new DataExtensionCategory("runtime", "Host Runtime Parameters",
            Optional.of("Parameters used at runtime to call modules"), Lists.<DataExtension>newArrayList(), true);
    /**
     * Package-visible second fixed category, the target of addDataExtension(false, ...).
     */
    DataExtensionCategory customCategory = new DataExtensionCategory("custom", "Context variables",
            Optional.of("Context variables that can be defined and used as variables in test scenario."), Lists.<DataExtension>newArrayList(), false);

    private ExecutionContextDataRegistry() {
        categories.add(runtimeCategory);
        categories.add(customCategory);

        // Forces DataExtensionRegistry to initialise if needed and copies only its system
        // runtime-parameter entries, in registration order, before any contributions are read.
        // Both call-interface entries land here despite sharing a key.
        for (DataExtension extension : DataExtensionRegistry.getInstance().getRuntimeExtensions()) {
            if (extension.isSystemExtension()) {
                runtimeCategory.addDataExtension(extension);
            }
        }

        register();
    }

    /**
     * A later extension with the same key replaces the map entry, but the earlier one stays in
     * whichever category it was added to.
     */
    public void addDataExtension(boolean runtime, DataExtension extension) {
        dataextensions.put(extension.getKey(), extension);
        if (runtime) {
            runtimeCategory.addDataExtension(extension);
        } else {
            customCategory.addDataExtension(extension);
        }
    }

    private void register() {
        // When the platform is not running, nothing is contributed, leaving just the two fixed
        // categories and the seeded runtime entries.
        if (Platform.isRunning()) {
            IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(EXTENSIONTYPE_EXTENSIONPOINT);
            IExtension[] extensions = extensionPoint.getExtensions();
            for (IExtension iExtension : extensions) {
                IConfigurationElement[] elements = iExtension.getConfigurationElements();
                for (IConfigurationElement element : elements) {
                    if (element.getName().equals("Parameter")) {
                        try {
                            // A contribution the helper rejects is printed and skipped so the
                            // remaining elements still load; for duplicate keys, the last one read
                            // wins.
                            DataExtension ext = DataExtensionHelper.createDataExtension(element);
                            dataextensions.put(ext.getKey(), ext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Second pass over the same extensions, so each category is built from every parameter
            // collected in the first pass.
            for (IExtension iExtension : extensions) {
                IConfigurationElement[] elements = iExtension.getConfigurationElements();
                for (IConfigurationElement element : elements) {
                    if (element.getName().equals("Category")) {
                        try {
                            categories.add(DataExtensionHelper.createDataExtensionCategory(element, dataextensions.values()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Matching is case-insensitive and includes the two fixed categories, so a parameter
            // whose category id is "Runtime" counts as found. An unmatched parameter stays
            // registered and is only logged as an error.
            for (DataExtension extension : dataextensions.values()) {
                boolean found = false;
                for (DataExtensionCategory category : categories) {
                    if (category.getId().equalsIgnoreCase(extension.getCategoryId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    IStatus status = new Status(IStatus.ERROR, "com.elnetec.xatester.xaunit",
                            "DataExtension id:" + extension.getKey() + " does not have any existing category id defined");
                    Platform.getLog(Platform.getBundle("com.elnetec.xatester.xaunit")).log(status);
                }
            }
        }
    }

    /**
     * Returns all categories
     * 
     * @return List<DataExtensionCategory>
     */
    public List<DataExtensionCategory> getCategories() {
        // Returns the internal list itself, so changes made by a caller affect the registry.
        return categories;
    }

    /**
     * Returns all registered extensions
     * 
     * @return Collection<DataExtension>
     */
    public Collection<DataExtension> getExtensions() {
        // Live view over the map values; it excludes the system runtime entries seeded in the
        // constructor.
        return dataextensions.values();
    }

    /**
     * The lookup uses the map key, i.e. DataExtension.getKey(), not DataExtension.getId().
     */
    public Optional<DataExtension> getExtension(String id) {
        return Optional.fromNullable(dataextensions.get(id));
    }

}
