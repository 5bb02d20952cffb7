package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of the {@link IComponentResponse} interface
 *
 */
public class ComponentResponse implements IComponentResponse {
	private IDataContainer dataContainer;
	private Optional<IDataContainer> postSQLDataContainer = Optional.absent();
	/**
	 * This is package-visible, and the full constructor stores the given list as is.
	 * createWithDataContainer passes an immutable empty list.
	 */
	List<RemoteCompareResult> remoteCompareResults = new ArrayList<RemoteCompareResult>();
	private int programExit;
	/**
	 * No constructor sets this field, so it stays absent unless setAbendMessage is called.
	 */
	private Optional<String> abendMessage = Optional.absent();
	
	public static IComponentResponse createWithDataContainer(final IDataContainer dataContainer, final int programExit) {
		// This builds a response with no post-SQL container and no remote compare results. The
		// abend message stays absent.
		return new ComponentResponse(dataContainer, Optional.<IDataContainer> absent(), Collections.<RemoteCompareResult> emptyList(), programExit);
	}
	
	public ComponentResponse(IDataContainer dataContainer, Optional<IDataContainer> postSQLDataContainer,
			List<RemoteCompareResult> remoteCompareResults, final int programExit) {
		super();
		this.dataContainer = dataContainer;
		this.postSQLDataContainer = postSQLDataContainer;
		this.remoteCompareResults = remoteCompareResults;
		this.programExit = programExit;
	}

	/**
	 * With this constructor, the data container is null and the compare results are an empty
	 * mutable list until setters are called.
	 */
	public ComponentResponse() {
	}

	@Override
	public IDataContainer getDataContainer() {
		return dataContainer;
	}

	@Override
	public Optional<IDataContainer> getPostSQLResponse() {
		return postSQLDataContainer;
	}

	@Override
	public List<RemoteCompareResult> getRemoteCompareResults() {
		// This returns the stored list itself, so callers see the same list the response holds.
		return remoteCompareResults;
	}

	/**
	 * Sets the {@link IDataContainer}
	 * 
	 * @param dataContainer the data container
	 */
	public void setDataContainer(IDataContainer dataContainer) {
		this.dataContainer = dataContainer;
	}
	
	/**
	 * Set the abend message
	 * 
	 * @param abendMessage the abend message
	 */
	public void setAbendMessage(Optional<String> abendMessage) {
		this.abendMessage = abendMessage;
	}

	/**
	 * Set the database operation PostSQL data container
	 * 
	 * @param postSQLDataContainer the database operation PostSQL data container
	 */
	public void setPostSQLDataContainer(Optional<IDataContainer> postSQLDataContainer) {
		this.postSQLDataContainer = postSQLDataContainer;
	}

	@Override
	public int getProgramExit() {
		return programExit;
	}
	
	@Override
	public Optional<String> getAbendMessage() {
		return abendMessage;
	}
	
	/**
	 * Set the program exit code value
	 * 
	 * @param programExit the program exit code value
	 */
	public void setProgramExit(int programExit) {
		this.programExit = programExit;
	}
}
