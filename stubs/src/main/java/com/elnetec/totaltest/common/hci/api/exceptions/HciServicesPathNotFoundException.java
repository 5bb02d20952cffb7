// Stand-in for the host-connection library (HCI API): a USS path or dataset does not exist.
package com.elnetec.totaltest.common.hci.api.exceptions;

import com.elnetec.totaltest.common.hci.api.HciServicesException;

public class HciServicesPathNotFoundException extends HciServicesException {

	private static final long serialVersionUID = 1L;

	public HciServicesPathNotFoundException(String path) {
		super("Path not found: " + path);
	}
}
