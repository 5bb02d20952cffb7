// Stand-in for the host-connection library (HCI API): connects to the host and sends it XATZREQ requests.
package com.elnetec.totaltest.common.hci.api.host;

import com.elnetec.totaltest.common.hci.api.HciServicesException;

public interface IHciHostServices {

	HciConnectionToken connect(String host, int port) throws HciServicesException;

	HciConnectionToken connect(String userId, String host, int port, String certificate, String codepage) throws HciServicesException;

	HciConnectionToken connect(String host, int port, String userId, String password, String codepage) throws HciServicesException;

	HciConnectionToken connect(String host, int port, String userId, String password, String codepage, HciConnectionProtocol protocol)
			throws HciServicesException;

	void disconnect(HciConnectionToken token) throws HciServicesException;

	String execute(HciConnectionToken token, String request) throws HciServicesException;
}
