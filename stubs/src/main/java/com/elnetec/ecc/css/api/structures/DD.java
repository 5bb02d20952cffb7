// Stand-in for the host-connection library's JES structures: one spool data set (DD) of a job.
package com.elnetec.ecc.css.api.structures;

public class DD {

	private final String name;
	private final String stepName;
	private final String procStep;
	private final int dsid;

	public DD(String name, String stepName, String procStep, int dsid) {
		this.name = name;
		this.stepName = stepName;
		this.procStep = procStep;
		this.dsid = dsid;
	}

	public String getName() {
		return name;
	}

	public String getStepName() {
		return stepName;
	}

	public String getProcStep() {
		return procStep;
	}

	public int getDSID() {
		return dsid;
	}
}
