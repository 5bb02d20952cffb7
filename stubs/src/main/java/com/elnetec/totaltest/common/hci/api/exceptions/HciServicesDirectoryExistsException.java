// Stand-in for the host-connection library (HCI API): a USS directory to create exists already.
package com.elnetec.totaltest.common.hci.api.exceptions;

import com.elnetec.totaltest.common.hci.api.HciServicesException;

public class HciServicesDirectoryExistsException extends HciServicesException {

	private static final long serialVersionUID = 1L;

	public HciServicesDirectoryExistsException(String path) {
		super("Directory exists: " + path);
	}
}
