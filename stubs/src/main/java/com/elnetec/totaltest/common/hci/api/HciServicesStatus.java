// Stand-in for the host-connection library (HCI API): status answered by a host service.
package com.elnetec.totaltest.common.hci.api;

public class HciServicesStatus {

	private final String message;

	public HciServicesStatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
