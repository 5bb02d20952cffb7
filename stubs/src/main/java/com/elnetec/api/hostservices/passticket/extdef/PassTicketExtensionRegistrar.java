// Stand-in for the PassTicket sign-in service: plain provider signing in the local user
// (system property user.name) as the PassTicket user.
package com.elnetec.api.hostservices.passticket.extdef;

import com.elnetec.api.hostservices.passticket.IPassTicketUserProvider;

public class PassTicketExtensionRegistrar {

	public static IPassTicketUserProvider getPassTicketUserProvider() {
		return () -> System.getProperty("user.name").toUpperCase();
	}
}
