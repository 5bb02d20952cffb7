package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A runtime component that can be used to store data elements in a file
 * 
 */
public class DataStoreComponent extends AbstractXaExecutable {

	public static final String COMPONENT_ID = "DataStore";

	/**
	 * A class that can build {@link DataStoreComponent} components
	 * 
	 */
	public static class Builder implements IXaComponentBuilder<DataStoreComponent> {

		/**
		 * the id of the resource to interact with.
		 */
		private String referencedId = "None";

		/**
		 * The description of this component, if any
		 */
		private String description;

		/**
		 * the path to the data elements that the reference points to
		 */

		private DataPath referencePath = DataPath.empty();

		/**
		 * The file path, absolute or relative to the Test Scenario, where the data should be stored
		 */
		private Optional<IPath> filePath = Optional.<IPath>absent();

		/**
		 * Sets the description
		 * 
		 * @param description the description
		 * @return this builder
		 */
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Sets the absolute or relative path. If the path is relative, it will be relative the Test Scenario
		 * 
		 * @param filePath the path
		 * @return this builder
		 */
		public Builder setFilePath(IPath filePath) {
			this.filePath = Optional.of(filePath);
			return this;
		}

		/**
		 * Sets the id of the referenced data
		 * 
		 * @param referencedId the referencedId
		 * @return this builder
		 */
		public Builder setReferencedId(String referencedId) {
			this.referencedId = referencedId;
			return this;
		}

		/**
		 * Sets the datapath that represent the data elements that the reference points to.
		 * 
		 * @param referencePath the DataPath
		 * @return this builder
		 */
		public Builder setReferencePath(DataPath referencePath) {
			this.referencePath = referencePath;
			return this;
		}

		@Override
		public Builder fromExisting(DataStoreComponent component) {
			// getFilePath().get() assumes the component has a path, which build() guarantees.
			setFilePath(component.getFilePath().get()).setReferencedId(component.referencedId).setDescription(component.description).setReferencePath(component.referencePath);
			return this;
		}

