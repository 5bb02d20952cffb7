/*
 * Runs a rule-based verification of one dataset on the host and reports whether it passed. The
 * constructor picks a communicator from the server socket type and sets up a VerifyDatasetBuilder
 * with the dataset name, the log level and the optional account and HQL settings. initiate
 * connects and adds credentials and the output path, submit uploads the serialized rules, execute
 * sends the request and stores the host's notification, and retrieve reduces that notification to
 * a pass flag and a message. execute must run before retrieve.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.data.IVerifyRule;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecuteVerifyStrategy implements
		HostProcess.IHostProcessStrategy<ExecuteVerifyStrategy.VerifyResult> {

	/**
	 * Outcome of a verification: success is true only for a COMPLETED host event, and message is
	 * the host's full notification text.
	 */
	public static class VerifyResult {
		
		private final boolean success;
		private final String message;
		
		public VerifyResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}

		/**
		 * @return the success
		 */
		public boolean isSuccess() {
			return success;
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}
	}
	
	/**
	 * Output path that initiate sets on the request.
	 */
	private static final String OUTPUT_FILE = "output.xml"; //$NON-NLS-1$
	private IHostCommunicator hostCommunicator;
	private final ILogger logger;
	private final String tag;
	private final IEnvironment environment;
	protected HostNotificationMessage notificationMessage;

	private final HostRequestMessage.VerifyDatasetBuilder builder = new HostRequestMessage.VerifyDatasetBuilder();
	/**
	 * Rules and the data definition are held until submit serializes them for the host.
	 */
	private final List<IVerifyRule> rules;
	private final MDataContainer mDataDefinition;

	public ExecuteVerifyStrategy(IExecutionContext context,
			String dsName, MDataContainer mDataDefinition, List<IVerifyRule> rules) {
		logger = context.getLogger();
		tag = "VerifyRemoteFile"; //$NON-NLS-1$
		environment = context.getEnvironment();
		this.rules = rules;
		this.mDataDefinition = mDataDefinition;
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
		// The host log level follows the context's log severity, mapped by
		// LoglevelType.fromLogSeverity.
		builder.setDatasetName(dsName).setlogLevel(HostRequestMessage.LoglevelType.fromLogSeverity(context.getLogLevel()));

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
		// Credentials and the output path become part of the request, so initiate must come before
		// execute.
		builder.setUserId(userName).setPassword(password).setCertificate(certificate).setOutputFilePath(OUTPUT_FILE);
	}

	@Override
	public void submit() throws Exception {
		// Rules are serialized against the data definition, then written to XAT_verify1.dat with
		// permissions 777 before execute sends the request.
		String content = VerifyRuleToHostSerializer.toHostRulesAsString(mDataDefinition, rules);
		logger.log(tag, ILogger.Severity.VERBOSE, "Writing verify rules to file:\n", content); //$NON-NLS-1$
		this.hostCommunicator.uploadFile("XAT_verify1.dat",content); //$NON-NLS-1$
		this.hostCommunicator.changePermissions("XAT_verify1.dat","777"); //$NON-NLS-1$ //$NON-NLS-2$
	} 

	@Override
	public void execute(IProgressMonitor monitor) throws Exception {
		this.notificationMessage = hostCommunicator.execute(builder.build(), monitor);
		// VERIFICATION_FAILED is not treated as an error here, so retrieve can report a failed
		// check; FAILED and unknown events stop execution.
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

	@Override
	public VerifyResult retrieve(IProgressMonitor monitor) throws Exception {
		// COMPLETED gives success true; VERIFICATION_FAILED gives false, and both keep the host's
		// full message.
		return new VerifyResult(notificationMessage.getEventType() == HostNotificationMessage.EventType.COMPLETED, notificationMessage.getFullMessage());
	}

	@Override
	public VerifyResult handleError(String message, Exception e) throws Exception {
		// Rethrows the exception unchanged, so no VerifyResult is built on error.
		throw e;
	}

	@Override
	public void close() {
		hostCommunicator.close();
	}

	/**
	 * Replaces the communicator picked in the constructor; all later calls use the new one.
	 */
	public void setHostCommunicator(IHostCommunicator hostCommunicator) {
		this.hostCommunicator = hostCommunicator;		
	}
}
