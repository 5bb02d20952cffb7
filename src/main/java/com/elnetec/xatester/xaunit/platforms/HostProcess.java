package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SocketType;
import com.elnetec.xatester.xaunit.util.CertificateUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Encapsulates an execution of a host process. 
 *
 * @param T The return type of the execution. Example, IExecutionResult for MetaData collection and List<RemoteCompareResult> for RemoteCompare results
 */
public class HostProcess<T> {
	/**
	 * The state only moves forward and is left at the last step that succeeded, so after a failure
	 * it names how far the process got.
	 */
	public enum State { STARTUP, INITIATED, SUBMITTED, EXECUTED, COMPLETED };
	
	private final String address;
	private final int ftpPort;
	private final int port;
	private final int timeoutSeconds;
	private final String userName;
	private final String password;
	/**
	 * Starts at STARTUP and is set by execute; a failed step leaves the value of the step before
	 * it.
	 */
	private State state = State.STARTUP;
	private final SocketType socketType;
	private final String certificate;
	private final IHostProcessStrategy<T> strategy;
	
	/**
	 * Collects settings for a HostProcess; build checks them, and fields not set keep their Java
	 * defaults except the timeout.
	 */
	public static class Builder<T> {
		private String address;
		private int ftpPort;
		private int port;
		/**
		 * Default of 300 seconds, replaced by fromContext with the context's timeout.
		 */
		private int timeoutSeconds = 300;
		private SocketType socketType;
		private String userName;
		private String password;
		private String certificate;
		private IHostProcessStrategy<T> strategy;
		
		public Builder() {
			
		}
		
		/**
		 * Fills connection settings, credentials, timeout and certificate from the context;
		 * settings called afterwards override these values.
		 */
		public Builder<T> fromContext(final IExecutionContext context) {
			this.address = context.getEnvironment().getServerAddress();
			this.port = context.getEnvironment().getServerSocketPort();
			this.ftpPort = context.getEnvironment().getFTPPort();
			this.timeoutSeconds = context.getTimeout();
			this.socketType = context.getEnvironment().getServerSocketType();
			
			this.userName = context.getUserId();
			this.password = context.getPassword();
			
			this.certificate = CertificateUtils.getCertificateFromContext(context);
			
			return this;
		}
		
		/**
		 * Fills only address, ports and socket type; credentials, timeout and certificate are left
		 * as they were.
		 */
		public Builder<T> fromEnvironment(final IEnvironment env) {
			this.address = env.getServerAddress();
			this.port = env.getServerSocketPort();
			this.ftpPort = env.getFTPPort();
			this.socketType = env.getServerSocketType();
			
			return this;
		}
		
		public Builder<T> setServerAddress(final String address) {
			this.address = address;
			return this;
		}
		
		public Builder<T> setFTPPort(final int ftpPort) {
			this.ftpPort = ftpPort;
			return this;
		}
		
		public Builder<T> setServerPort(final int port) {
			this.port = port;
			return this;
		}
		
		public Builder<T> setTimeoutSeconds(final int timeout) {
			this.timeoutSeconds = timeout;
			return this;
		}
		
		public Builder<T> setUserName(final String userName) {
			this.userName = userName;
			return this;
		}
		
		public Builder<T> setPassword(final String password) {
			this.password = password;
			return this;
		}
		
		public Builder<T> setCertificate(final String certificate) {
			this.certificate = certificate;
			return this;
		}
		
		public Builder<T> setStrategy(final IHostProcessStrategy<T> strategy) {
			this.strategy = strategy;
			return this;
		}
		
		public Builder<T> setSocketType(final SocketType socketType) {
			this.socketType = socketType;
			return this;
		}
		
