// Stand-in for the host-connection library (HCI API): dataset services.
package com.elnetec.totaltest.common.hci.api.resource;

import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

public interface IHciResourceServicesDatasets {

	boolean datasetExists(HciConnectionToken token, String datasetName) throws HciServicesException;

	void deleteDataset(HciConnectionToken token, String datasetName) throws HciServicesException;

	HciServicesContent getDatasetContentAsText(HciConnectionToken token, String datasetName) throws HciServicesException;

	HciServicesContent getDatasetContentAsBinary(HciConnectionToken token, String datasetName) throws HciServicesException;

	void createDataset(HciConnectionToken token, HciServicesAllocate allocate, String content) throws HciServicesException;
}
