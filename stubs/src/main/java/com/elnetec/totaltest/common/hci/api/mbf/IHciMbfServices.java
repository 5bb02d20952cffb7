// Stand-in for the host-connection library (HCI API): Mainframe Batch Facility (code coverage) requests.
package com.elnetec.totaltest.common.hci.api.mbf;

import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.HciServicesStatus;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.util.Properties;

public interface IHciMbfServices {

	HciServicesStatus createMBFRequest(HciConnectionToken token, Properties attributes) throws HciServicesException;
}
