/*
 * Plain bean that is mostly filled through setters before upload; only the id, the scenario id and
 * the suite id can be read back.
 */
package com.elnetec.xatester.clientapi;

/**
 * POJO used to upload an execution result (of a test scenario or a suite) to the XaTester
 * Repository Server. The server answers with the ids it assigned.
 */
public class ExecutionResultUpload {

	public enum ResultType { TEST, SUITE }

	/**
	 * No setter, so code using this class can read the id but not set it.
	 */
	private String id;
	private ResultType type;
	private String environmentId;
	private String externalReference;
	private String name;
	private String description;
	private String report;
	private String log;
	/**
	 * Of these three ids only contextId and suiteId have getters; suiteResultId can be set but not
	 * read back here.
	 */
	private String contextId;
	private String suiteId;
	private String suiteResultId;
	/**
	 * A plain boolean, so it reads false until setLastResult(true) is called.
	 */
	private boolean lastResult;

	public String getId() {
		return id;
	}

	public void setType(ResultType type) {
		this.type = type;
	}

	public void setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
	}

	public void setExternalReference(String externalReference) {
		this.externalReference = externalReference;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getSuiteId() {
		return suiteId;
	}

	public void setSuiteId(String suiteId) {
		this.suiteId = suiteId;
	}

	public void setSuiteResultId(String suiteResultId) {
		this.suiteResultId = suiteResultId;
	}

	public void setLastResult(boolean lastResult) {
		this.lastResult = lastResult;
	}
}
