/*
 * Sends one HTTP request built from a method type, query parameters, headers, an optional body and
 * optional Basic credentials, and returns the status, reason, headers and body in a RestResponse.
 * Every step is logged through the ILogger under the given tag. Each invoke call makes its own
 * client and closes the response and then the client in nested finally blocks, so only the
 * endpoint, logger and tag carry over between calls.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.RestServiceComponent;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Does the actual invocation of the REST service
 *
 */
public class RestServiceInvoker {
	/**
	 * Base URL. Query parameters are added to a copy in each call and never stored here.
	 */
	private final String endpointUrl;

	private final ILogger logger;
	private final String tag;

	public RestServiceInvoker(String endpointUrl, ILogger logger, String tag) {
		this.endpointUrl = endpointUrl;
		this.logger = logger;
		this.tag = tag;
	}

	/**
	 * Non-2xx statuses are not turned into exceptions. The caller reads statusCode from the
	 * returned RestResponse.
	 */
	public RestResponse invoke(RestServiceComponent.HTTPType httpType, String requestBody,
			Map<String, String> parameters, Map<String, String> httpHeaders,
			SOAPServiceInvoker.AuthenticationType authenticationType, String userId, String password)
			throws GeneralSecurityException, ClientProtocolException, IOException, AuthenticationException, URISyntaxException {
		// Checked before any client or URI is built, so a Basic request without a password fails
		// without touching the network.
		if (authenticationType == SOAPServiceInvoker.AuthenticationType.BASIC
				&& Strings.isNullOrEmpty(password)) {
			throw new IllegalArgumentException(
					"Password not available for userid:" + userId
							+ ". This is required when using HTTP Basic authentication");
		}

		// A GET body only triggers a warning. It is never sent, because only POST attaches an
		// entity.
		if (httpType == RestServiceComponent.HTTPType.GET
				&& !Strings.isNullOrEmpty(requestBody)) {
			logger.log(tag, ILogger.Severity.WARNING, "Request body cannot be used for HTTP GET");
		}

		// A malformed endpoint throws URISyntaxException here, before the client exists.
		URIBuilder uriBuilder = new URIBuilder(endpointUrl);
				
		// The client and the response are closed before this method returns.
		CloseableHttpClient httpclient =  HTTPUtil.createClient(endpointUrl);
		try {
		
		//set parameters
		if (!parameters.isEmpty()) {
			for (Map.Entry<String, String> parameter: parameters.entrySet()) {
				logger.log(tag, ILogger.Severity.LOG, "Setting parameter: ", parameter.getKey(), " : ", parameter.getValue());
				// setParameter replaces any parameter of the same name, including one already in
				// the endpoint's query string.
				uriBuilder.setParameter(parameter.getKey(), parameter.getValue());
			}
		
		}
		
		HttpUriRequest request = createHttpRequest(
				httpType, uriBuilder.build());
		
		// set request body for POST method
		if (httpType == RestServiceComponent.HTTPType.POST
				&& !Strings.isNullOrEmpty(requestBody)) {
			ContentType contentType = ContentType.APPLICATION_JSON;
			// A body that starts with "<" is sent as XML, and anything else as JSON. A body with
			// leading whitespace before "<" is therefore sent as JSON.
			if (requestBody.startsWith("<")) {
				contentType = ContentType.APPLICATION_XML;				
			}
			logger.log(tag, ILogger.Severity.LOG, "Setting ContentType to ", contentType);
			StringEntity entity = new StringEntity(requestBody, contentType);
			((HttpPost) request).setEntity(entity);
			// The full body is logged only when the logger accepts VERBOSE, although the entry
			// itself is logged at LOG.
			if (logger.isLogging(ILogger.Severity.VERBOSE)) {
				logger.log(tag, ILogger.Severity.LOG, "Request message:\n", requestBody);
			}
		}
		
		//set http headers
		for (Map.Entry<String, String> header: httpHeaders.entrySet()) {
			logger.log(tag, ILogger.Severity.LOG, "Setting HTTP header : ", header.getKey(), " : ", header.getValue());
			request.addHeader(header.getKey(), header.getValue());
		}
		
		if (authenticationType == SOAPServiceInvoker.AuthenticationType.BASIC) {
			logger.log(tag, ILogger.Severity.LOG, "Setting Authorization: Basic header");
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					userId, password);
			// BasicScheme builds the Authorization header directly from the credentials, so it is
			// sent on the first request without waiting for a challenge.
			request.addHeader(new BasicScheme().authenticate(creds, request, null));		
		}
		
		// make the request
		logger.log(tag, ILogger.Severity.LOG, String.format("Executing HTTP %s request for uri: %s", httpType.name(), endpointUrl));			
		CloseableHttpResponse response = httpclient.execute(request);
		try {
		
		// get the response

		int status = response.getStatusLine().getStatusCode();
		// An absent reason phrase becomes an empty string, so reasonPhrase is never null.
		String reason = Strings.nullToEmpty(response.getStatusLine().getReasonPhrase());
		logger.log(tag, ILogger.Severity.LOG, String.format("Http response status code: %s, reason: %s", status, reason));
		RestResponse resp = new RestResponse();
		resp.statusCode = status;
		resp.reasonPhrase = reason;
		for (Header header: response.getAllHeaders()) {
			// Keyed by header name, so when a header repeats, only its last value is kept.
			resp.headers.put(header.getName(), header.getValue());
			logger.log(tag, ILogger.Severity.VERBOSE, "Response header: ", header.getName(), " value: ", header.getValue());
		}
		HttpEntity entity = response.getEntity();
		// With no entity, resp.response stays null.
		if (entity != null) {
			String responseBody = EntityUtils.toString(entity); // get as string

	        resp.response = responseBody;
	        logger.log(tag, ILogger.Severity.VERBOSE, "Response:\n", responseBody);
		}
		// The result is complete before the finally blocks close the response and then the client,
		// so closing cannot affect it.
		return resp;
		} finally {
			response.close();
		}
		} finally {
			httpclient.close();
		}

	}
	
	/**
	 * Create an HttpEntity to support the requested http type
	 * 
	 * @param type
	 * @param url
	 * @return HttpUriRequest
	 */
	public HttpUriRequest createHttpRequest(RestServiceComponent.HTTPType type, URI url) {
		// Only POST, GET, PUT and DELETE are supported. Any other type throws
		// UnsupportedOperationException.
		switch (type) {
		case POST:
			return new HttpPost(url);
		case GET:
			return new HttpGet(url);
		case PUT:
			return new HttpPut(url);
		case DELETE:
			return new HttpDelete(url);
		default:
			throw new UnsupportedOperationException(
					"Http type not implemented yet");
		}
	}
	
	/**
	 * Mutable holder filled field by field by invoke.
	 */
	public static class RestResponse {
		public Map<String, String> headers = new HashMap<>();
		public String response;
		public int statusCode;
		public String reasonPhrase;
	}

}
