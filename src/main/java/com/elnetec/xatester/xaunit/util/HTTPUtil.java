package com.elnetec.xatester.xaunit.util;

import java.security.GeneralSecurityException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HTTPUtil {

	/**
	 * An HTTP client for the url; an https url gets the SSL context of SSLHelper (the saved key
	 * store, else the system default).
	 */
	public static CloseableHttpClient createClient(String url) throws GeneralSecurityException {
		// Only the prefix is checked, ignoring case; any other url, plain http included, gets a
		// default client.
		if (!url.toLowerCase().startsWith("https")) {
			return HttpClients.createDefault();
		}
		try {
			return HttpClients.custom().setSSLContext(SSLHelper.getSSLContextForCertificate()).build();
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are wrapped so callers only have to handle GeneralSecurityException.
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
