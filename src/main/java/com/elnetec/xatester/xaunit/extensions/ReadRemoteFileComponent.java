/*
 * Reads records from a host dataset and makes them available to other elements as referencable
 * data. The component is immutable in practice and is built only through its Builder. interprete
 * copies this component into a fresh builder, then resolves and uppercases the file name. It hands
 * a temporary built copy to ReadRemoteFileStrategy, run by a HostProcess, and stores the received
 * records in the execution cache under the component id. It returns a new component holding those
 * records and leaves this one unchanged.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.strategies.ReadRemoteFileStrategy;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReadRemoteFileComponent extends AbstractXaExecutable {

	public static final String COMPONENT_ID = "ReadRemoteFile";
	private String label;
	private String fileName;
	private String mDataDefinitionName;

	public static class Builder extends AbstractXaExecutableBuilder<ReadRemoteFileComponent, Builder> {
		private String label;
		private String fileName;

		private String mDataDefinitionName;
		private final List<IDataContainer> records = new ArrayList<>();
		/**
		 * Defaults kept when no setter is called are first record 1 and ten records; neither value
		 * is checked here.
		 */
		private int firstRecord = 1;
		private int numberOfRecords = 10;

		public Builder setFirstRecord(final int firstRecord) {
			this.firstRecord = firstRecord;
			return this;
		}

		public Builder setNumberOfRecords(final int numberOfRecords) {
			this.numberOfRecords = numberOfRecords;
			return this;
		}

		public Builder addRecord(final IDataContainer record) {
			// Only the record's data children are kept, re-wrapped in a new container named
			// "record", so the passed container's own name is dropped.
			this.records.add(DataContainer.create("record", record.getDataChildren()));
			return this;
		}

		/**
		 * Records already in the builder stay, so a caller wanting a replacement must clear the
		 * list first, as interprete does.
		 */
		public Builder addRecords(final List<IDataContainer> records) {
			for (final IDataContainer record : records) {
				this.records.add(DataContainer.create("record", record.getDataChildren()));
			}
			return this;
		}

		public Builder setmDataDefinitionName(final String mDataDefinitionName) {
			this.mDataDefinitionName = mDataDefinitionName;
			return this;
		}

		public Builder setLabel(final String label) {
			this.label = label;
			return this;
		}

		public Builder setFileName(final String fileName) {
			this.fileName = fileName;
			return this;
		}

		@Override
		public ReadRemoteFileComponent build() {
			return new ReadRemoteFileComponent(this);
		}

		@Override
		public Builder fromExisting(final ReadRemoteFileComponent component) {
			// Starts from a new builder rather than this one, so fields already set on the
			// receiver are discarded; records go through addRecords, whose re-wrapping keeps a
			// copied record at a single "record" level.
			return createBuilder().setId(component.getId()).setLabel(component.label)
					.setDescription(component.description).setFileName(component.fileName)
					.setmDataDefinitionName(component.mDataDefinitionName).setFirstRecord(component.firstRecord)
					.setNumberOfRecords(component.numberOfRecords).addRecords(component.records);
		}
	}

	private final List<IDataContainer> records = new ArrayList<>();
	private final Optional<IDataContainer> dataContainer;
	private final int firstRecord;
	private final int numberOfRecords;

	public static Builder createBuilder() {
		return new Builder();
	}

	private ReadRemoteFileComponent(final Builder builder) {
		super(builder.getId());
		this.fileName = builder.fileName;
		this.label = builder.label;
		this.description = builder.getDescription();
		this.mDataDefinitionName = builder.mDataDefinitionName;
		this.records.addAll(builder.records);
		// The referencable container gets its own copy of the records taken here, so later changes
		// to the list from getRecords or getChildren are not seen through getReferencableData.
		this.dataContainer = Optional.<IDataContainer>of(DataContainer.create(new ArrayList<>(this.records), this));
		this.firstRecord = builder.firstRecord;
		this.numberOfRecords = builder.numberOfRecords;
	}

	@Override
	public ReadRemoteFileComponent interprete(final IExecutionContext context, IProgressMonitor pmonitor)
			throws ExecutionStoppedException {
		final ILogger logger = context.getLogger();

		logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting ReadRemoteFile for fileName: ", this.fileName,
				" first record:", this.firstRecord, " number of records to read: ", this.numberOfRecords);
		final Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(this.mDataDefinitionName,
				context.getXaUnit());
		// A missing definition makes checkArgument throw IllegalArgumentException; like the
		// version check below, this runs before the host is contacted and is not wrapped as
		// ExecutionStoppedException.
		Preconditions.checkArgument(mDataDefinition.isPresent(),
				"MDataDefinition with name:%s does not exist in the XaUnit", this.mDataDefinitionName);

		Preconditions.checkArgument(context.getEnvironment().getVersion() != IEnvironment.Version.V141,
				"The ReadRemoteFile element cannot be used against a 1.4.1 zOS agent");
		// clear the records copied from this component; they are replaced by
		// the ones read from the host
		Builder builder = createBuilder().fromExisting(this);
		builder.records.clear();

		// When the name holds no variable, the builder keeps the name copied from this component;
		// substitution failures stop execution with the cause attached.
		if (VariableSubstitution.containsVariable(this.fileName)) {
			logger.log(this.COMPONENT_ID, ILogger.Severity.INFO, "  Variable substitution found in file name");
			try {
				String content = VariableSubstitution.substituteVariables(this.fileName, context);
				builder.setFileName(content);
				logger.log(this.COMPONENT_ID, ILogger.Severity.INFO, "  File name is now:" + content);
			} catch (InvalidContextDataException | InvalidDataPathException e) {
				throw new ExecutionStoppedException(
						"It was not possible to execute the " + COMPONENT_ID + ". it contains a variable in the "
								+ "fileName property that cannot be substituted. " + e.getMessage(),
						e);
			}
		}
		// the file name is to be converted in uppercase
		builder.setFileName(DatasetNameUtil.datasetToUpperCase(builder.fileName));
		// Optional.get throws IllegalStateException when no home path is returned for the user,
		// and this call sits outside the try block, so that failure propagates unwrapped.
		String userHomePath = context.getEnvironment().getUserHomePath(context.getUserId()).get();
		// The strategy receives a component built at this point, carrying the substituted
		// uppercase file name, the record range and an empty record list.
		ReadRemoteFileStrategy strategy = new ReadRemoteFileStrategy(context, userHomePath, builder.build());
		HostProcess<List<IDataContainer>> process = new HostProcess.Builder<List<IDataContainer>>()
				.fromContext(context).setStrategy(strategy).build();

		try {
			logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Sending Read dataset request to Host ");
			List<IDataContainer> containers = process.execute(pmonitor);

			// The builder gets the received records re-wrapped as "record" containers for the
			// returned component, while the cache stores a container of the received containers
			// themselves.
			logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Records received, count= ", containers.size());
			logger.log(COMPONENT_ID, ILogger.Severity.INFO, "The records can be refered to as an array through ",
					this.getId().get(), ".record[<index>]");
			//also keep a copy of the received data in the component
			builder.addRecords(containers);
			//make the received data available in the execution cache
			context.getExecutionCache().putDataItem(this.getId().get(), DataContainer.create(new ArrayList<>(containers)));

		} catch (Exception e) {
			// Every exception from the host call, the logging or the cache update lands here and
			// is rethrown as ExecutionStoppedException; the message uses the substituted,
			// uppercased file name.
			logger.log(getLabel(),
					"Unable to read dataset:" + builder.fileName + " at the host. " + e.getMessage(), e);
			throw new ExecutionStoppedException(
					"Unable to read dataset:" + builder.fileName + " at the host. ",
					e);
		}
		// Callers must use this returned component to see the received records.
		return builder.build();
	}

	public String getLabel() {
		return this.label;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getmDataDefinitionName() {
		return this.mDataDefinitionName;
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		return dataContainer;
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	@Override
	public List<? extends IASTNode> getChildren() {
		// Returns the component's own list, not a copy.
		return this.records;
	}

	public List<IDataContainer> getRecords() {
		return this.records;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public void setmDataDefinitionName(final String mDataDefinitionName) {
		this.mDataDefinitionName = mDataDefinitionName;
	}

	public int getFirstRecord() {
		return firstRecord;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

}
