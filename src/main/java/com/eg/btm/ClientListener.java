package com.eg.btm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the collector agent's connections on LISTENER_PORT at LISTENER_HOST and hands each one to
 * a ClientRequestHandler on its own thread.
 */
public class ClientListener extends Thread {

	private final ServerSocket serverSocket;

	private ClientListener(ServerSocket serverSocket) {
		super("BTM-ClientListener");
		// Daemon, so this listener does not keep the JVM running.
		setDaemon(true);
		this.serverSocket = serverSocket;
	}

	/**
	 * Opens the socket and starts the daemon thread accepting on it; null (and a logged error) when
	 * the socket cannot be opened.
	 */
	public static ServerSocket startListener() {
		try {
			String host = AgentUtils.getProperty("LISTENER_HOST");
			// Backlog 50; an unset or empty LISTENER_HOST binds to localhost only, which other
			// hosts cannot reach.
			ServerSocket serverSocket = new ServerSocket(AgentUtils.getIntProperty("LISTENER_PORT", 13931), 50,
					InetAddress.getByName(host == null || host.length() == 0 ? "localhost" : host));
			new ClientListener(serverSocket).start();
			AppLogger.logger.info("Listening for the collector agent at {}", serverSocket.getLocalSocketAddress());
			return serverSocket;
		} catch (Exception e) {
			AppLogger.logger.error("Unable to listen for the collector agent", e);
			return null;
		}
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				// The designated-agent flag is read per connection, so a changed setting applies
				// from the next one.
				Thread handler = new Thread(new ClientRequestHandler(AgentUtils.isDesignatedAgentSpecified(), socket), "BTM-ClientRequestHandler");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				// Closing the socket ends the loop without a warning; any other failure is logged
				// and accepting goes on.
				if (!serverSocket.isClosed()) {
					AppLogger.logger.warn("Accepting a connection of the collector agent failed : {}", e.toString());
				}
			}
		}
	}
}
