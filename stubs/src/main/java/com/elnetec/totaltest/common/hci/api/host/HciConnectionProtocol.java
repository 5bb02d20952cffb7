// Stand-in for the host-connection library (HCI API): transport protocol of a connection.
package com.elnetec.totaltest.common.hci.api.host;

public enum HciConnectionProtocol {
	NONE, AUTO
}
