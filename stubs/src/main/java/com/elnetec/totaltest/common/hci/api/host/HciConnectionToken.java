// Stand-in for the host-connection library (HCI API): handle of an open host connection.
package com.elnetec.totaltest.common.hci.api.host;

public class HciConnectionToken {

	private final String connectionKey;
	private final String userId;
	private final String codepage;

	public HciConnectionToken(String connectionKey, String userId, String codepage) {
		this.connectionKey = connectionKey;
		this.userId = userId;
		this.codepage = codepage;
	}

	public String getConnectionKey() {
		return connectionKey;
	}

	public String getUserId() {
		return userId;
	}

	public String getCodepage() {
		return codepage;
	}
}
