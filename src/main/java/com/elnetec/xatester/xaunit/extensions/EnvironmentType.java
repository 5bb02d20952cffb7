/*
 * Describes the four runtime environments and, for each one, which data extension ids it may use,
 * which it requires, and which its components may carry. Each constant stores an id, a label and
 * three id lists, and the interface getters hand them back unchanged. fromId maps an id string to
 * a constant, ignoring case, and returns absent when nothing matches.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.platforms.HostRequestMessage.RuntimeType;
import com.elnetec.xatester.xaunit.platforms.IEnvironmentType;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Holds the different supported environment types and tells what components and checks are supported on them. 
 *
 */
public enum EnvironmentType implements IEnvironmentType {

    /**
     * Arguments follow the constructor's parameter order: id, label, possible data extension ids,
     * required ids, then component data extension ids.
     */
    BatchEnvironmentType(RuntimeType.BATCH.name(), //type 
            "Batch", Lists.newArrayList( //label
            // possible data extensions
            "callinterface_batch", "db2id", "db2plan"), Lists.newArrayList( // required data extensions
            "loadlibrary", "callinterface_batch"), Lists.newArrayList( // component data extensions
            "sourcelibrary", "sourcelibraries", "copybooknames", "loadlibrary", "loadlibraries", "listinglibraries", "sysdebuglibraries",
            "db2id", "db2plan", "amode24", "mainmodule")),

    CicsEnvironmentType(RuntimeType.CICS.name(), //type 
            "Cics", Lists.newArrayList( //label
            // possible data extensions
            "callinterface_cics", "channel", "applid", "db2id", "db2plan"), Lists.newArrayList(
            // required data extensions
            "loadlibrary", "callinterface_cics", "applid"), Lists.newArrayList(
            //component data extensions
            "sourcelibrary", "sourcelibraries", "copybooknames", "loadlibrary", "loadlibraries", "db2id", "db2plan", "amode24", "channel",
            "mainmodule", "arglength")),

    /**
     * Uses the same possible and component id lists as CicsEnvironmentType, but its required ids
     * also include "mqmgr" and "mqqueue".
     */
    CicsMQEnvironmentType(RuntimeType.CICSMQ.name(), //type 
            "CicsMQ", Lists.newArrayList( //label
            // possible data extensions
            "callinterface_cics", "channel", "applid", "db2id", "db2plan"), Lists.newArrayList(
            // required data extensions
            "loadlibrary", "callinterface_cics", "applid", "mqmgr", "mqqueue"), Lists.newArrayList(
            // component data extensions
            "sourcelibrary", "sourcelibraries", "copybooknames", "loadlibrary", "loadlibraries", "db2id", "db2plan", "amode24", "channel",
            "mainmodule", "arglength")),

    /**
     * The id is a literal rather than a RuntimeType name, and the possible data extension list is
     * empty.
     */
    ISeriesEnvironmentType("ISERIES", //type
            "ISeries", // label
            Lists.newArrayList(), // possible data extensions
            Lists.newArrayList("loadlibrary"), // required data extensions
            Lists.newArrayList("sourcelibrary", "loadlibrary", "librarylists")); // component data extensions

    private String type;

    private String label;

    private List<String> dataExtensionIds;

    private List<String> componentDataExtensionIds;

    /**
     * Backs getRequiredRuntimeDataExtensionIds and, unlike the other fields, has package access.
     */
    List<String> requiredIds;

    EnvironmentType(String type, String label, List<String> dataExtensionIds, List<String> requiredIds, List<String> componentDataExtensionIds) {
        this.type = type;
        this.label = label;
        this.dataExtensionIds = dataExtensionIds;
        this.componentDataExtensionIds = componentDataExtensionIds;
        this.requiredIds = requiredIds;
    }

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
        // Returns the stored ArrayList itself, so a caller who changes it changes it for every
        // later caller of this constant.
        return this.dataExtensionIds;
    }

    @Override
    public List<String> getComponentDataExtensionIds() {
        return this.componentDataExtensionIds;
    }

    @Override
    public List<String> getRequiredRuntimeDataExtensionIds() {
        return this.requiredIds;
    }

    /**
     * Scans the constants in declaration order and returns the first id match, ignoring case. For
     * example, "batch" matches the id "BATCH" of BatchEnvironmentType. A null or unknown id
     * matches nothing and gives absent.
     */
    public static Optional<IEnvironmentType> fromId(String id) {
        for (EnvironmentType env : EnvironmentType.values()) {
            if (env.getId().equalsIgnoreCase(id)) {
                // The cast makes Optional.of produce Optional<IEnvironmentType>, which matches the
                // return type.
                return Optional.of((IEnvironmentType) env);
            }
        }
        return Optional.absent();
    }

}
