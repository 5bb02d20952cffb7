/*
 * Turns failures from repository server calls into readable messages. getErrorMessageFromException
 * unwraps wrapper exceptions and picks a text by the root exception type. The response methods
 * read a Retrofit error body, whose content can be read once, and parse it as JSON ErrorInfo where
 * possible.
 */
package com.elnetec.xatester.clientapi;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Helper class for handling errors coming from the repository server
 */
public class ResponseErrorHandler {
	/**
	 * Recursion peels wrappers: an ExecutionException wrapping a RuntimeException wrapping a
	 * ConnectException ends in the ConnectException branch. A RuntimeException without a cause is
	 * reported as itself.
	 */
	public static String getErrorMessageFromException(String message, Throwable e) {
		if (e instanceof ExecutionException) {
			return getErrorMessageFromException(message, e.getCause());
		}
		if (e instanceof RuntimeException && e.getCause() != null) {
			return getErrorMessageFromException(message, e.getCause());
		}
		// Every branch output starts with the caller's message followed by ". ".
		StringBuilder b = new StringBuilder(message).append(". ");
		if (e instanceof UnknownHostException) {
			b.append("License server address: ").append(e.getMessage())
			.append(" is not accessible. Ensure that the server is accessible or change the "
					+ "server address in the preferences.");

		} else if (e instanceof ConnectException) {
			b.append("License server is not accessible. ").append(e.getMessage())
			.append(". Please ensure that the server is accessible or change the server address "
					+ "in the preferences.");
		} else if (e instanceof SocketTimeoutException) {
			b.append("License server took too long time to respond.  A (socket) timeout occurred. "
					+ "Ensure that the server is accessible or change the server address in the preferences. "
					+ "Perhaps increase the connect and read seconds in the preferences");
		} else if (e instanceof URISyntaxException) {
			b.append("License server address is not a valid URL. ").append(e.getMessage());
		} else if (Strings.isNullOrEmpty(e.getMessage())) {
			b.append("Unknown error occurred. ");
		} else {
			b.append(e.getMessage());
		}
		return b.toString();
	}

	public static Optional<ErrorInfo> getErrorInfoFromResponse(Response<?> response) {
		// Throws IllegalArgumentException for a successful response.
		Preconditions.checkArgument(!response.isSuccessful(), "ErrorInfo can only be retrieved for non-successful responses");
		try {
			String errorContent = response.errorBody().string();
			ErrorInfo error = new Gson().fromJson(errorContent, ErrorInfo.class);
			// Gson returns null for empty content, which becomes absent; unparsable JSON or a read
			// failure also gives absent.
			return Optional.fromNullable(error);
		} catch (JsonSyntaxException | IOException e) {
			return Optional.absent();
		}
	}

	/**
	 * Picks the detail text in order: the ErrorInfo message, else the raw body, else the HTTP
	 * status message if reading fails. Empty or null falls back to code plus status message; for
	 * example, JSON with no message field gives "Response code: 500. Message: ...".
	 */
	public static String getErrorMessageFromResponse(String message, Response<?> response) {
		if (!response.isSuccessful()) {
			String result = null;
			try {
				String errorContent = response.errorBody().string();
				try {
					ErrorInfo error = new Gson().fromJson(errorContent, ErrorInfo.class);
					if (error != null) {
						result = error.getMessage();
					} else {
						result = errorContent;
					}
				} catch (JsonSyntaxException e) {
					// the body has already been consumed, so use the content read above
					result = errorContent;
				}
			} catch (IOException e) {
				result = response.message();
			}
			if (Strings.isNullOrEmpty(result)) {
				result = "Response code: " + response.code() + ". Message: " + response.message();
			}
			// StringUtils.join on an array with no separator just concatenates, so the caller's
			// message should end with its own spacing.
			switch (response.code()) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case HttpURLConnection.HTTP_FORBIDDEN:
				return StringUtils.join(new String[] { message, result });
			// A 404 discards the server's detail and reports a wrong server address instead.
			case HttpURLConnection.HTTP_NOT_FOUND:
				return StringUtils.join(new String[] { message,
						"The server address is not correct. The server responded that the address does not exist (404). "
								+ "Ensure that the server address is correct and points at the correct server and optionally port." });
			case HttpURLConnection.HTTP_BAD_REQUEST:
				return StringUtils.join(new String[] { message, result });
			}
			// Any other code, such as 500 or 503, is reported with the code and the detail text.
			return StringUtils.join(new String[] { message,
					"Unable to access the server. Response code:" + response.code() + " message:" + result });
		}
		// A successful response yields an empty string, not null.
		return "";
	}
}
