/*
 * Mutable holder for a host job's identity, status, return code, raw output, file contents and
 * spool steps. It also has a CANCELED result and state. getState derives a StateType from status,
 * raw and resultType. setResultTypeFromReturnCode parses a return-code string into resultType and
 * returnCode.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JobInfo {
	
	public static enum ResultType {
		RC, ABEND, JCLERROR, UNKNOWN, CANCELED;
	}

	public static enum StateType {
		NONE, JOBNOTFOUND, ACTIVE, COMPLETED, JCLERROR, UNKNOWN, INPUT, CANCELED
	}

	public static class Step {

		public String getId() { return id; }
		public String getStepName() { return stepName; }
		public String getProcStep() { return procStep; }
		public String getClassName() { return className; }
		public String getDdName() { return ddName; }
		public String getByteCount() { return byteCount; }

		public String getDatesetName() { return datesetName; }
		public void setDatesetName(String datesetName) { this.datesetName = datesetName; }

		public void setId(String id) { this.id = id; }
		public void setStepName(String stepName) { this.stepName = stepName; }
		public void setProcStep(String procStep) { this.procStep = procStep; }
		public void setClassName(String className) { this.className = className; }
		public void setDdName(String ddName) { this.ddName = ddName; }
		public void setByteCount(String byteCount) { this.byteCount = byteCount; }

		public int getLineCount() { return lineCount; }
		public void setLineCount(int lineCount) { this.lineCount = lineCount; }

		public int getRecordLength() { return recordLength; }
		public void setRecordLength(int recordLength) { this.recordLength = recordLength; }

		public String id;
		public String stepName;
		public String procStep;
		public String className;
		public String ddName;
		public String datesetName;
		public String byteCount;
		public int    lineCount;
		public int    recordLength;
	}

	public boolean exists;
	public String jobName;
	public String jobId;
	public String owner;
	/**
	 * status starts as an empty string, not null; with raw also unset, getState returns NONE.
	 */
	public String status = "";
	public String jobClass;
	public String returnCode;
	public ResultType resultType = ResultType.UNKNOWN;
	public String raw;
	public String filesContent;
	public int spoolFilesCount;
	public final List<Step> steps = new ArrayList<Step>();

	/**
	 * The checks run in priority order: empty status and raw, then the JCLERROR or CANCELED result
	 * types, then status matched ignoring case. So status "OUTPUT" with resultType JCLERROR gives
	 * JCLERROR, status "active" gives ACTIVE, and status "" with non-empty raw and resultType RC
	 * gives UNKNOWN.
	 */
	public StateType getState() {
		if (Strings.isNullOrEmpty(status) && Strings.isNullOrEmpty(raw)) {
			return StateType.NONE;
		} else if (resultType == ResultType.JCLERROR) {
			return StateType.JCLERROR;
		} else if (resultType == ResultType.CANCELED) {
			return StateType.CANCELED;
		} else if (Strings.nullToEmpty(status).equalsIgnoreCase("ACTIVE")) {
			return StateType.ACTIVE;
		} else if (Strings.nullToEmpty(status).equalsIgnoreCase("OUTPUT")) {
			return StateType.COMPLETED;
		} else if (Strings.nullToEmpty(status).equalsIgnoreCase("INPUT")) {
			return StateType.INPUT;
		} else if (Strings.nullToEmpty(status).equalsIgnoreCase("JOBNOTFOUND")) {
			return StateType.JOBNOTFOUND;
		} else {
			return StateType.UNKNOWN;
		}
	}

	public String getJobId() { return jobId; }
	public String getRaw() { return raw; }
	/**
	 * Returns the live list itself, so changes the caller makes show up in this object.
	 */
	public List<Step> getSteps() { return steps; }
	public String getFilesContent() { return filesContent; }

	public String getJobName() { return jobName; }
	public String getOwner() { return owner; }
	public String getStatus() { return status; }
	public String getJobClass() { return jobClass; }
	public String getReturnCode() { return returnCode; }
	public ResultType getResultType() { return resultType; }

	public boolean isExists() { return exists; }
	public int getSpoolFilesCount() { return spoolFilesCount; }

	public void setExists(boolean exists) { this.exists = exists; }

	public void setJobName(String jobName) { this.jobName = jobName; }
	public void setJobId(String jobId) { this.jobId = jobId; }
	public void setOwner(String owner) { this.owner = owner; }
	public void setStatus(String status) { this.status = status; }
	public void setJobClass(String jobClass) { this.jobClass = jobClass; }
	public void setReturnCode(String returnCode) { this.returnCode = returnCode; }
	public void setResultType(ResultType resultType) { this.resultType = resultType; }
	
	/**
	 * Only the first matching pattern applies, and returnCode is set to the trimmed text after the
	 * first "=". For example, "ABEND=S0C4" gives ABEND and "S0C4", "STEP RC= 12" gives RC and
	 * "12", and "CC=0008" also gives RC, with "0008". Null becomes "", which matches nothing, so
	 * both fields stay as they were.
	 */
	public void setResultTypeFromReturnCode(String returncode) {
		final String result = Strings.nullToEmpty(returncode);
		// This is the only check that ignores case; "ABEND=", "RC=", "CC=" and "CANCELED" must be
		// uppercase to match.
		if (result.toUpperCase().contains("JCL ERROR")) {
			this.resultType = JobInfo.ResultType.JCLERROR;
		} else if (result.contains("ABEND=")) {
			this.resultType = JobInfo.ResultType.ABEND;
			if (result.contains("=")) {
				this.returnCode = StringUtils.substringAfter(result, "=").trim();
			}
		} else if (result.contains("RC=")) {
			this.resultType = JobInfo.ResultType.RC;
			if (result.contains("=")) {
				this.returnCode = StringUtils.substringAfter(result, "=").trim();
			}
		} else if (result.contains("CC=")) {
			this.resultType = JobInfo.ResultType.RC;
			if (result.contains("=")) {
				this.returnCode = StringUtils.substringAfter(result, "=").trim();
			}			
		} else if (result.contains("CANCELED")) {
			// Sets only the result type; returnCode is left unchanged.
			this.resultType = JobInfo.ResultType.CANCELED;
		}
	}

	public void setRaw(String raw) { this.raw = raw; }
	public void setFilesContent(String filesContent) { this.filesContent = filesContent; }
	public void setSpoolFilesCount(int spoolFilesCount) { this.spoolFilesCount = spoolFilesCount; }

	@Override
	public String toString() {
		// Returns raw directly, so the result is null until setRaw is called.
		return getRaw();
	}
}
