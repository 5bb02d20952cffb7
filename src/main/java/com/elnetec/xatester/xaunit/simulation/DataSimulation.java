/*
 * Simulation that replays one fixed data container together with its metadata: both simulate
 * overloads return the container given at construction, whatever context, component or resolved
 * data is passed. Besides the result it carries an optional component id, a name and an optional
 * absolute data file path. A relative path and file content can be set later, and it reports its
 * source as an XML file. Instances come from the constructor or from createStatic, which leaves
 * the id and path absent.
 */
package com.elnetec.xatester.xaunit.simulation;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IPath;

/**
 * Simulation of component data that is supplied in the data file.
 */
public class DataSimulation implements ISimulation {

	private final IDataContainer result;

	private final MDataContainer mDataContainer;

	private final Optional<String> id;
	private final String name;
	private String type;
	private Optional<IPath> absoluteFilePath = Optional.absent();
	private Optional<IPath> relativeFilePath = Optional.absent();
	private String fileContent;
	public IPath relPath  = null;
	/**
	 * The instance is built with no component id and no data file path, so getDataFilePath returns
	 * absent for it.
	 */
	public static DataSimulation createStatic(IDataContainer result, MDataContainer mDataContainer, String componentName) {
		return new DataSimulation(result, mDataContainer, Optional.<String> absent(), componentName, Optional.<IPath> absent());
	}

	public DataSimulation(IDataContainer result, MDataContainer mDataContainer, Optional<String> id, String name, Optional<IPath> absoluteFilePath) {
		this.result = result;
		this.id = id;
		this.name = name;
		this.mDataContainer = mDataContainer;
		// The path is stored first and checked afterwards; a present but relative path throws
		// IllegalArgumentException, so construction fails and the object is never returned.
		this.absoluteFilePath = absoluteFilePath;
		if (absoluteFilePath.isPresent() && !absoluteFilePath.get().isAbsolute())
			throw new IllegalArgumentException("Path must be absolute");

	}

	public IDataContainer getResult() {
		return result;
	}

	@Override
	public IDataContainer simulate(IExecutionContext context, IXaExecutable component, IDataContainer resolveddata) {
		return this.result;
	}

	@Override
	public IDataContainer simulate(IExecutionContext context) {
		return this.result;
	}

	@Override
	public MDataContainer getMDataContainer() {
		return this.mDataContainer;
	}

	@Override
	public Optional<String> getComponentId() {
		return this.id;
	}

	@Override
	public String getComponentName() {
		return this.name;
	}

	@Override
	public Optional<IPath> getDataFilePath() {
		return absoluteFilePath;
	}

	@Override
	public boolean isXMLFile() {
		return true;
	}

	/**
	 * Only absolute paths are accepted, and this replaces any path that was given to the
	 * constructor.
	 */
	@Override
	public void setDataFilePath(IPath path) {
		Preconditions.checkArgument(path.isAbsolute(), "Path must be absolute");
		this.absoluteFilePath = Optional.of(path);

	}

	@Override
	public void setRelativeFilePath(IPath path) {
		Preconditions.checkArgument(!path.isAbsolute(), "Path must be relative");
		this.relativeFilePath = Optional.of(path);

	}
	
	public Optional<IPath> getRelativeFilePath() {
		return relativeFilePath;
	}

	public String getFileContent() {
		return fileContent;

	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
