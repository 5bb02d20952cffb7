package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * This interface should contains data/context/service access groups. The usage
 * of the context is between the UI layers and the execution framework. - data
 * should provide data that can be used to execute the test case - context
 * should provide specific objects that has already constructed that has to be
 * accessed during execution - service should provide methods that are called by
 * the execution framework
 * 
 *
 */
public interface IExecutionContext extends IContext {

	/**
	 * The cache holds runtime data for this execution, including warnings and verification results
	 * that ExecutionResult copies.
	 */
	IExecutionCache getExecutionCache();
	
	IXaUnit getXaUnit();

	/**
	 * Absent when the unit was not loaded from a path.
	 */
	Optional<IPath> getXaUnitPath();

	/**
	 * returns the metadata that are stored in the referenceable object
	 * 
	 * @param referenceId
	 * @return
	 */
	Optional<MComponentData> getMetaData(String referenceId);

	/**
	 * Returns the resource in form of Element
	 * 
	 * @param path
	 *            of the resources.
	 * @return
	 * @throws IOException
	 * @throws JDOMException
	 */
	public Element getExternalResourceContent(IPath path) throws JDOMException, IOException;

	/**
	 * Returns the resource as string.
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public String getExternalResourceContentAsString(IPath path) throws IOException;

	/**
	 * Returns all resources of this context
	 * 
	 * @return
	 */
	public Set<IPath> getExternalResources();

	/**
	 * Return database for dataset verification. If not necessary, absent will be
	 * returned
	 * 
	 * @return
	 */
	public Optional<String> getDatabase();

	/**
	 * Start the execution using given context.
	 * 
	 * @param monitor
	 *            progress monitor. Can be null
	 * @return
	 */
	public IExecutionResult execute(IProgressMonitor monitor);
}
