// Stand-in for the host-connection library (HCI API): failure of a host service call.
package com.elnetec.totaltest.common.hci.api;

public class HciServicesException extends Exception {

	private static final long serialVersionUID = 1L;

	public HciServicesException(String message) {
		super(message);
	}

	public HciServicesException(String message, Throwable cause) {
		super(message, cause);
	}
}
