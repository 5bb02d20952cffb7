/*
 * Describes a request to write a list of records to a host dataset, together with its allocation
 * attributes: record length and format, block size, volume, unit, space, dataset type, member and
 * disposition. The builder gathers these values, and the private constructor copies them into
 * final fields, wrapping the records in a container bound to the component. interprete makes a
 * resolved copy: it substitutes variables in the file name and upper-cases it, then requires that
 * the named MData definition exists. It takes its records either from the cache entry of the
 * referenced id, checking each one against the definition, or from its own records with
 * replaceable items resolved. That copy is handed to a WriteRemoteFileStrategy run by a
 * HostProcess. After a successful write, the component's own record container is stored in the
 * execution cache under its id, if it has one.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.strategies.WriteRemoteFileStrategy;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class WriteRemoteFileComponent extends AbstractXaExecutable
{
    public static class Builder extends AbstractXaExecutableBuilder<WriteRemoteFileComponent, Builder>
    {
        private String label;
        private String fileName;
        private String mDataDefinitionName;
        private Optional<String> referencedId = Optional.absent(); // if present
                                                                   // then this
                                                                   // flag
                                                                   // overrides
                                                                   // records
        private final List<IDataContainer> records = new ArrayList<>();
        /**
         * Starts at 0 when never set; no value is validated in build.
         */
        private int recordLength;

        private int blockSize;
        private String volumnName;
        private String unitName;
        /**
         * The unit type and the 15/5 allocations below are defaults kept unless the matching
         * setter is called.
         */
        private UnitType unitType = UnitType.TRK;
        private int primaryAllocation = 15;
        private int secondaryAllocation = 5;
        private int directoryBlockCount;
        /**
         * NONE and New are the defaults when no dataset type or disposition is given.
         */
        private DatasetType datasetType = DatasetType.NONE;
        private String memberName;
        private DispositionType disposition = DispositionType.New;
        private String recordFormat;
        
        public Builder setRecordLength(int recordLength)
        {
            this.recordLength = recordLength;
            return this;
        }

        public Builder setBlockSize(int blockSize)
        {
            this.blockSize = blockSize;
            return this;
        }

        public Builder setVolumnName(String volumnName)
        {
            this.volumnName = volumnName;
            return this;
        }

        public Builder setUnitName(String unitName)
        {
            this.unitName = unitName;
            return this;
        }

        public Builder setUnitType(UnitType unitType)
        {
            this.unitType = unitType;
            return this;
        }

        public Builder setPrimaryAllocation(int primaryAllocation)
        {
            this.primaryAllocation = primaryAllocation;
            return this;
        }

        public Builder setSecondaryAllocation(int secondaryAllocation)
        {
            this.secondaryAllocation = secondaryAllocation;
            return this;
        }

        public Builder setDirectoryBlockCount(int directoryBlockCount)
        {
            this.directoryBlockCount = directoryBlockCount;
            return this;
        }

        public Builder setDatasetType(DatasetType datasetType)
        {
            this.datasetType = datasetType;
            return this;
        }

        public Builder setMemberName(String memberName)
        {
            this.memberName = memberName;
            return this;
        }

        public Builder setDisposition(DispositionType disposition)
        {
            this.disposition = disposition;
            return this;
        }

        public Builder setReferencedId(String referencedId)
        {
            // A null or empty string both become absent, so records from addRecord are used
            // instead of a cache lookup.
            this.referencedId = Optional.fromNullable(Strings.emptyToNull(referencedId));
            return this;
        }

        public Builder setReferencedId(Optional<String> referencedId)
        {
            this.referencedId = referencedId;
            return this;
        }

        /**
         * Each call wraps the items in a container named "record" and appends it, so the list
         * keeps the order of the calls.
         */
        public Builder addRecord(List<IDataItem> items)
        {
            records.add(DataContainer.create("record", items));
            return this;
        }

        /**
         * Appends containers as they are, without wrapping them again; fromExisting uses it to
         * carry over a component's records.
         */
        private Builder addRecords(List<IDataContainer> records)
        {
            this.records.addAll(records);
            return this;
        }

        public Builder setmDataDefinitionName(String mDataDefinitionName)
        {
            this.mDataDefinitionName = mDataDefinitionName;
            return this;
        }

        public Builder setLabel(String label)
        {
            this.label = label;
            return this;
        }

        public Builder setFileName(String fileName)
        {
            this.fileName = fileName;
            return this;
        }

        public Builder setRecordFormat(String format)
        {
            this.recordFormat = format;
            return this;
        }
        
        @Override
        public WriteRemoteFileComponent build()
        {
            // The constructor copies the records list, so later changes to this builder do not
            // reach the built component.
            return new WriteRemoteFileComponent(this);
        }

        @Override
        public Builder fromExisting(WriteRemoteFileComponent component)
        {
            // Fills a new builder from createBuilder instead of this one, so callers must use the
            // returned builder. Records are appended as the existing containers. An absent id,
            // description or referenced id is copied as is.
            return createBuilder().setId(component.getId()).setLabel(component.label)
                    .setDescription(component.description).setFileName(component.fileName)
                    .setmDataDefinitionName(component.mDataDefinitionName)
                    .addRecords(component.getRecords()).setBlockSize(component.blockSize)
                    .setDatasetType(component.datasetType).setDescription(component.getDescription())
                    .setDirectoryBlockCount(component.directoryBlockCount).setDisposition(component.disposition)
                    .setMemberName(component.memberName).setPrimaryAllocation(component.primaryAllocation)
                    .setRecordLength(component.recordLength).setReferencedId(component.referencedId)
                    .setSecondaryAllocation(component.secondaryAllocation).setUnitName(component.unitName)
                    .setUnitType(component.unitType).setVolumnName(component.volumnName)
                    .setRecordFormat(component.recordFormat);
        }
    }

    public enum UnitType
    {
        TRK, CYL, BLKS
    }

    public enum DatasetType
    {
        NONE, LIBRARY, HFS, PDS, PIPE, LARGE, BASIC, EXTREQ, EXTREQ_1, EXTREQ_2, EXTPREF, EXTPREF_1, EXTPREF_2
    }

    public enum DispositionType
    {
        New,
        Old
    }

    public static final String COMPONENT_ID = "WriteRemoteFile";
    private final String label;
    private final String fileName;
    private final String mDataDefinitionName;
    /**
     * When present, interprete ignores the component's own records and reads the records from the
     * execution cache entry with this id.
     */
    private final Optional<String> referencedId;
    private final int recordLength;
    private final int blockSize;
    private final String volumnName;
    private final String unitName;
    private final UnitType unitType;
    private final int primaryAllocation;
    private final int secondaryAllocation;
    private final int directoryBlockCount;
    private final DatasetType datasetType;
    private final String memberName;
    private final DispositionType disposition;
    private final String recordFormat;
    /**
     * Holds the record containers and serves as both the referencable data and the child list.
     */
    private final IDataContainer container;

    public static Builder createBuilder()
    {
        return new Builder();
    }

    private WriteRemoteFileComponent(Builder builder)
    {
        super(builder.getId());
        this.fileName = builder.fileName;
        this.label = builder.label;
        this.description = builder.getDescription();
        this.mDataDefinitionName = builder.mDataDefinitionName;
        this.referencedId = builder.referencedId;
        // A copy of the builder's list, so clearing or extending that list later, as interprete
        // does with its own builder, leaves this component unchanged.
        this.container = DataContainer.create(new ArrayList<>(builder.records), this);
        this.recordLength = builder.recordLength;
        this.blockSize = builder.blockSize;
        this.volumnName = builder.volumnName;
        this.unitName = builder.unitName;
        this.unitType = builder.unitType;
        this.primaryAllocation = builder.primaryAllocation;
        this.secondaryAllocation = builder.secondaryAllocation;
        this.directoryBlockCount = builder.directoryBlockCount;
        this.datasetType = builder.datasetType;
        this.memberName = builder.memberName;
        this.disposition = builder.disposition;
        this.recordFormat = builder.recordFormat;
    }

    @Override
    public WriteRemoteFileComponent interprete(IExecutionContext context, IProgressMonitor pmonitor)
            throws ExecutionStoppedException
    {
        ILogger logger = context.getLogger();
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting " + COMPONENT_ID);

        // Starts from a full copy of every attribute, so only the file name and the records need
        // to be replaced below.
        Builder builder = createBuilder().fromExisting(this);

        // Drops the copied records; the branches below add back either the referenced records or
        // the resolved ones, each exactly once.
        builder.records.clear();

        // Substitution runs only when the name contains a variable; a failure is rethrown as
        // ExecutionStoppedException with the cause and its message.
        if (VariableSubstitution.containsVariable(this.fileName))
        {
            logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Variable substitution found in fileName name");
            try
            {
                String content = VariableSubstitution.substituteVariables(this.fileName, context);
                builder.setFileName(content);
                logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Actual fileName name is now:" + content);
            }
            catch (InvalidContextDataException | InvalidDataPathException e)
            {
                throw new ExecutionStoppedException("It was not possible to execute the " + COMPONENT_ID
                        + " element. it contains a variable in the fileName attrivute that cannot be substituted. "
                        + e.getMessage(), e);
            }
        }

        // Convert all dataset names to upper case
        builder.setFileName(DatasetNameUtil.datasetToUpperCase(builder.fileName));

        // A missing definition stops execution before any record is read or resolved.
        Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(mDataDefinitionName,
                context.getXaUnit());
        if (!mDataDefinition.isPresent())
        {
            throw new ExecutionStoppedException(COMPONENT_ID
                    + " cannot execute. The MDataDefinition with name:" + mDataDefinitionName
                    + " is not present in the XaUnit.");
        }

        // Each record from the cached container is checked in order. The first one that does not
        // conform is logged and stops execution, so no request reaches the host.
        if (referencedId.isPresent())
        {
            logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Finding referenced records from the id: ",
                    referencedId.get());
            Optional<IDataContainer> referencedData = context.getExecutionCache().getDataCache(
                    referencedId.get());
            if (!referencedData.isPresent())
            {
                throw new ExecutionStoppedException(COMPONENT_ID + " cannot execute. The referenced data with id:"
                        + referencedId.get() + " does not exist.");
            }
            logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Verifies that records conform to the MDataDefinition");
            for (IDataItem record : referencedData.get().getDataChildren())
            {
                // Wraps the record's items in a new container so they can be checked as one record
                // against the definition.
                IDataContainer mrecord = DataContainer.create(record.getDataChildren());
                Optional<MDataVerifier.Problem> problem = MDataVerifier.checkConform(mDataDefinition.get(), mrecord);
                if (problem.isPresent())
                {
                    logger.log(COMPONENT_ID, ILogger.Severity.ERROR,
                            "A record from the referenced data does not conform to the MDataDefinition for the record. ",
                            problem.get().getMessage());
                    throw new ExecutionStoppedException(
                            COMPONENT_ID
                                    + " cannot execute. A record from the referenced data does not conform to the MDataDefinition for the record. "
                                    + problem.get().getMessage());
                }
                // Adds the items of the record, which addRecord wraps again as a "record"
                // container.
                builder.addRecord(record.getDataChildren());
            }
        }
        else
        {
            logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Resolving records for variables and replaceable items");
            // Each own record is resolved against the context, giving a container for addRecord to
            // wrap.
            for (IDataContainer container : this.getRecords())
            {
                IDataContainer resolved = DataItemResolver.resolveReplaceable(container, context);
                // The verbose entry is written only when resolution changed the record and verbose
                // logging is enabled.
                if (!resolved.equals(container) && logger.isLogging(ILogger.Severity.VERBOSE))
                {
                    logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
                            "Resolved record data that contained variable substitution or expressions", resolved);
                }
                builder.addRecord(resolved.getDataChildren());
            }
        }

        // The file name and record count come from the builder, so they show the resolved values;
        // the other attributes are the same on this and on the builder.
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Number of records to write:", builder.records.size());
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  File name             : ", builder.fileName);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Record length         : ", this.recordLength);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Record format         : ", this.recordFormat);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Block size            : ", this.blockSize);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Volume name           : ", this.volumnName);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Unit name             : ", this.unitName);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Unit type             : ", this.unitType);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Primary allocation    : ", this.primaryAllocation);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Secondary allocation  : ", this.secondaryAllocation);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Directory block count : ", this.directoryBlockCount);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Dataset type          : ", this.datasetType);
        logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Disposition           : ", this.disposition);

        // Throws IllegalArgumentException rather than ExecutionStoppedException. It runs after the
        // records are resolved but before any request is sent.
        Preconditions.checkArgument(context.getEnvironment().getVersion() != IEnvironment.Version.V141,
                "The WriteRemoteFile element cannot be used against a 1.4.1 zOS agent");

        // Carries the resolved file name and records; it is the component the strategy writes and
        // the value returned.
        WriteRemoteFileComponent newComponent = builder.build();

        // Calls get on the user home path Optional, which throws if the environment returns absent
        // for this user.
        WriteRemoteFileStrategy strategy = new WriteRemoteFileStrategy(context, context.getEnvironment()
                .getUserHomePath(context.getUserId()).get(), newComponent);

        HostProcess<Void> process = new HostProcess.Builder<Void>().fromContext(context).setStrategy(strategy).build();

        // Any exception from the host process is logged with its message and rethrown as
        // ExecutionStoppedException with the original as cause.
        try
        {
            logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Sending Write dataset request to Host ");
            process.execute(pmonitor);
            logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Write dataset request completed");
        }
        catch (Exception e)
        {
            logger.log(this.getLabel(), "Unable to write dataset:" + builder.fileName + " at the host. " + e.getMessage(),
                    e);
            throw new ExecutionStoppedException("Unable to write dataset:" + builder.fileName + " at the host. ", e);
        }
        // Reached only after a successful write. The cached value is this component's own
        // container, not the resolved records of newComponent.
        if (this.getId().isPresent())
        {
            context.getExecutionCache().putDataItem(this.getId().get(), this.container);
        }
        // Returns the resolved copy, so callers see the file name and records that were actually
        // sent.
        return newComponent;
    }

    public String getLabel()
    {
        return label;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getmDataDefinitionName()
    {
        return mDataDefinitionName;
    }

    @Override
    public Optional<IDataContainer> getReferencableData()
    {
        // Always present, so other components can reference this one's records through its id.
        return Optional.<IDataContainer> of(container);
    }

    @Override
    public String getLangTypeId()
    {
        return COMPONENT_ID;
    }

    @Override
    public List<? extends IASTNode> getChildren()
    {
        // The children are the record containers themselves.
        return container.getDataChildren();
    }

    public List<IDataContainer> getRecords()
    {
        // Treats every child of the container as an IDataContainer; the builder only ever adds
        // IDataContainer records.
        return (List<IDataContainer>) (List) container.getDataChildren();
    }

    public IDataContainer getRecordsContainer()
    {
        return container;
    }

    public Optional<String> getReferencedId()
    {
        return referencedId;
    }

    public int getRecordLength()
    {
        return recordLength;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public String getVolumnName()
    {
        return volumnName;
    }

    public String getUnitName()
    {
        return unitName;
    }

    public UnitType getUnitType()
    {
        return unitType;
    }

    public int getPrimaryAllocation()
    {
        return primaryAllocation;
    }

    public int getSecondaryAllocation()
    {
        return secondaryAllocation;
    }

    public int getDirectoryBlockCount()
    {
        return directoryBlockCount;
    }

    public DatasetType getDatasetType()
    {
        return datasetType;
    }

    public String getMemberName()
    {
        return memberName;
    }

    public DispositionType getDisposition()
    {
        return disposition;
    }

    /**
     * Get the data container for this component
     * 
     * @return the container
     */
    public IDataContainer getContainer()
    {
        return container;
    }

    /**
     * Get the record format
     * 
     * @return the record format
     */
    public String getRecordFormat()
    {
        return recordFormat;
    }
}