		/**
		 * Address, port, strategy and socket type are always required; an unset port of 0 fails
		 * the check.
		 */
		public HostProcess<T> build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.address), "Server address must be set");
			Preconditions.checkArgument(this.port > 0, "Server port must be set");
			Preconditions.checkArgument(this.strategy != null, "Strategy must be set");
			Preconditions.checkArgument(this.socketType != null, "SocketType must be set");

			
			// Credentials, FTP port and a positive timeout are checked only when a Xa-Tester
			// environment is registered, so without one they may be null or 0.
			if (EnvironmentRegistry.getInstance().hasXaTesterEnvironment()) {
				// These arguments are only required if a Xa-Tester Environment is defined
				Preconditions.checkArgument(!Strings.isNullOrEmpty(this.userName), "UserName must be set");
				Preconditions.checkArgument(!Strings.isNullOrEmpty(this.password), "Password must be set");
				Preconditions.checkArgument(this.ftpPort > 0, "Server ftp port must be set");
				Preconditions.checkArgument(this.timeoutSeconds > 0, "Timeout seconds must be set");

			}
			
			return new HostProcess<T>(this);
		}

	}
	
	private HostProcess(final Builder<T> builder) {
		this.address = builder.address;
		this.timeoutSeconds = builder.timeoutSeconds;
		this.ftpPort = builder.ftpPort;
		this.port = builder.port;
		this.strategy = builder.strategy;
		this.userName = builder.userName;
		this.password = builder.password;
		this.socketType = builder.socketType;
		this.certificate = builder.certificate;
	}

	/**
	 * Executes this host process. All steps of this process (initiate, submit, execute, retrieve and close) are ran
	 * sequentially using the strategy defined to build this process. Any failure in a step is passed to the strategy's
	 * error handling, whose result is returned instead. The strategy is always closed once the initiate step has succeeded.
	 * 
	 * @param pmonitor The monitor used to report progress. The execution is normally divided into sub-monitors and their progress is reported back during the process.
	 * 
	 * @return the result of the execution.
	 * 
	 */
	public T execute(final IProgressMonitor pmonitor) throws Exception {
		// The 100 units are split as 1 for initiate, 5 for submit, 80 for execute and 20 for
		// retrieve, which adds up to 106.
		final SubMonitor monitor = SubMonitor.convert(pmonitor, "Executing", 100);
		
		// The initiate step sits outside the try with finally, so close is not called when
		// initiate fails.
		try {
			String msg = StringUtils.join(new String[]{"Initiating connection to ", address, ":" , Integer.toString(port)});
			monitor.subTask(msg);
			strategy.initiate(address, port, ftpPort, timeoutSeconds, socketType, userName, password, certificate);
			state = State.INITIATED;
			monitor.worked(1);
		} catch (Exception e) {
			// HCI socket types leave the FTP port out of the message.
			if (socketType != null && (socketType == SocketType.HCI || socketType == SocketType.HCI_ENC))
				return strategy.handleError("Unable to initiate Server connection to server " + address + 
						" port:" + port, e);
			else
				return strategy.handleError("Unable to initiate Server connection to server " + address + 
						" port:" + port + 
						" ftpPort:" + ftpPort, e);
		}
		
		// Every path after a successful initiate, including a handleError result or its exception,
		// runs close.
		try {
			try {
				monitor.subTask("Submitting content");
				strategy.submit();
				state = State.SUBMITTED;
				monitor.worked(5);
			} catch (Exception e) {
				// A failed step returns the handleError result at once and skips the later steps.
				return strategy.handleError("Unable to submit content to server", e);
			}
	
			try {
				monitor.subTask("Executing");
				strategy.execute(monitor.newChild(80));
				state = State.EXECUTED;
			} catch (Exception e) {
				return strategy.handleError("Unable to execute at server", e);
			}
	
			try {
				monitor.subTask("Retrieving content");
				// Only a successful retrieve reaches COMPLETED; its result is returned after close
				// runs.
				T result = strategy.retrieve(monitor.newChild(20));
				state = State.COMPLETED;
				return result;
			} catch (Exception e) {
				return strategy.handleError("Unable to retrieve content from server", e);
			}
		} finally {
			strategy.close();
		}
	}

	public State getState() {
		return state;
	}

	/**
	 * A generic interface to encapsulate means to complete an host process. The strategy should implement all the required
	 * steps to send data to a host listener via socket or ftp, manage comunication channel with host and execute the data
	 * on the host. At the end of the process the host will return some data that will be also manged by the strategy implementation
	 * and returned back to the user.
	 *
	 * @param T The return type of the execution. Example, IExecutionResult for MetaData collection and List<RemoteCompareResult> for RemoteCompare results
	 */
	public interface IHostProcessStrategy<T> {
		void initiate(final String address, final int port, final int ftpPort, final int timeoutSeconds,
				final SocketType socketType, final String userName, final String password, final String certificate)
						throws Exception; 

		void submit() throws Exception;
		void execute(final IProgressMonitor monitor) throws Exception;
		T retrieve(final IProgressMonitor monitor) throws Exception;
		T handleError(final String errorMsg, final Exception e) throws Exception;
		
		/**
		 * Close the comunication channel with the host.
		 */
		void close();
	}
}
