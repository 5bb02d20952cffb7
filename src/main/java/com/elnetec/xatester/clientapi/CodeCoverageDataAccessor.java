/*
 * Fetches code coverage results for one execution by one of two routes: over HTTP from the
 * collector URL of the context's environment, or by pulling coverage files and merging them into
 * CodeCoverageData lists. Both methods are static and keep no state between calls.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.cc.CodeCoverageFileExtractor;
import com.elnetec.xatester.xaunit.cc.CodeCoverageMerger;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.SSLHelper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import retrofit2.Response;

public class CodeCoverageDataAccessor {

	/**
	 * Builds a Retrofit client for the license server API rooted at url; the two numbers are
	 * passed to SSLHelper unchanged.
	 */
	private static ILicenseServerService createService(String url,
			boolean allowInvalidCertificates) {

		//@formatter:off
		return SSLHelper.createRetrofitBuilder(url, 10 , 300 , allowInvalidCertificates)
				.build()
				.create(ILicenseServerService.class);
		//@formatter:on
	}

	public static List<CodeCoverageData> extractCCTroughHTTP(
			IExecutionContext context, String executionId, String token,
			IProgressMonitor pmonitor) throws IOException {

		// Throws IllegalArgumentException unless the environment is set up for HTTP collector
		// access, so environments configured otherwise must use extractCCTroughFTP.
		Preconditions.checkArgument(
				context.getEnvironment().getCollectorAccessType() == IEnvironment.AccessType.HTTP,
				"AccessType must be HTTP");

		String url = context.getEnvironment().getCollectorAccessURL();

		// Certificate checks are not relaxed for this call.
		ILicenseServerService service = createService(url, false);

		Response<List<CodeCoverageData>> response = service.getCodeCoverage(
				context.getEnvironment().getId(), executionId, token,
				token)
				.execute();
		// Any non-2xx status becomes an IOException carrying the server's error text.
		if (response.isSuccessful()) {
			return response.body();
		}
		String message = ResponseErrorHandler
				.getErrorMessageFromResponse(
						"Unable to get CodeCoverage data from Server. ",
						response);
		throw new IOException(message);
	}

	public static List<CodeCoverageData> extractCCTroughFTP(
			IExecutionContext context, String executionId, String userId,
			String password, IProgressMonitor pmonitor) throws IOException {

		// Downloads the coverage files first; the merger then combines them using the same
		// environment.
		List<File> files = CodeCoverageFileExtractor.extractCCFiles(context,
				executionId, userId, password, pmonitor);

		return CodeCoverageMerger.mergeFiles(files, true,
				context.getEnvironment());

	}

}
