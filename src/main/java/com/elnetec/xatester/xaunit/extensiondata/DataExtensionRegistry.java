/*
 * Holds one eagerly created catalogue of built-in data extension definitions. The private
 * constructor builds the catalogue through register(), and callers look entries up by id or filter
 * them by extension type. Each definition goes through addDataExtension, which updates both an
 * id-keyed map used for lookups by id and a registration-ordered list used for listing and for the
 * runtime/source filters. Lookups by a set, list or environment type throw
 * IllegalArgumentException at the first unknown id, while getExtension reports absence through an
 * Optional. ExecutionContextDataRegistry reads the runtime-parameter entries from here when it is
 * constructed.
 */
package com.elnetec.xatester.xaunit.extensiondata;

import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironmentType;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataExtensionRegistry {
    /**
     * Created during class initialisation, so every entry from register() already exists before
     * getInstance() can return it.
     */
    private static DataExtensionRegistry instance = new DataExtensionRegistry();
    
    public static DataExtensionRegistry getInstance() {
        return instance;
    }
    
    /**
     * Id-keyed index used by getExtension and the id-based lookups; adding a second extension with
     * an existing id replaces the earlier entry here.
     */
    private final Map<String, DataExtension> dataextensions = new HashMap<>();
    /**
     * Registration-ordered list backing getExtensions() and the type filters; unlike the map, it
     * keeps every added entry, including ones whose id repeats.
     */
    private final List<DataExtension> dataExtensionsList = new ArrayList<>();
    
    /**
     * Private so that the static field holds the only instance; the built-in definitions are
     * loaded here once.
     */
    private DataExtensionRegistry() {
        register();
    }
    
    
    /**
     * Writes to both the map and the list, so id lookups and list-based accessors stay in step;
     * the id is read first, so a null extension throws NullPointerException before either
     * collection changes.
     */
    public void addDataExtension(DataExtension extension) {
        dataextensions.put(extension.getId(), extension);
        dataExtensionsList.add(extension);
    }
    
    /**
     * Returns all registered data extensions
     * @return Collection&#60;DataExtension&#62;
     */
    public Collection<DataExtension> getExtensions() {
        // Read-only view over the live list: entries added later show up in it, but callers cannot
        // add or remove through it.
        return Collections.unmodifiableCollection(dataExtensionsList);
    }
    
    /**
     * Returns the data extensions with the specified extension ids
     * Will throw an IllegalArgumentException if an extension id does not exist
     * @param ids
     * @return List&#60;DataExtension&#62;
     */
    public List<DataExtension> getExtensions(Set<String> ids) {
        // Resolves each id through getExtension and throws at the first missing one, so no partial
        // list is returned. The result follows the set's iteration order, and an empty set gives
        // an empty list.
        List<DataExtension> list = new ArrayList<>();
        for (String id : ids) {
            Optional<DataExtension> extension = getExtension(id);
            if (!extension.isPresent()) {
                throw new IllegalArgumentException("The data extension id:"+id+" does not exist");
            }
            list.add(extension.get());
        }
        return list;
    }
    
    public List<DataExtension> getExtensions(List<String> ids) {
        // Copying the ids into a HashSet drops duplicates and makes the result follow hash
        // iteration order rather than list order; for example, ["db2id", "db2id"] yields a single
        // entry.
        return getExtensions(Sets.newHashSet(ids));
    }
    
    /**
     * Linear scan of the registration list that keeps only RUNTIMEPARAMETER entries, in
     * registration order. Among the built-ins, only sourcelibrary, sourcelibraries, copybooknames
     * and arglength are excluded.
     */
    public List<DataExtension> getRuntimeExtensions() {
        List<DataExtension> list = new ArrayList<>();
        for (DataExtension dataExtension : dataExtensionsList) {
            if (dataExtension.getExtensionType() == DataExtension.ExtensionType.RUNTIMEPARAMETER) {
                list.add(dataExtension);
            }
        }
        return list;
    }
    
    /**
     * Same scan as getRuntimeExtensions but for SOURCEPARAMETER. Among the built-ins this yields
     * sourcelibrary, sourcelibraries, copybooknames and arglength, in that order.
     */
    public List<DataExtension> getSourceExtensions() {
        List<DataExtension> list = new ArrayList<>();
        for (DataExtension dataExtension : dataExtensionsList) {
            if (dataExtension.getExtensionType() == DataExtension.ExtensionType.SOURCEPARAMETER) {
                list.add(dataExtension);
            }
        }
        return list;
    }
    
    /**
     * Concatenates the environment type's data extension ids, followed by its required runtime
     * ids, and resolves each against the map. An id present in both lists appears twice in the
     * result, and the first unknown id aborts with IllegalArgumentException.
     */
    public Collection<DataExtension> getExtensions(IEnvironmentType type) {
        List<String> dataExtensionIds = new ArrayList<>();
        dataExtensionIds.addAll(type.getDataExtensionIds());
        dataExtensionIds.addAll(type.getRequiredRuntimeDataExtensionIds());
        List<DataExtension> list = new ArrayList<>();
        for (String id : dataExtensionIds) {
            if (dataextensions.containsKey(id)) {
                list.add(dataextensions.get(id));
            } else {
                throw new IllegalArgumentException("No dataextension with id:"+id+" exists");
            }
        }
        return list;
    }
    
    public Optional<DataExtension> getExtension(String id) {
        // Optional.fromNullable turns a missing id into Optional.absent() instead of null; a null
        // id is simply looked up, since HashMap accepts a null key.
        return Optional.fromNullable(dataextensions.get(id));
    }
    
    
    /**
     * Builds each built-in definition with DataExtension.Builder and registers it at once. Every
     * entry here is marked as a system extension, which ExecutionContextDataRegistry checks before
     * placing runtime entries in its runtime category. The order of registration here is the order
     * later returned by the list-based accessors.
     */
    private void register() {
        // The batch and CICS call-interface entries share the key "callinterface" but have
        // distinct ids, so both coexist in this id-keyed registry. Option values are
        // CallInterfaceType enum names, here NONE and BYREF, with NONE as the default.
        DataExtension callInterfaceBatch = new DataExtension.Builder().setId("callinterface_batch").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setSystemExtension(true).setRequired(true).setKey("callinterface").setLabel("Call interface").setDescription("Call interface for calling Batch").setType(DataExtension.DataType.CUSTOM).
                addOption("Call default", HostRequestMessage.CallInterfaceType.NONE.name()).
                addOption("Call by reference", HostRequestMessage.CallInterfaceType.BYREF.name()).
                setDefaultValue(HostRequestMessage.CallInterfaceType.NONE.name()).
                        build();
        addDataExtension(callInterfaceBatch);

        // Offers CALL, CICSCALL, CICSLINK and the deprecated CICS, each stored as the enum name,
        // with the long option text as its label; CALL is the default, unlike the batch entry's
        // NONE.
        DataExtension callInterfaceCics = new DataExtension.Builder().setId("callinterface_cics").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setSystemExtension(true).setRequired(true).setKey("callinterface").setLabel("Call interface").setDescription("Call interface for calling CICS").setType(DataExtension.DataType.CUSTOM).
                addOption( "The target program is called by: CALL USING [arg1] [arg2]...[argx] This enables specification of EIB data [arg1] and COMMAREA data [arg2] to be passed in and to be asserted on return. Additional arguments, if any, are [arg3] through [argx]. This also supports CICS NOLINKAGE programs that may be called using areas other than an EIB and COMMAREA for [arg1] and [arg2]." , HostRequestMessage.CallInterfaceType.CALL.name()).
                addOption("The target program is called by: CALL USING DFHEIBLK [arg2]...[argx] This enables specification of COMMAREA data [arg2] to be passed in and to be asserted on return. The unit test will be run with an assumed, default EIB [arg1]. Additional arguments, if any, are [arg3] through [argx]." , HostRequestMessage.CallInterfaceType.CICSCALL.name()).
                addOption("The target program is called by: EXEC CICS LINK with COMMAREA(<data structure>) or EXEC CICS LINK with CHANNEL(<channel name>) This enables specification of COMMAREA data [arg2] to be passed in and to be asserted on return. The unit test will be run with an assumed, default EIB [arg1]. Additional arguments are not allowed." , HostRequestMessage.CallInterfaceType.CICSLINK.name()).
                addOption("DEPRECATED - use CALL instead", HostRequestMessage.CallInterfaceType.CICS.name()).
                setDefaultValue(HostRequestMessage.CallInterfaceType.CALL.name()).
                build();
        addDataExtension(callInterfaceCics);
        
        // Optional LIST entry; its description states that any default value is appended after the
        // libraries listed here.
        DataExtension loadLibraries = new DataExtension.Builder().setId("loadlibraries")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("loadlibraries")
                .setLabel("Load libraries")
                .setDescription("Load libraries at Host needed to execute the component. Any default value will be concatenated after this list of load libraries.")
                .setType(DataExtension.DataType.LIST) 
                .build();
        addDataExtension(loadLibraries);

        // Single-string counterpart of loadlibraries, kept as a separate optional entry; its
        // description places it first in the dataset concatenation.
        DataExtension loadLibrary = new DataExtension.Builder().setId("loadlibrary")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("loadlibrary")
                .setLabel("Optional Main load library")
                .setDescription("Deprecated. Use Load libraries instead. If provided this will be the first entry in the dataset concatenation.")
                .setType(DataExtension.DataType.STRING) 
                .build();
        addDataExtension(loadLibrary);
        // Optional STRING entry; per its description it only matters for statically linked
        // subprograms or entry points.
        DataExtension mainModule = new DataExtension.Builder().setId("mainmodule")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("mainmodule")
                .setLabel("Optional main module")
                .setDescription("Optional main module. Only for testing statically linked subprograms/entry points")
                .setType(DataExtension.DataType.STRING) 
                .build();
        addDataExtension(mainModule);
        
        // Listing and sysdebug libraries are both optional LIST entries for coverage, and their
        // descriptions say they are usually left unset.
        DataExtension listingLibraries = new DataExtension.Builder().setId("listinglibraries")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("listinglibraries")
                .setLabel("Optional listing libraries")
                .setDescription("Listing libraries used for code coverage. In most cases not necessary to define")
                .setType(DataExtension.DataType.LIST) 
                .build();
        addDataExtension(listingLibraries);
        
        DataExtension sysdebugLibraries = new DataExtension.Builder().setId("sysdebuglibraries")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("sysdebuglibraries")
                .setLabel("Optional sysdebug libraries")
                .setDescription("Sysdebug libraries used for code coverage and recording mode. In most cases not necessary to define")
                .setType(DataExtension.DataType.LIST) 
                .build();
        addDataExtension(sysdebugLibraries);
        
        // The only built-in that sets a component type (TransactionComponentType), and one of the
        // few required runtime entries, alongside the two call interfaces and the MQ manager and
        // queue.
        DataExtension transId = new DataExtension.Builder().setId("transid")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(true)
                .setKey("transid")
                .setLabel("Transaction id")
                .setDescription("CICS Transaction id for the transaction to start")
                .setType(DataExtension.DataType.STRING)
                .setComponentType(ComponentType.TransactionComponentType) 
                .build();
        addDataExtension(transId);
        
        // First SOURCEPARAMETER entry. Source entries are skipped by getRuntimeExtensions, so
        // ExecutionContextDataRegistry never places them in its runtime category.
        DataExtension sourceLibrary = new DataExtension.Builder().setId("sourcelibrary")
                .setExtensionType(DataExtension.ExtensionType.SOURCEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("sourcelibrary")
                .setLabel("Main source library")
                .setDescription("The source library containing the source code of the module")
                .setType(DataExtension.DataType.STRING)
                .build();
        addDataExtension(sourceLibrary);
        
        DataExtension sourceLibraries = new DataExtension.Builder().setId("sourcelibraries")
                .setExtensionType(DataExtension.ExtensionType.SOURCEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("sourcelibraries")
                .setLabel("Additional source libraries")
                .setDescription("The source libraries containing source code and copybooks of of relevance, other than the main source library")
                .setType(DataExtension.DataType.LIST)
                .build();
        addDataExtension(sourceLibraries);
        
        // The DB2 subsystem and plan entries are optional STRING runtime entries with no runtime
        // type set.
        DataExtension db2Id  = new DataExtension.Builder().setId("db2id").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setSystemExtension(true).setRequired(false).setKey("db2id").setLabel("DB2 Subsystem ID").setDescription("DB2 Subsystem ID to use at runtime").
                setType(DataExtension.DataType.STRING).
                build();
        addDataExtension(db2Id);
        
        DataExtension db2Plan  = new DataExtension.Builder().setId("db2plan").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setSystemExtension(true).setRequired(false).setKey("db2plan").setLabel("DB2 plan").setDescription("DB2 plan to use at runtime").
                setType(DataExtension.DataType.STRING).
                build();
        addDataExtension(db2Plan);
        
        // Registered as SOURCEPARAMETER although it sits among runtime entries; per its
        // description it is only consulted when a linkage section cannot be analysed.
        DataExtension copybookNames = new DataExtension.Builder().setId("copybooknames").setExtensionType(DataExtension.ExtensionType.SOURCEPARAMETER).
                setSystemExtension(true).setRequired(false).setKey("copybooknames").setLabel("Optional copybook names").setDescription("Optional list of copybook names. Only used when a linkage section cannot be analyzed, e.g. for Assembler modules.").
                setType(DataExtension.DataType.LIST).
                build();
        addDataExtension(copybookNames);

        // platform specific runtime params
        DataExtension applId  = new DataExtension.Builder().setId("applid").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setRuntimeType(HostRequestMessage.RuntimeType.CICS).
                setSystemExtension(true).setRequired(false).setKey("applid").setLabel("CICS application id").setDescription("The CICS APPLID used when the module executes under CICS").
                setType(DataExtension.DataType.STRING).
                build();
        // applid and channel are the only built-ins given a runtime type,
        // HostRequestMessage.RuntimeType.CICS; the MQ entries that follow set none.
        addDataExtension(applId);

        DataExtension channel  = new DataExtension.Builder().setId("channel").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setRuntimeType(HostRequestMessage.RuntimeType.CICS).
                setSystemExtension(true).setRequired(false).setKey("channel").setLabel("CICS channel").setDescription("The CICS channel is used when a CICS program uses containers for input/output data").
                setType(DataExtension.DataType.STRING).
                build();
        addDataExtension(channel);

        // Required MQ manager and queue names, typed STRING and not limited to a runtime type.
        DataExtension mqMgr  = new DataExtension.Builder().setId("mqmgr").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setSystemExtension(true).setRequired(true).setKey("mqmgr").setLabel("CICS MQ Manager").setDescription("The MQ manager that zOS agent uses for listening on request queue").
                setType(DataExtension.DataType.STRING).
                build();
        addDataExtension(mqMgr);

        DataExtension mqQueue  = new DataExtension.Builder().setId("mqqueue").setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER).
                setSystemExtension(true).setRequired(true).setKey("mqqueue").setLabel("CICS MQ Queue").setDescription("The MQ queue that zOS agent uses as request queue").
                setType(DataExtension.DataType.STRING).
                build();
        addDataExtension(mqQueue);

        // BOOLEAN entry whose default is passed as the string "false", the same way the
        // call-interface defaults pass enum names as strings.
        DataExtension amode24 = new DataExtension.Builder().setId("amode24")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("amode24")
                .setLabel("Module is AMODE24")
                .setDescription("Enable this option if the module should be called as 24bit. Default is false.")
                .setType(DataExtension.DataType.BOOLEAN)
                .setDefaultValue("false")
                .build();
        addDataExtension(amode24);

        // Optional LIST of additional libraries, separate from loadlibraries in id, key and
        // description.
        DataExtension libraryLists = new DataExtension.Builder().setId("librarylists")
                .setExtensionType(DataExtension.ExtensionType.RUNTIMEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("librarylists")
                .setLabel("Library list")
                .setDescription("Additional libraries that should be setup for the component execution")
                .setType(DataExtension.DataType.LIST)
                .build();
        addDataExtension(libraryLists);

        // Typed STRING rather than numeric. Per its description, an empty value means no length
        // check, CALL/CICSCALL check the sum of all arguments, and CICSLINK/TRANSACTION check only
        // the first data structure.
        DataExtension argLength = new DataExtension.Builder().setId("arglength")
                .setExtensionType(DataExtension.ExtensionType.SOURCEPARAMETER)
                .setSystemExtension(true)
                .setRequired(false)
                .setKey("arglength")
                .setLabel("Argument length")
                .setDescription("Length of this component's argument(s). For CICSLINK/TRANSACTION types, the length of only the first data structure is checked. "
                        + "For CALL/CICSCALL types, the sum of all arguments is checked. Leaving this field empty will mean that no length check is made.")
                .setType(DataExtension.DataType.STRING)
                .build();
        // Last built-in; an entry appended after this one also lands at the end of the order seen
        // by getExtensions() and the type filters.
        addDataExtension(argLength);

    }

}
