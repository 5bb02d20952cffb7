package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Defines the data elements resulting from the execution of a Component.
 *
 */
public interface IComponentResponse {
	/**
	 * The data container that results from the component's execution.
	 */
	IDataContainer getDataContainer();
	Optional<IDataContainer> getPostSQLResponse();
	List<RemoteCompareResult> getRemoteCompareResults();
	/**
	 * The exit value of the executed program.
	 */
	int getProgramExit();
	Optional<String> getAbendMessage();
}
