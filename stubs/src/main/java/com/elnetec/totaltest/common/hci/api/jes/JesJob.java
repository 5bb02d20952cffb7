// Stand-in for the host-connection library (HCI API): a job known to JES.
package com.elnetec.totaltest.common.hci.api.jes;

public class JesJob {

	private final String jobName;
	private final String jobId;
	private JesJobStatus jobStatus;

	public JesJob(String jobName, String jobId) {
		this.jobName = jobName;
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobId() {
		return jobId;
	}

	public JesJobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JesJobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
}
