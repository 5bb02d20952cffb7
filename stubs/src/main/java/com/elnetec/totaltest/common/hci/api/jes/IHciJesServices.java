// Stand-in for the host-connection library (HCI API): JES job submission, status and spool.
package com.elnetec.totaltest.common.hci.api.jes;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.util.List;

public interface IHciJesServices {

	JesJob submitJob(HciConnectionToken token, List<String> jclLines) throws HciServicesException;

	JesJob submitJob(HciConnectionToken token, String datasetName, String memberName) throws HciServicesException;

	boolean waitForJobToFinish(HciConnectionToken token, JesJob job, int timeoutMinutes) throws HciServicesException;

	boolean waitForJobToFinish(HciConnectionToken token, String jobName, String jobId, int timeoutMinutes) throws HciServicesException;

	JesJobStatus getJobStatus(HciConnectionToken token, String jobName, String jobId) throws HciServicesException;

	List<DD> getDDList(HciConnectionToken token, JesJob job) throws HciServicesException;

	List<DD> getDDList(HciConnectionToken token, String jobName, String jobId) throws HciServicesException;

	String getSpoolContent(HciConnectionToken token, String jobName, String jobId) throws HciServicesException;

	String getSpoolContent(HciConnectionToken token, String jobName, String jobId, String ddName, int dsid) throws HciServicesException;
}
