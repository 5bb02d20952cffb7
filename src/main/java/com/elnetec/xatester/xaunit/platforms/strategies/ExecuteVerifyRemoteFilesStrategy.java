/*
 * Runs a dataset comparison on the host and, when the host reports differences, fetches and parses
 * one result file per comparison. The constructor picks a communicator from the environment's
 * server socket type and fills a CompareDSNBuilder with the compare data and the optional account
 * and HQL settings. initiate connects and adds credentials, submit creates an empty output file,
 * execute sends the built request and keeps the host's notification, and retrieve turns that
 * notification into results. execute must run before retrieve, because retrieve reads the
 * notification that execute stores.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.JDOMException;

public class ExecuteVerifyRemoteFilesStrategy implements
		HostProcess.IHostProcessStrategy<List<RemoteCompareResult>> {
	private IHostCommunicator hostCommunicator;
	private final ILogger logger;
	private final String tag;
	private final IEnvironment environment;
	/**
	 * Set by execute and read by retrieve; it stays null until execute has returned.
	 */
	protected HostNotificationMessage notificationMessage;

	/**
	 * Filled in stages: the constructor adds the comparison and optional settings, initiate adds
	 * credentials, and execute builds the request.
	 */
	private final HostRequestMessage.CompareDSNBuilder builder = new HostRequestMessage.CompareDSNBuilder();

	public ExecuteVerifyRemoteFilesStrategy(IExecutionContext context,
			SnapshotCompareData data) {
		logger = context.getLogger();
		tag = "VerifyRemoteFile"; //$NON-NLS-1$
		environment = context.getEnvironment();
		// SOCKET, TLS and TLS_PROXY share the socket-plus-FTP communicator and both HCI types
		// share the HCI one; any other type makes construction fail.
		switch (context.getEnvironment().getServerSocketType()) {
		case SOCKET:
		case TLS:
		case TLS_PROXY:
			hostCommunicator = new SocketAndFTPHostCommunicator(context, context.getEnvironment().getUserHomePath(context.getUserId()).get());
			break;
		case HCI:
		case HCI_ENC:
			hostCommunicator = new HCIHostCommunicator(context, context
					.getEnvironment()
					.getUserHomePath(context.getUserId()).get());
			break;
		default:
			throw new UnsupportedOperationException("Type is not supported:" //$NON-NLS-1$
					+ context.getEnvironment().getFTPType());
		}
		builder.addCompare(data);

		if (context.getAccountInfo().isPresent()) {
			builder.setAccountInfo(context.getAccountInfo().get());
		}

		if (context.getDatasetHQL().isPresent()) {
			builder.setDatasetHQL(context.getDatasetHQL().get());
		}
	}

	@Override
	public void initiate(String address, int port, int ftpPort,
			int timeoutSeconds, IEnvironment.SocketType socketType, String userName,
			String password, String certificate) throws Exception {
		this.hostCommunicator.initiate(address, port, ftpPort, timeoutSeconds,
				socketType, userName, password, certificate);
		// Credentials go into the request as well as the connection, so initiate must run before
		// execute builds the request.
		builder.setUserId(userName).setPassword(password).setCertificate(certificate);
	}

	@Override
	public void submit() throws Exception {
		// no settings to send
		this.hostCommunicator.uploadFile(builder.getOutputFileName(),"");		
		this.hostCommunicator.changePermissions(builder.getOutputFileName(),"777");
	} 

	@Override
	public void execute(IProgressMonitor monitor) throws Exception {
		this.notificationMessage = hostCommunicator.execute(builder.build(), monitor);
		// COMPLETED and VERIFICATION_FAILED both count as a finished run, because a failed
		// verification is a result for retrieve to report. FAILED and any other event type stop
		// execution with the host's full message.
		switch (this.notificationMessage.getEventType()) {
		case COMPLETED:
		case VERIFICATION_FAILED:
			break;
		case FAILED:
			throw new ExecutionStoppedException(
					"Notification received from host with FAILURE status. Error: " //$NON-NLS-1$
							+ notificationMessage.getFullMessage());
		default:
			throw new ExecutionStoppedException(
					"Notification received from host with unknown status. Error: " //$NON-NLS-1$
							+ notificationMessage.getFullMessage());
		}
	}	 

	public static List<RemoteCompareResult> retrieve(final IEnvironment environment,
			final IHostCommunicator hostCommunicator, HostNotificationMessage notificationMessage,
			final ILogger logger, final String tag) throws Exception {
		List<RemoteCompareResult> results = new ArrayList<RemoteCompareResult>();
		// Only VERIFICATION_FAILED leads to compare files being fetched; for any other event type
		// the returned list is empty.
		if (notificationMessage.getEventType() == HostNotificationMessage.EventType.VERIFICATION_FAILED) {
			logger.log(
					tag,
					ILogger.Severity.LOG,
					"Notification message contained a Verification Error, now retrieving compare files with content"); //$NON-NLS-1$
			// Produces one result per compare entry, each read from that entry's own compare data
			// file on the host.
			for (final HostNotificationMessage.CompareData compare : notificationMessage.getCompareDatas()) {
				logger.log(
						tag,
						ILogger.Severity.ERROR,
						"Comparison of DSN expected:", compare.getExpectedDsn(), " actual:", compare.getActualDsn(), " was ", compare.getState().toString()); //$NON-NLS-1$
				logger.log(
						tag,
						ILogger.Severity.LOG,
						"Getting information about the comparison from file:", compare.getCompareDataFileName()); //$NON-NLS-1$//$NON-NLS-2$
				logger.log(
						tag,
						ILogger.Severity.LOG,
						"Retrieving file:", compare.getCompareDataFileName()); //$NON-NLS-1$//$NON-NLS-2$
				RemoteCompareResult res = hostCommunicator.retrieveFile(compare.getCompareDataFileName(),
						new FTPHostClient.FileRetriever<RemoteCompareResult>() {

							@Override
							public RemoteCompareResult handle(
									InputStream inputStream)
									throws IOException {
								// Decodes with the environment's encoding, and falls back to
								// ISO8859-1 when that encoding is null or empty.
								String result = IOUtils
										.toString(inputStream, Strings.isNullOrEmpty(environment.getEncoding()) ? "ISO8859-1" //$NON-NLS-1$
												: environment.getEncoding());
								logger.log(
										tag,
										ILogger.Severity.VERBOSE,
										"Compare file content:", result); //$NON-NLS-1$
								// Only content whose first character is '<' is parsed as XML
								// diffs. Any other content, and XML that fails to parse, becomes a
								// result that holds the raw text with both middle fields null.
								if (result.startsWith("<")) { //$NON-NLS-1$
									try {
										RemoteCompareResult compareResult;
										compareResult = RemoteFileCompareResultParser.parseDiffs(
												compare.getActualDsn(),
												compare.getExpectedDsn(), result);
										return compareResult;
									} catch (JDOMException e) {
										logger.log(
												tag,
												ILogger.Severity.ERROR,
												"Unable to parse compare result from host to XML. ", e); //$NON-NLS-1$
										logger.log(
												tag,
												ILogger.Severity.ERROR,
												"Compare file content:", result); //$NON-NLS-1$
										return new RemoteCompareResult(
												compare.getActualDsn(),
												compare.getExpectedDsn(),
												null, null, result);
									}
								} else {
									// not XML: keep the raw content
									return new RemoteCompareResult(
											compare.getActualDsn(),
											compare.getExpectedDsn(), null,
											null, result);
									}
								}
						});
				// Every result also carries the notification's full message alongside its file
				// content.
				res.setMessage(notificationMessage.getFullMessage());
				results.add(res);
			}
		} else {
			logger.log(tag, ILogger.Severity.INFO,
					"Dataset compared to be as expected"); //$NON-NLS-1$
		}
		return results;
	}

	@Override
	public List<RemoteCompareResult> retrieve(IProgressMonitor monitor) throws Exception {
		return retrieve(environment, hostCommunicator, notificationMessage, logger, tag);
	}

	@Override
	public List<RemoteCompareResult> handleError(String message, Exception e) throws Exception {
		// Rethrows the exception as it is, so no partial result list is returned.
		throw e;
	}

	@Override
	public void close() {
		hostCommunicator.close();
	}

	/**
	 * Replaces the communicator picked in the constructor; every later call, including close, uses
	 * the new one.
	 */
	public void setHostCommunicator(IHostCommunicator hostCommunicator) {
		this.hostCommunicator = hostCommunicator;		
	}
}
