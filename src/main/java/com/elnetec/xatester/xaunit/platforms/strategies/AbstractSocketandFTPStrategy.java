/*
 * Base strategy for host jobs that send a request and then receive a notification about the job's
 * outcome. The communicator is chosen from the environment's server socket type: socket and TLS
 * variants use a SocketAndFTPHostCommunicator, and HCI variants use an HCIHostCommunicator; both
 * are given the host user directory. initiate() stores the credentials on the subclass builder and
 * connects. execute() passes the built request and the progress monitor to the communicator, then
 * turns the notification's event type into either a normal return or an ExecutionStoppedException.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractSocketandFTPStrategy<T> implements HostProcess.IHostProcessStrategy<T>
{	
	protected final ILogger logger;
	protected final String tag;
	protected HostNotificationMessage notificationMessage;
	/**
	 * Public and non-final, so other code can read or replace the communicator; close() checks it
	 * for null.
	 */
	public IHostCommunicator hostCommunicator;
	protected IExecutionContext context;
	
	public AbstractSocketandFTPStrategy(String hostUserDir, IExecutionContext context) {		
		this.context = context;
		this.logger = context.getLogger();
		IEnvironment environment = context.getEnvironment();
		tag = environment.getLabel();
		switch(context.getEnvironment().getServerSocketType()) {
		case SOCKET:
		case TLS:
		case TLS_PROXY:
			hostCommunicator = new SocketAndFTPHostCommunicator(context, hostUserDir);
			break;
		case HCI:
		case HCI_ENC:
			hostCommunicator = new HCIHostCommunicator(context, hostUserDir);
			break;
		default:
			throw new UnsupportedOperationException("Type is not supported:"+ context.getEnvironment().getFTPType());
		}		
	}
					
	@Override
	public void initiate(String address, int port, int ftpPort, int timeoutSeconds, IEnvironment.SocketType socketType, String userName, String password, String certificate) throws Exception {		
		getBuilder().setUserId(userName);
		getBuilder().setPassword(password);
		getBuilder().setCertificate(certificate);
		hostCommunicator.initiate(address, port, ftpPort, timeoutSeconds, socketType, userName, password, certificate);	
	}	
						
	protected abstract IHostRequestMessage.IBuilder getBuilder(); 
	
	@Override
	public void execute(IProgressMonitor monitor) throws Exception {
		Preconditions.checkArgument(hostCommunicator != null, "initiate() must be called first");
		// Unlike the socket-only strategy, this uses the communicator's execute(), which takes the
		// monitor and returns a notification rather than a response. The notification is kept for
		// subclasses.
		notificationMessage = hostCommunicator.execute(getBuilder().build(), monitor);
		
		// The program exit is logged only when it is present; it does not affect the outcome
		// decided below.
		if(!Strings.isNullOrEmpty(notificationMessage.getProgramExit()))
		{
			logger.log(tag, ILogger.Severity.INFO, "Component completed with program exit: "+notificationMessage.getProgramExit());
		}

		switch (notificationMessage.getEventType())
		{
		// VERIFICATION_FAILED returns normally, just like COMPLETED, so only FAILED and
		// unrecognised event types stop execution.
		case COMPLETED:
		case VERIFICATION_FAILED:
			return;
		case FAILED:
			throw new ExecutionStoppedException("Notification received from host with FAILURE status. Error: "+notificationMessage.getFullMessage());
		default:
			throw new ExecutionStoppedException("Notification received from host with unknown status. Error: "+notificationMessage.getFullMessage());
		}
	}
	

	@Override
	public T handleError(String message, Exception e) throws Exception {
		throw e;
	}
	
	@Override
	public void close() {
		if (hostCommunicator != null) 
			hostCommunicator.close();
	}

}
