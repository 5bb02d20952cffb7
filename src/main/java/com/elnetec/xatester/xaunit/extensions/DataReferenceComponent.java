package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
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

import java.util.List;

/**
 * A runtime component that can be used by a component to reference other runtime component for data
 * 
 */
public class DataReferenceComponent extends AbstractXaReplaceable {

	/**
	 * Tag used for logging and as the language type id.
	 */
	public static final String COMPONENT_ID = "DataReference";

	/**
	 * the id of the referenced data container
	 */
	private String referencedId;

	/**
	 * the path to the data elements that the reference points to
	 */
	private DataPath referencePath;

	/**
	 * A class that can build DataReference components
	 * 
	 */
	public static class Builder implements IXaComponentBuilder<DataReferenceComponent> {

		/**
		 * the id of the resource to interact with.
		 */
		private String referencedId = "None";

		/**
		 * the path to the data elements that the reference points to
		 */

		private DataPath referencePath = DataPath.empty();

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
		public IXaComponentBuilder<DataReferenceComponent> fromExisting(DataReferenceComponent component) {
			// Copies the path reference as is; both components then share the same DataPath
			// object.
			this.referencedId = component.referencedId;
			this.referencePath = component.getReferencePath();
			return this;
		}

		@Override
		public DataReferenceComponent build() {
			// Rejects null or empty ids; the builder setter itself accepts anything.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.referencedId), "Parameter referencedId must not be null or empty");
			return new DataReferenceComponent(this);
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
	 * The field is never read.
	 */
	private final boolean childs = true;

	/**
	 * Constructor
	 * 
	 * @param builder the builder
	 */
	private DataReferenceComponent(Builder builder) {
		this.referencedId = builder.referencedId;
		this.referencePath = builder.referencePath;
	}

	/**
	 * Gets the referencedId. The referenceId is the id of the datacontainer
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
	 * Sets the DataPath for this component
	 * 
	 * @param path the path
	 */
	public void setReferencePath(DataPath path) {
		Preconditions.checkNotNull(path, "DataPath parameter cannot be null");
		this.referencePath = path;
	}

	/**
	 * Sets the referencedId. The referenceId is the id of the datacontainer
	 * 
	 * @param referencedId the referenceId
	 */
	public void setReferencedId(String referencedId) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(referencedId), "Parameter referencedId must not be null or empty");
		this.referencedId = referencedId;
	}

	@Override
	public IDataContainer interpreteReplaceable(IExecutionContext context) throws ExecutionStoppedException {
	
		ILogger logger = context.getLogger();
		logger.log(COMPONENT_ID, "Interpreting DataReference referencedId:" + this.getReferencedId() + " path:" + this.getReferencePath().getPath(), Severity.INFO);
		
		// The referenced container must have been cached earlier during execution, or
		// interpretation stops.
		Optional<IDataContainer> dataContainer = context.getExecutionCache().getDataCache(this.referencedId);
		if (!dataContainer.isPresent()) {
			logger.log(COMPONENT_ID, "The referenced id " + this.referencedId + " does not exist in the Execution cache", Severity.ERROR);
			throw new ExecutionStoppedException("The referenced id " + this.referencedId + " does not exist in the Execution cache. " + "Problem in line number:" + this.getLineNumber());
		}
		try {
			List<IDataItem> subdataItem = DataPathNavigator.navigate(dataContainer.get(), this.referencePath);
			// A path that matches nothing is treated as an error, not as an empty container.
			if (subdataItem.size() == 0) { // Item not found
				logger.log(COMPONENT_ID, "No Data item found for path:" + this.referencePath, Severity.ERROR);
				throw new ExecutionStoppedException("No Data item found for path:" + this.referencePath + ". Problem in line number:" + this.getLineNumber());
			}
			
			logger.log(COMPONENT_ID, "Data items found:", subdataItem, Severity.LOG); 
			// Returns a new container holding only the matched items.
			return DataContainer.create(subdataItem);
		}
		catch (InvalidDataPathException e) {
			throw new ExecutionStoppedException("Unable to get the referenced data element. " + e.getMessage() + ". Problem in line number:" + this.getLineNumber(), e);
		}

	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

}
