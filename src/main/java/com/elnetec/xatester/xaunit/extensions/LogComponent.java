/*
 * Represents a log step whose message is held as data items in one wrapped container, to which it
 * delegates, so it can be treated both as an executable and as a data item. A Builder collects the
 * items and the private constructor wraps them. Running interprete resolves replaceable items
 * against the execution context and writes them to the context logger at COMMENT severity. It then
 * returns a new LogComponent built from the resolved children. Most other IDataItem properties are
 * fixed as absent, false or empty.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.StringDataItem;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class representation of a log component
 *
 */
public class LogComponent extends AbstractXaLangType
								implements IXaExecutable, IDataItem {
	public static final String COMPONENT_ID = "Log";
	
	/**
	 * Items are appended in call order; fromExisting adds the component's data children to
	 * whatever the builder already holds instead of replacing them.
	 */
	public static class Builder implements IXaComponentBuilder<LogComponent> {
		private final List<IDataItem> items = new ArrayList<IDataItem>();
		
		public Builder() {}
		
		public Builder addDataItem(IDataItem item) {
			items.add(item);
			return this;
		}
		
		public Builder addDataItems(List<IDataItem> items) {
			this.items.addAll(items);
			return this;
		}
		
		@Override
		public Builder fromExisting(LogComponent component) {
			items.addAll(component.getDataChildren());
			return this;
		}

		@Override
		public LogComponent build() {
			return new LogComponent(this);
		}
		
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	private final IDataContainer container;
	
	
	/**
	 * The container is created from the builder's list and gets this component as its parent.
	 */
	private LogComponent(Builder builder) {
		this.container = DataContainer.create(builder.items);
		this.container.setParent(this);
	}



	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}
	
	/**
	 * Returns the underlying data container
	 * @return the underlying data container
	 */
	public IDataContainer getLogData() {
		return this.container;
	}
	
	/**
	 * Sets a simple message
	 * @param message
	 */
	public void setSimpleMessage(String message) {
		// There are three cases. With no children, the message becomes the only child. When the
		// first child is a StringDataItem, it is removed and the message is put at index 0.
		// Otherwise the message is inserted ahead of the existing first child, which shifts down.
		if (this.getDataChildren().size() == 0) {
			this.addChild(DataFactory.create(message));
		} else {
			if (this.getDataChildren().get(0) instanceof StringDataItem) {
				this.getDataChildren().remove(0);
				this.addChild(0, DataFactory.create(message));
			} else {
				this.addChild(0, DataFactory.create(message));
			}
		}
	}
	
	/**
	 * Gets the simple message
	 * @return The simple message if exists otherwise empty string
	 */
	public String getSimpleMessage() {
		// The container's own value takes priority, then the first data child's value, then the
		// empty string; a first child without a value gives empty even if later children have one.
		if (this.getValue().isPresent()) {
			return this.getValue().get();
		}
		
		if (this.getDataChildren().size() > 0) {
			if (this.getDataChildren().get(0).getValue().isPresent()) {
				return this.getDataChildren().get(0).getValue().get();
			}
		}
		
		return "";
	}

	@Override
	public IXaExecutable interprete(IExecutionContext context,
			IProgressMonitor pmonitor) throws ExecutionStoppedException {
		ILogger logger = context.getLogger();
		// The resolved result, not the stored container, is what gets logged and returned.
		IDataContainer resolved = DataItemResolver.resolveReplaceable(container, context);
		// A container value is logged as a plain message; otherwise the children are handed to the
		// logger with an empty message.
		if (resolved.getValue().isPresent()) {
			logger.log("Log", resolved.getValue().get(), ILogger.Severity.COMMENT);
		} else {
			logger.log("Log", "", resolved.getDataChildren(), ILogger.Severity.COMMENT);
		}
		
		// The returned component is built from the resolved children alone.
		return LogComponent.createBuilder()
					.addDataItems(resolved.getDataChildren())
					.build();
	}

	@Override
	public Optional<String> getId() {
		return Optional.absent();
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		return Optional.absent();
	}

	@Override
	public List<IDataItem> getChildren() {
		return this.container.getChildren();
	}

	@Override
	public Optional<String> getValue() {
		return this.container.getValue();
	}

	@Override
	public Optional<String> getName() {
		return Optional.absent();
	}

	@Override
	public List<IDataItem> getDataChildren() {
		return this.container.getDataChildren();
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	@Override
	public Optional<String> getExpected() {
		return Optional.absent();
	}

	@Override
	public Optional<String> getVerifyExpression() {
		return Optional.absent();
	}



	@Override
	public void addChild(int index, IDataItem item) {
		this.container.addChild(index, item);
	}

	@Override
	public void addChild(IDataItem item) {
		this.container.addChild(item);
	}

	@Override
	public void deleteChild(IDataItem item) {
		this.container.deleteChild(item);
	}

	@Override
	public Optional<MData> getMData() {
		return Optional.absent();
	}

	/**
	 * The MData is ignored and the component is returned unchanged, so getMData stays absent.
	 */
	@Override
	public IDataItem setMData(MData mData) {
		return this;
	}

	@Override
	public Optional<String> getVerifiedFalse() {
		return Optional.absent();
	}

	@Override
	public void setVerifedFalse(String verifyMessage) {
		// A log component cannot be flagged as verified false; every call throws.
		throw new IllegalArgumentException("Not supported for this implementation");
	}

	@Override
	public boolean isHexed() {
		return false;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public boolean isDeactive() {
		return false;
	}
}
