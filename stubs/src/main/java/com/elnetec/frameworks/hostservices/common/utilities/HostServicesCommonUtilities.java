// Stand-in for the host-services framework: common helpers (host name resolution).
package com.elnetec.frameworks.hostservices.common.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostServicesCommonUtilities {

	private static final HostServicesCommonUtilities INSTANCE = new HostServicesCommonUtilities();

	public static HostServicesCommonUtilities getInstance() {
		return INSTANCE;
	}

	/**
	 * Resolves a host name to its IP address; an unresolvable name is returned as given when
	 * returnInputOnFailure is set, else null.
	 */
	public String getIPAddress(String host, boolean returnInputOnFailure) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			return returnInputOnFailure ? host : null;
		}
	}
}
