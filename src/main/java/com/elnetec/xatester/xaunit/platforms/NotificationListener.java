package com.elnetec.xatester.xaunit.platforms;

import com.google.common.base.Optional;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A class that listens for notifications from the host by opening a server socket, 
 * allowing the host to connect to the given socket port, and returning the parsed message.
 * 
 */
public class NotificationListener {
	private ServerSocket serverSocket;
	private volatile Socket clientSocket;
	private Future<HostNotificationMessage> future;
	
	/**
	 * Starts listening for the notification message from the host.
	 */
	public void start() throws IOException {
		// Port 0 lets the OS pick a free port; callers get it from getPort after start.
		serverSocket = new ServerSocket(0);
		// The single accept runs on its own thread so waitForResponse can bound the wait; the
		// executor is shut down once that task ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		future = executor.submit(new Callable<HostNotificationMessage>() {
			@Override
			public HostNotificationMessage call() throws Exception {
				// Only one connection is accepted, and only its first line is read as the
				// notification.
				clientSocket = serverSocket.accept();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()))) {
					String fromServer = null;
					if ((fromServer = in.readLine()) != null) {
						System.out.println ("Notification from host: " + fromServer);
						return HostNotificationMessage.parse(fromServer, "noid", 
								new HostResponseMessage("", "", "", "", Optional.absent()));
					}
					
					// Returned when the host connects but closes before sending a line.
					return HostNotificationMessage.NOTRECEIVED;
				} catch(Exception ex) {
					System.out.println("Error when receiving Host notification. " + ex.getMessage());
					ex.printStackTrace();
					return HostNotificationMessage.createError("Unable to read message from server", ex);
				} finally {
					// Both sockets are closed after one message, so this listener cannot be reused
					// without calling start again.
					clientSocket.close();
					serverSocket.close();
				}
			}
		});
		executor.shutdown();
	}

	/**
	 * Gets the port to listen to notification messages from the host.
	 */
	public int getPort() {
		if (serverSocket == null) {
			throw new UnsupportedOperationException("getPort() cannot be called before start()");
		}
		return serverSocket.getLocalPort();
	}

	/**
	 * Gets the address to listen to notification messages from the host.
	 */
	public String getAddress() {
		if (serverSocket == null) {
			throw new UnsupportedOperationException("getAddress() cannot be called before start()");
		}
		String hostname;
		try {
			// The local host address may not be the interface the host can reach on a multi-homed
			// machine; null is returned if it cannot be resolved.
			hostname = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			hostname = null;
		}
		return hostname;
	}
	
	/**
	 * Waits for the given number of seconds for listening to the host.
	 */
	public HostNotificationMessage waitForResponse(final int timeoutSeconds)
	        throws InterruptedException, ExecutionException, TimeoutException 
	{
		if (future == null) {
			throw new UnsupportedOperationException("waitForResponse() cannot be called before start()");
		}
		
        try {
        	return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } finally {
        	// Sockets are closed even on timeout; closing the server socket makes a pending accept
        	// fail, ending the background task.
        	close();
        }
	}
        
	/**
	 * Fails with NullPointerException if called before start, since serverSocket is still null.
	 */
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) { }
		
		try {
			if (clientSocket != null) {
				clientSocket.close();
			}
		} catch (IOException e) { }
	}
}
