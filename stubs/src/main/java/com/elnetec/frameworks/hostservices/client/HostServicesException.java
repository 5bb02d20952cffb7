// Stand-in for the host-services framework: failure of a host-services call.
package com.elnetec.frameworks.hostservices.client;

public class HostServicesException extends Exception {

	private static final long serialVersionUID = 1L;

	public HostServicesException(String message, Throwable cause) {
		super(message, cause);
	}
}