		@Override
		public DataStoreComponent build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.referencedId), "Parameter referencedId must be set");
			Preconditions.checkArgument(this.filePath.isPresent(), "File path must be set");
			return new DataStoreComponent(this);
		}
	}

	/**
	 * Creates a new {@link Builder}
	 * 
	 * @return the builder
	 */
	public static Builder createBuilder() {
		return new Builder();
	}

	/**
	 * The file path, absolute or relative to the Test Scenario, where the data should be stored
	 */
	private Optional<IPath> filePath;

	/**
	 * the id of the resource to interact with.
	 */
	private String referencedId;

	/**
	 * the path to the data elements that the reference points to
	 */

	private DataPath referencePath;

	/**
	 * Constructor
	 * 
	 * @param builder the builder
	 */
	private DataStoreComponent(Builder builder) {
		// A DataStore never carries an id; getReferencableData also returns absent.
		super(Optional.<String>absent());
		this.referencedId = builder.referencedId;
		this.referencePath = builder.referencePath;
		this.filePath = builder.filePath;
		this.description = builder.description;
	}

	@Override
	public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {

		ILogger logger = context.getLogger(); 
		logger.log(COMPONENT_ID, "Interpreting DataStore referencedId:" + this.getReferencedId() + " filePath:" + this.getFilePath().get().toString(), Severity.INFO);

		// A relative path is resolved against the Test Scenario file, so it requires the scenario
		// path to be present.
		if (!this.getFilePath().get().isAbsolute() && !context.getXaUnitPath().isPresent()) {
			this.logAndThrowStoppedExecution(logger, COMPONENT_ID, "DataStore with a path to a data file cannot be executed when the path to Test Scenario is not present");
		} // cannot execute the component

		IPath dataFilePath = getAbsoluteFilePath(context);
		// An existing file is deleted first so the output replaces it rather than being appended
		// to.
		if (dataFilePath.toFile().exists()) {
			// delete do not append
			dataFilePath.toFile().delete();
		}

		// The referenced data must already be in the execution cache, for example from an earlier
		// component with that id.
		Optional<IDataContainer> dataContainer = context.getExecutionCache().getDataCache(this.referencedId);
		if (!dataContainer.isPresent()) {
			this.logAndThrowStoppedExecution(logger, COMPONENT_ID, "The referenced id " + this.referencedId + " does not exist in the Execution cache");
		}
		try {
			List<IDataItem> subdataItem = DataPathNavigator.navigate(dataContainer.get(), this.referencePath);
			// An empty match stops execution instead of writing an empty file.
			if (subdataItem.size() == 0) { // Item not found
				this.logAndThrowStoppedExecution(logger, COMPONENT_ID, "No Data item found for path:" + this.referencePath);
			}

			logger.log(COMPONENT_ID, "Data items found to be stored:", subdataItem, Severity.LOG);
			logger.log(COMPONENT_ID, "Now saving to file:" + getAbsoluteFilePath(context), Severity.LOG);
			// The absolute path is computed again here; the FileOutputStream is not closed in the
			// code shown.
			DataItemSerializer.serializeToStream(subdataItem, new FileOutputStream(getAbsoluteFilePath(context).toFile()));
		}
		catch (InvalidDataPathException e) {
			this.logAndThrowStoppedExecution(logger, COMPONENT_ID, "Unable to get the referenced data element. " + e.getMessage(), e);
		}
		catch (IOException e) {
			this.logAndThrowStoppedExecution(logger, COMPONENT_ID, "Unable to save data items to file. " + e.getMessage(), e);
		}
		// The returned copy keeps the path, reference id and data path but not the description.
		return createBuilder().setFilePath(this.filePath.get()).setReferencedId(this.referencedId).setReferencePath(this.referencePath).build();
	}

	/**
	 * Get an absolute path to the file to store the data items
	 * 
	 * @param context the IExecutionContext
	 * @return a {@link IPath}
	 */
	private IPath getAbsoluteFilePath(IExecutionContext context) {
		// A relative path is resolved against the scenario's folder: with scenario "/a/b/t.xa" and
		// path "out/d.dat" the result is "/a/b/out/d.dat".
		return this.getFilePath().get().isAbsolute() ? this.getFilePath().get() : context.getXaUnitPath().get().removeLastSegments(1).append(this.getFilePath().get());
	}

	/**
	 * Returns absent. A data store does not have data to be referenced
	 */
	@Override
	public Optional<IDataContainer> getReferencableData() {
		return Optional.<IDataContainer>absent();
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	/**
	 * Returns an empty list, DataStore has no children
	 */
	@Override
	public List<? extends IASTNode> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * Gets the file path relative, to the test scenario, or absolute, where the data should be stored
	 * 
	 * @return the file path
	 */
	public Optional<IPath> getFilePath() {
		return this.filePath;
	}

	/**
	 * Gets the referenceId. The referenceId is the id of the datacontainer
	 * 
	 * @return the referenceId
	 */
	public String getReferencedId() {
		return this.referencedId;
	}

	/**
	 * Gets the DataPath that represent the data elements that the reference points to
	 * 
	 * @return the path
	 */
	public DataPath getReferencePath() {
		return this.referencePath;
	}

	/**
	 * Sets the referenceId. The referenceId is the id of the datacontainer
	 * 
	 * @param referencedId the referenceId
	 */
	public void setReferencedId(String referencedId) {
		// No null or empty check here, unlike DataReferenceComponent.setReferencedId.
		this.referencedId = referencedId;
	}

	/**
	 * Sets the DataPath for this component
	 * 
	 * @param referencePath the path
	 */
	public void setReferencePath(DataPath referencePath) {
		this.referencePath = referencePath;
	}

	/**
	 * Sets the filePath component of this component. It can be relative to the TestScenario file path or absolute
	 * 
	 * @param filePath the file path
	 */
	public void setFilePath(IPath filePath) {
		// Optional.of rejects null, so the path is never cleared once set.
		this.filePath = Optional.of(filePath);
	}
}
