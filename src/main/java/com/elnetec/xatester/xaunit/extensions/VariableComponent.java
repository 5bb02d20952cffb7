/*
 * A Variable element whose data is either held inline or loaded from an external file. The Builder
 * collects an id, an optional file path and data items. interprete produces a new Variable with
 * the same id, holding items resolved against the execution context and no file path. With a path,
 * it first substitutes variables into the path. It then loads the file by extension: properties,
 * hex-encoded Excel, or otherwise XML. Without a path, it resolves the inline container.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IExternalResource;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.ExcelReader;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class VariableComponent extends AbstractXaExecutable implements IExternalResource {

	public static final String COMPONENT_ID = "Variable";

	public static class Builder extends AbstractXaExecutableBuilder<VariableComponent, Builder> {

		private final List<IDataItem> data = new ArrayList<>();
		private Optional<String> id = Optional.absent();
		private Optional<IPath> filePath = Optional.absent();

		@Override
		public Builder setId(final String id) {
			this.id = Optional.of(id);
			return this;
		}

		public Builder setFilePath(final Optional<IPath> filePath) {
			this.filePath = filePath;
			return this;
		}

		public Builder addData(final IDataItem dataItem) {
			data.add(dataItem);
			return this;
		}

		public Builder addData(final List<IDataItem> dataItems) {
			data.addAll(dataItems);
			return this;
		}

		/**
		 * Copies the id, path, description and data children of an existing component, adding them
		 * to any items already in this builder. getId().get() fails if the component has no id.
		 * The check then rejects an empty id.
		 */
		@Override
		public Builder fromExisting(final VariableComponent component) {
			setId(component.getId().get()).setFilePath(component.getFilePath())
			.setDescription(component.getDescription())
					.addData(component.getReferencableData().get().getDataChildren());
			Preconditions.checkArgument(id.isPresent() && id.get().length() > 0, "Id must be defined");
			return this;
		}

		@Override
		public VariableComponent build() {
			// A default item is added only when there is neither inline data nor a file. A
			// file-backed variable keeps an empty container until it is interpreted. A file that
			// yields zero items also gets this default, because the rebuilt component has no path.
			if (data.isEmpty() && !filePath.isPresent()) {
				data.add(DataFactory.create("value"));
			}
			return new VariableComponent(this);
		}
	}

	private final IDataContainer dataContainer;

	private Optional<IPath> filePath = Optional.absent();

	public static Builder createBuilder() {
		return new Builder();
	}

	private VariableComponent(final Builder builder) {
		super(builder.id);
		// The container is created with this component passed as its owner.
		dataContainer = DataContainer.create(builder.data, this);
		filePath = builder.filePath;
		description = builder.getDescription();
	}

	@Override
	public IXaExecutable interprete(final IExecutionContext context, final IProgressMonitor pmonitor)
			throws ExecutionStoppedException {
		if (getFilePath().isPresent()) {
			context.getLogger().log(COMPONENT_ID,
					"Interpreting Variable id:" + getId().get() + " dataFile:" + getFilePath().get().toString(),
					ILogger.Severity.INFO);

			IPath filePath = getFilePath().get();
			// Substitution is attempted only when the path text contains a variable reference.
			// Otherwise the path is used as written.
			if (VariableSubstitution.containsVariable(filePath.toString()))
				try {
					// If this component has a file path we try variable
					// replacement over it.
					filePath = new Path(VariableSubstitution.substituteVariables(filePath.toString(), context));

					context.getLogger().log(COMPONENT_ID, ILogger.Severity.INFO,
							"Variable substitution found in file path, now substituted to:", filePath.toString());
				} catch (InvalidContextDataException | InvalidDataPathException e) {
					// A path that cannot be substituted stops execution, keeping the original
					// exception as the cause.
					throw new ExecutionStoppedException(
							"It was not possible to execute the Variable element. it contains a variable that cannot be substituted. "
									+ e.getMessage(),
									e);
				}

			List<IDataItem> items = null;
			// The format is chosen by an exact, case-sensitive file extension. A path without an
			// extension has a null extension, fails both tests and is read as XML.
			if ("properties".equals(filePath.getFileExtension())) {
				try {

					Properties properties = new Properties();
					// The resource arrives as text, so it is loaded through a StringReader rather
					// than a byte stream.
					properties.load(new StringReader(context.getExternalResourceContentAsString(filePath)));

					items = DataItemParser.parseFromProperties(properties);
				} catch (IOException e) {
					logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,
							"Unable to parse data from property file. " + e.getMessage(), e);
					throw new UnsupportedOperationException("We never end up here because the above method will allways throw an exception");
				}
			} else if ("xls".equals(filePath.getFileExtension()) || "xlsx".equals(filePath.getFileExtension())) {
				ExcelReader reader = new ExcelReader();
				try {
					// Spreadsheet content is delivered as hex text and decoded to bytes first.
					// Text with an odd length or non-hex characters raises DecoderException, which
					// is reported like a read error.
					String hexedContent = context.getExternalResourceContentAsString(filePath);
					byte[] content = Hex.decodeHex(hexedContent.toCharArray());

					items = reader.read(new ByteArrayInputStream(content)).getDataChildren();
				} catch (IOException | DecoderException e) {
					logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,
							"Unable to parse data from Excel spreadsheet file. " + e.getMessage(), e);
				}

			} else {
				// I/O failures and malformed XML are reported with different messages. Neither
				// passes the exception on as a cause.
				Element rootEl = null;
				try {
					rootEl = context.getExternalResourceContent(filePath);
				} catch (IOException e) {
					logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,
							"Variable with a path to a data file cannot be executed when the data is not available. "
									+ e.getMessage());

				} catch (JDOMException e) {
					logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,
							"Variable with a path to a data file cannot be executed when the data is not valid XML. "
									+ e.getMessage());
				}

				try {
					// Only the children of the root element are parsed as items. The root element
					// itself never becomes an item.
					items = DataItemParser.parse(rootEl.getChildren());
				} catch (ParseException e) {
					logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,
							"Unable to parse data from data file. " + e.getMessage(), e);
					throw new UnsupportedOperationException("We never end up here because the above method will allways throw an exception");
				}
			}
			context.getLogger().log(COMPONENT_ID, "Input data items from file " + filePath.toString(), items,
					ILogger.Severity.VERBOSE);
			// Replaceable items, such as variable references, are resolved against the current
			// context before they are returned.
			List<IDataItem> resolved = DataItemResolver.resolveReplaceable(items, context);
			context.getLogger().log(COMPONENT_ID, "Resolved data items from file " + filePath.toString(), resolved,
					ILogger.Severity.LOG);
			// The returned component has no file path, so interpreting it again takes the inline
			// branch. The original component is left unchanged.
			return createBuilder().setId(getId().get()).addData(resolved).build();
		} else {
			context.getLogger().log(COMPONENT_ID, "Interpreting Variable id:" + getId().get(), ILogger.Severity.INFO);

			// The inline container is resolved as a whole. Its children become the data of the
			// returned copy.
			IDataContainer result = DataItemResolver.resolveReplaceable(dataContainer, context);

			context.getLogger().log(COMPONENT_ID, "Resolved data:", result, ILogger.Severity.LOG);

			return createBuilder().setId(getId().get()).addData(result.getDataChildren()).build();
		}
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		// Always present, so other elements can reference this variable's data.
		return Optional.of(dataContainer);
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	@Override
	public List<IDataContainer> getChildren() {
		// A new one-element list is built on each call.
		return Lists.newArrayList(dataContainer);
	}

	@Override
	public Optional<IPath> getFilePath() {
		return filePath;
	}

	/**
	 * Changing the path after construction changes which branch the next interprete call takes.
	 */
	public void setFilePath(final Optional<IPath> path) {
		filePath = path;
	}

}
