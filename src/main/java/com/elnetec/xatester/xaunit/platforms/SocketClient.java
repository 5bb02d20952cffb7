/*
 * Keeps one line-based text connection to a server over plain TCP, direct TLS, or TLS layered on a
 * plain socket. connect must run before sendMessage, which writes one line and blocks for one
 * reply line. disconnect closes the socket and clears it. A failed connect also clears it, so
 * connect may be called again.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.google.common.base.Optional;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class SocketClient {
	private final String serverAddress;
	private final int serverPort;
	private BufferedReader in = null;
	private PrintWriter out;
	private Socket socket;
	private final IEnvironment.SocketType socketType;

	public SocketClient(String serveraddress, int serverport, IEnvironment.SocketType socketType) {
		this.serverAddress = serveraddress;
		this.serverPort = serverport;
		this.socketType = socketType;
	}

	/**
	 * Throws UnsupportedOperationException if a socket is still held. A socket exists again only
	 * after disconnect, or after a failed attempt has cleared it.
	 */
	public void connect(int timeoutSeconds) throws UnknownHostException, IOException, SocketTimeoutException {
		if (socket != null) {
			throw new UnsupportedOperationException("The client has already been connected");
		}
		try {
			switch (socketType) {
			case SOCKET:
				socket = new Socket(serverAddress, serverPort);
				break;
			case TLS:
				SSLSocketFactory tlsSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				socket = tlsSocketFactory.createSocket(serverAddress, serverPort);
				break;
			case TLS_PROXY:
				// plain connection first, then TLS layered on top of it
				SSLSocketFactory tlsSocketFactory2 = (SSLSocketFactory) SSLSocketFactory.getDefault();
				Socket firstsocket = new Socket(serverAddress, serverPort);
				// With autoClose true, closing the TLS socket also closes firstsocket.
				socket = tlsSocketFactory2.createSocket(firstsocket, serverAddress, serverPort, true);
				break;
			default:
				break;
			}
			// The timeout is set in milliseconds, so a timeoutSeconds of 5 makes reads wait 5000
			// ms before they throw SocketTimeoutException. A value of 0 means reads wait without
			// limit.
			socket.setSoTimeout(1000 * timeoutSeconds);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush makes each println send at once, which sendMessage needs before it blocks
			// on readLine.
			out = new PrintWriter(socket.getOutputStream(), true);
		} catch (IOException e) {
			socket = null;
			in = null;
			out = null;
			throw e;
		}
	}

	public Optional<String> sendMessage(String message) throws IOException {
		out.println(message);
		// A null reply means the server closed the stream. The client then disconnects and returns
		// an absent Optional.
		String response = in.readLine();
		if (response == null) {
			this.disconnect();
		}
		return Optional.fromNullable(response);
	}

	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			socket = null;
		}
	}
}
