// Stand-in for the PassTicket sign-in service: supplies the user a PassTicket is made for.
package com.elnetec.api.hostservices.passticket;

public interface IPassTicketUserProvider {

	String getUser();
}
