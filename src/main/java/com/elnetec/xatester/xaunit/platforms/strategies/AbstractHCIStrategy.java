/*
 * Base for host process strategies that talk to the host through an HCIClient rather than a socket
 * communicator. The constructor takes the logger and the environment label from the execution
 * context and builds the client with that logger. initiate() connects the client with the given
 * credentials, and close() disconnects it. submit() does nothing and handleError() rethrows
 * whatever it is given, so subclasses must supply the execute and retrieve behaviour.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;

import java.io.IOException;

public abstract class AbstractHCIStrategy<T> implements HostProcess.IHostProcessStrategy<T>
{
	protected final ILogger logger;
	protected final String tag;
	protected IExecutionContext context;
	protected HCIClient hciClient;
	
	public AbstractHCIStrategy(IExecutionContext context) {
		this.context = context;
		logger = context.getLogger();
		IEnvironment environment = context.getEnvironment();
		hciClient = new HCIClient(context.getLogger());
		tag = environment.getLabel();
	}
	
	@Override
	public void initiate(String address, int port, int ftpPort, int timeoutSeconds, IEnvironment.SocketType socketType, String userId, String password, String certificate) throws Exception {		
		hciClient.connect(userId, password, address, port, socketType, timeoutSeconds, certificate);
	}
	
	@Override
	public void submit() throws Exception {
	}	

	@Override
	public T handleError(String message, Exception e) throws Exception {
		throw e;
	}

	@Override
	public void close() {
		// A failed disconnect is printed rather than thrown, so close() never passes an
		// IOException on to its caller.
		try {
			hciClient.disconnect();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
