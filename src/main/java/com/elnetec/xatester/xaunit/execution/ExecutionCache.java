/*
 * Mutable state for one execution: data containers keyed by id, verification results grouped per
 * executable component, a list of warnings, and a stop flag with an optional cause. The getters
 * hand out the live internal collections, so changes made through them reach the cache.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutionCache implements IExecutionCache {

	
	/**
	 * Keys are never null or empty, because putDataItem skips such ids.
	 */
	private final Map<String, IDataContainer> map = new HashMap<String, IDataContainer>();
	private final Map<IXaExecutable, List<IVerificationResult>> verificationMap = new HashMap<IXaExecutable, List<IVerificationResult>>();
	private final Map<String, Object> variableMap = new HashMap<String, Object>();

	private boolean stopExecution = false;
	private Optional<Exception> exception = Optional.absent();
	private final List<String> warnings = new ArrayList<String>();
	
	@Override
	public Optional<IDataContainer> getDataCache(String id) {
		// Absent when no container is stored under the id.
		return Optional.fromNullable(map.get(id));
	}
	

	@Override
	public boolean isStopExecutionNow() {
		return stopExecution;
	}
	
	@Override
	public Set<String> getDataNames() {
		return map.keySet();
	}

	@Override
	public void setStopExecutionNow( Optional<Exception> exception) {
		// Once set, the flag stays true for the life of the cache; the exception passed in
		// replaces any earlier one, even when it is absent.
		stopExecution = true;
		this.exception = exception;
	}
	
	@Override
	public Optional<Exception> getException() {
		return exception;
	}

	@Override
	public void putDataItem(String id, IDataContainer container) { 
		if (!Strings.isNullOrEmpty(id)) {
			this.map.put(id, container);
		}
	}
	
	@Override
	public void removeDataItem(String id) {
		if (!Strings.isNullOrEmpty(id)) {
			this.map.remove(id);
		}
	}
	
	@Override
	public void addVerificationResult(IXaExecutable verificationComponent, IVerificationResult result) {
		// Results for the same component collect in call order, in a list created on the first
		// result; lookup uses the component's equals and hashCode.
		List<IVerificationResult> list = verificationMap.get(verificationComponent);
		if (list == null) {
			list = new ArrayList<IVerificationResult>();
			verificationMap.put(verificationComponent, list);
		}
		list.add(result);
	}


	@Override
	public Map<IXaExecutable, List<IVerificationResult>> getVerificationResults() {
		return verificationMap;
	}
	
	@Override
	public List<String> getWarnings() {
		return warnings;
	}
	
	@Override
	public void addWarning(String warning) {
		warnings.add(warning);
	}
	
	@Override
	public void addWarnings(List<String> warnings) {
		// Appends in the given order and keeps duplicates.
		this.warnings.addAll(warnings);
	}


	
}
