/*
 * Extracts the content of a host file, optionally as hex, and exposes it as a single referencable
 * data item. interprete copies this component into a fresh builder and substitutes variables in
 * the path, then uppercases it. It passes the path, the user's credentials and any certificate to
 * the environment's extractFile. It returns a new component carrying the extracted content, and
 * the component it was called on is not changed.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class RemoteFileComponent extends AbstractXaExecutable implements IXaReferencable {

	public static final String COMPONENT_ID = "RemoteFile";

	private String path;

	private boolean asHex;

	/**
	 * Null unless the builder was given content, as interprete does with the extracted text;
	 * getChildren and getReferencableData both branch on it.
	 */
	private final String content;

	public static class Builder extends AbstractXaExecutableBuilder<RemoteFileComponent, Builder> {
		private String path;
		private String content;
		private boolean asHex;

		public Builder setAsHex(final boolean asHex) {
			this.asHex = asHex;
			return this;
		}

		public Builder setPath(final String path) {
			this.path = path;
			return this;
		}

		public Builder setContent(final String content) {
			this.content = content;
			return this;
		}

		@Override
		public Builder fromExisting(final RemoteFileComponent component) {
			// Copies id, path, description and the hex flag but not content, so a component built
			// from this builder has null content until setContent is called.
			this.id = component.getId();
			this.path = component.getPath();
			this.description = component.getDescription();
			this.asHex = component.isAsHex();
			return this;
		}

		@Override
		public RemoteFileComponent build() {
			// Both checks throw IllegalArgumentException; inside interprete the final build sits
			// in the try block, so such a failure surfaces as ExecutionStoppedException.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.path), "Path cannot be empty");
			Preconditions.checkArgument(this.id.isPresent(), "id cannot be empty");
			return new RemoteFileComponent(this);
		}
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	private RemoteFileComponent(final Builder builder) {
		super(builder.getId());
		this.path = builder.path;
		this.content = builder.content;
		this.asHex = builder.asHex;
		this.description = builder.getDescription();
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	@Override
	public List<? extends IASTNode> getChildren() {
		// Rebuilt on each call, this is an empty list when content is null, otherwise one data
		// item created from the content.
		return (this.content == null) ? Collections.<IASTNode>emptyList()
				: Lists.<IASTNode>newArrayList(new IDataItem[] { DataFactory.create(this.content) });
	}

	@Override
	public RemoteFileComponent interprete(final IExecutionContext context, IProgressMonitor pmonitor)
			throws ExecutionStoppedException {
		final ILogger logger = context.getLogger();
		logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting RemoteFile with path: ", this.path);
		Builder builder = createBuilder().fromExisting(this);
		// check whether variable substitution should be applied
		if (VariableSubstitution.containsVariable(this.path)) {
			logger.log(this.COMPONENT_ID, ILogger.Severity.INFO, "  Variable substitution found in path");
			try {
				String content = VariableSubstitution.substituteVariables(this.path, context);
				builder.setPath(content);
				logger.log(this.COMPONENT_ID, ILogger.Severity.INFO, "  Path is now:" + content);
			} catch (InvalidContextDataException | InvalidDataPathException e) {
				// This is thrown before the try block below, so it reaches the caller without
				// being wrapped a second time.
				throw new ExecutionStoppedException("It was not possible to execute the RemoteFileComponent. it contains a variable in the "
								+ "path that cannot be substituted. " + e.getMessage(),
						e);
			}
		}
		// the file name is to be converted in uppercase
		builder.setPath(DatasetNameUtil.datasetToUpperCase(builder.path));
		try {
			// A null or absent certificate is passed to extractFile as an empty string; otherwise
			// its value is passed.
			String certificateString = "";
			Optional<String> certificate = context.getCertificate();
			if (certificate != null && certificate.isPresent()) {
				certificateString = certificate.get();
			}
			if (certificate == null) {
				certificateString = "";
			}
			String content = context.getEnvironment().extractFile(builder.path, this.asHex, 
					context.getUserId(), context.getPassword(),context.getLogger(), certificateString);
			logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Content from file:", IOUtils.LINE_SEPARATOR, content);
			return builder.setContent(content).build();
		} catch (Exception e) {
			e.printStackTrace();
			// The message names the path as stored in this component, before substitution and
			// uppercasing, although the request used the converted path.
			throw new ExecutionStoppedException(StringUtils.join(new String[] { "Unable to extract the file ",
					this.path, " from the host. ", e.getMessage() }), e);
		}
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		// A new container around a new item is created on every call rather than kept.
		if (this.content == null) {
			return Optional.absent();
		}
		return Optional.<IDataContainer>of(DataContainer.create(DataFactory.create(this.content)));
	}

	public String getPath() {
		return this.path;
	}

	public void setAsHex(final boolean asHex) {
		this.asHex = asHex;
	}

	public boolean isAsHex() {
		return this.asHex;
	}

	public void setPath(final String path) {
		this.path = path;

	}
}
