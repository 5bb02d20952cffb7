// Stand-in for the host-connection library (HCI API): state and completion codes of a JES job.
package com.elnetec.totaltest.common.hci.api.jes;

public class JesJobStatus {

	public enum Status {
		SUBMITTED, ON_INPUT_QUEUE, EXECUTING, OUTPUT_QUEUE, HELD, CANCEL, COMPLETED, ABEND, JCLERROR, SUBMITERROR, UNKNOWN
	}

	private final Status status;
	private final String jobStatusMessage;
	private final String jobReturnCode;
	private final String jobAbendCode;
	private final String jobAbendReasonCode;

	public JesJobStatus(Status status, String jobStatusMessage, String jobReturnCode, String jobAbendCode, String jobAbendReasonCode) {
		this.status = status;
		this.jobStatusMessage = jobStatusMessage;
		this.jobReturnCode = jobReturnCode;
		this.jobAbendCode = jobAbendCode;
		this.jobAbendReasonCode = jobAbendReasonCode;
	}

	public Status getStatus() {
		return status;
	}

	public String getJobStatusMessage() {
		return jobStatusMessage;
	}

	public String getJobReturnCode() {
		return jobReturnCode;
	}

	public String getJobAbendCode() {
		return jobAbendCode;
	}

	public String getJobAbendReasonCode() {
		return jobAbendReasonCode;
	}
}
