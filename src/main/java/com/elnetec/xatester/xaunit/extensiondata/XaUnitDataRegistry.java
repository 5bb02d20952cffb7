/*
 * Loads the data extensions contributed to the XaUnitData extension point once, when the singleton
 * is created, and keeps them in a map keyed by DataExtension.getKey(). Outside a running Eclipse
 * platform the map stays empty unless addDataExtension is called.
 */
package com.elnetec.xatester.xaunit.extensiondata;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class XaUnitDataRegistry {
    public static final String EXTENSIONTYPE_EXTENSIONPOINT = "com.elnetec.xatester.xaunit.XaUnitData";

    private static XaUnitDataRegistry instance = new XaUnitDataRegistry();

    public static XaUnitDataRegistry getInstance() {
        return instance;
    }

    private final Map<String, DataExtension> dataextensions = new HashMap<>();

    private XaUnitDataRegistry() {
        register();
    }

    /**
     * A repeated key replaces the earlier extension.
     */
    public void addDataExtension(DataExtension extension) {
        dataextensions.put(extension.getKey(), extension);
    }

    private void register() {
        if (Platform.isRunning()) {
            IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(EXTENSIONTYPE_EXTENSIONPOINT);
            IExtension[] extensions = extensionPoint.getExtensions();
            for (IExtension iExtension : extensions) {
                IConfigurationElement[] elements = iExtension.getConfigurationElements();
                // Unlike ExecutionContextDataRegistry, every configuration element is parsed
                // regardless of its name; an element the helper rejects is printed and skipped.
                for (IConfigurationElement element : elements) {
                    try {
                        addDataExtension(DataExtensionHelper.createDataExtension(element));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }

    /**
     * Returns all registered extensions
     * 
     * @return List<DataExtension>
     */
    public List<DataExtension> getExtensions() {
        // Returns a fresh copy, so changes to it do not reach the registry; its order follows
        // HashMap iteration, not contribution order.
        return Lists.newArrayList(dataextensions.values());
    }
}
