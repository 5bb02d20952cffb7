package com.elnetec.xatester.xaunit.simulation;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.google.common.base.Optional;

import org.eclipse.core.runtime.IPath;

/**
 * A simulation is responsible for creating a given data container on demand.
 * Sometimes the simulation is associated with a component, i.e. the
 * simulation can be used to simulate the behavior of that component.
 */
public interface ISimulation {

	/**
	 * Create container with host and xml data to be used as result data for the
	 * component.
	 * 
	 * @return Data container with host and xml data
	 */
	IDataContainer simulate(IExecutionContext context, IXaExecutable component, IDataContainer resolvedData);
	/**
	 * Simulates without a component or resolved data; SimulationHelper builds host XML through
	 * this overload only.
	 */
	IDataContainer simulate(IExecutionContext context);

	/**
	 * Return the data container meta data which was used to create the
	 * simulation meta data.
	 */
	MDataContainer getMDataContainer();

	Optional<String> getComponentId();
	String getComponentName();
	Optional<IPath> getRelativeFilePath();
	
	/**
	 * @return Absolute path to the data file, if any. For data that is not read
	 *         from a file the absent optional is returned.
	 */
	Optional<IPath> getDataFilePath();
	/**
	 * Implementations shown here reject a relative path with IllegalArgumentException;
	 * setRelativeFilePath likewise rejects an absolute one.
	 */
	void setDataFilePath(IPath path);
	void setRelativeFilePath(IPath path);
	void setFileContent(String fileContent);
	String getFileContent();
	boolean isXMLFile();

}
