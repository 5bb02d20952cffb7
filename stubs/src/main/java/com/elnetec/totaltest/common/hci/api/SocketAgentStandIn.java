// Stand-in for the host's socket agent (SOCKET, TLS and TLS_PROXY transport): answers each XATZREQ
// line with the XATZRESP line of the mainframe stand-in (HciStandIn). Start: main <port> [tls];
// port 0 picks a free one. With tls the JSSE key store (javax.net.ssl.keyStore) holds its certificate.
package com.elnetec.totaltest.common.hci.api;

import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SocketAgentStandIn {

	public static void main(String[] args) throws IOException {
		ServerSocketFactory factory = args.length > 1 && args[1].equals("tls") ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
		try (ServerSocket server = factory.createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Socket agent stand-in listening on localhost:" + server.getLocalPort());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	/** One request line, one response line, until the client closes; a request the host refuses closes the connection. */
	private static void serve(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				HciConnectionToken token = HciStandIn.INSTANCE.connect(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
				try {
					out.println(HciStandIn.INSTANCE.execute(token, line));
				} finally {
					HciStandIn.INSTANCE.disconnect(token);
				}
			}
		} catch (IOException | HciServicesException e) {
			System.err.println("Socket agent stand-in: " + e.getMessage());
		}
	}
}
