/*
 * Checks how ResponseErrorHandler turns a Retrofit error response, or a thrown exception, into one
 * message that starts with the caller's prefix. The error helper builds a failed Response with a
 * JSON media type and the given body text.
 */
package com.elnetec.xatester.clientapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.jupiter.api.Test;
import retrofit2.Response;

/** The messages a run ends with when the repository server answers with an error or cannot be reached. */
class ResponseErrorHandlerTest {

	private static Response<?> error(int code, String body) {
		return Response.error(code, ResponseBody.create(MediaType.get("application/json"), body));
	}

	@Test
	void failedResponsesGiveTheServerMessageOrAdviceByCode() {
		// The message field of a JSON body is appended directly after the prefix; a 400 with a
		// plain-text body appends the raw text.
		assertEquals("Login failed. bad password", ResponseErrorHandler.getErrorMessageFromResponse("Login failed. ",
				error(401, "{\"message\":\"bad password\"}")));
		assertEquals("X. no such id", ResponseErrorHandler.getErrorMessageFromResponse("X. ", error(400, "no such id")));
		// A 404 gives address advice instead of the server's own message.
		assertTrue(ResponseErrorHandler.getErrorMessageFromResponse("X. ", error(404, "{\"message\":\"gone\"}"))
				.startsWith("X. The server address is not correct."));
		// An empty 500 body gives text built from the code and Retrofit's default message for an
		// error response.
		assertEquals("X. Unable to access the server. Response code:500 message:Response code: 500. Message: Response.error()",
				ResponseErrorHandler.getErrorMessageFromResponse("X. ", error(500, "")));
		// A successful response yields an empty string, not the prefix.
		assertEquals("", ResponseErrorHandler.getErrorMessageFromResponse("X. ", Response.success("ok")));

		assertEquals("gone", ResponseErrorHandler.getErrorInfoFromResponse(error(403, "{\"message\":\"gone\"}")).get().getMessage());
		// A body that is not JSON yields no error info, not an exception.
		assertFalse(ResponseErrorHandler.getErrorInfoFromResponse(error(403, "not json")).isPresent());
	}

	@Test
	void exceptionsAreUnwrappedToTheirCause() {
		// The cause chain is followed through ExecutionException and RuntimeException to the
		// UnknownHostException, whose message is the host name. In this method the prefix is
		// followed by ". ", unlike the response variant, which uses the prefix as given.
		assertEquals("Login failed. License server address: nohost is not accessible. Ensure that the server is accessible or "
				+ "change the server address in the preferences.", ResponseErrorHandler.getErrorMessageFromException("Login failed",
						new ExecutionException(new RuntimeException(new UnknownHostException("nohost")))));
		assertTrue(ResponseErrorHandler.getErrorMessageFromException("M", new ConnectException("refused"))
				.startsWith("M. License server is not accessible. refused."));
		// An exception without a message gives the unknown-error text; otherwise its own message
		// follows the prefix.
		assertEquals("M. Unknown error occurred. ", ResponseErrorHandler.getErrorMessageFromException("M", new IllegalStateException()));
		assertEquals("M. boom", ResponseErrorHandler.getErrorMessageFromException("M", new RuntimeException("boom")));
	}
}
