/*
 * Base strategy for a single request and response exchange with the host. The constructor picks
 * the communicator from the socket type: plain socket and TLS variants get a SocketCommunicator,
 * HCI variants get an HCIHostCommunicator, and any other type throws. initiate() copies the
 * credentials into the subclass's request builder and then connects. execute() builds the request,
 * sends it and keeps the reply in the response field for subclasses to read.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractSocketStrategy<T> implements HostProcess.IHostProcessStrategy<T>
{	
	protected final ILogger logger;
	protected final String tag;
	protected HostResponseMessage response;
	protected IHostCommunicator hostCommunicator;
	
	public AbstractSocketStrategy(IEnvironment.SocketType socketType, ILogger logger, String tag) {		
		this.logger = logger;
		this.tag = tag;
		
		switch(socketType) {
		case SOCKET:
		case TLS:
		case TLS_PROXY:
			hostCommunicator = new SocketCommunicator(logger, tag);
			break;
		case HCI:
		case HCI_ENC:
			hostCommunicator = new HCIHostCommunicator(logger, tag);
			break;
		default:
			throw new UnsupportedOperationException("Type is not supported:"+ socketType);
		}		
	}
					
	@Override
	public void initiate(String address, int port, int ftpPort, int timeoutSeconds, IEnvironment.SocketType socketType, String userName, String password, String certificate) throws Exception {		
		// The credentials are stored on the builder as well as passed to the communicator, so both
		// the request built later and the connection receive them.
		getBuilder().setUserId(userName);
		getBuilder().setPassword(password);
		getBuilder().setCertificate(certificate);
		hostCommunicator.initiate(address, port, ftpPort, timeoutSeconds, socketType, userName, password, certificate);	
	}
	
	@Override
	public void submit() throws Exception {
	}
	
	protected abstract IHostRequestMessage.IBuilder getBuilder(); 
	
	@Override
	public void execute(IProgressMonitor monitor) throws Exception {
		// This check can only fail after setHostCommunicator(null), because the constructor always
		// assigns a communicator or throws.
		Preconditions.checkArgument(hostCommunicator != null, "initiate() must be called first");		
		
		// create request message 
		IHostRequestMessage request = getBuilder().build();
		// send request to host
		response = hostCommunicator.executeAsync(request);
		
		// A reply that passed the communicator's return-code check but carries no data is still
		// rejected, with code "-1".
		if (!response.getResponseData().isPresent()) throw new ServerResponseException("No response data in the response from the host", "-1");		
	}
	

	@Override
	public T handleError(String message, Exception e) throws Exception {
		throw e;
	}
	
	@Override
	public void close() {
		if (hostCommunicator != null) hostCommunicator.close();
	}
	
	/**
	 * 	 
	 * @param hostCommunicator - set custom communicator
	 */
	public void setHostCommunicator(IHostCommunicator hostCommunicator) {
		// Replaces the communicator chosen in the constructor. Call it before initiate(), since
		// initiate() connects through whichever communicator is set at that moment.
		this.hostCommunicator = hostCommunicator;
	}
}
