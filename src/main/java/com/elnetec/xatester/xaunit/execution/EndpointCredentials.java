/*
 * Holds a user id and password fixed at construction, together with an endpoint URI that
 * setEndpointUri can replace later.
 */
package com.elnetec.xatester.xaunit.execution;

public class EndpointCredentials {
	private final String userId;
	private String endpointUri;
	private final String password;

	public EndpointCredentials(String userId, String password,
			String endpointUri) {
		this.userId = userId;
		this.endpointUri = endpointUri;
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public String getEndpointUri() {
		return endpointUri;
	}

	public void setEndpointUri(String endpointUri) {
		this.endpointUri = endpointUri;
	}

	public String getPassword() {
		return password;
	}

}
