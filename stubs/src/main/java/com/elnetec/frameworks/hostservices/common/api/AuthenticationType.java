// Stand-in for the host-services framework: how a user signs in to the host.
package com.elnetec.frameworks.hostservices.common.api;

public enum AuthenticationType {
	USERID_PASSWORD, PASSTICKET, SMARTCARD
}
