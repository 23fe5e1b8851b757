/*
 * Listens on the configured proxy port and hands each accepted client socket to a new
 * ConnectionHandler on its own thread, numbered by a running counter. Once the socket is bound,
 * startup is reported over the IPC channel with STARTED. stopProxyServer sets the exit flag and
 * closes the listening socket, which ends the blocking accept loop in run. A bind failure or
 * another I/O error instead leads to ProxyIPC.exit with ADDRESS_IN_USE or INTERNAL_ERROR.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.ExitCode;
import de.vw.sod.proxy.MainSodProxy;
import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.ProxyIPC;
import de.vw.sod.proxy.utils.AutomaticIdleShutdownHandler;
import de.vw.sod.proxy.utils.NetworkUtil;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyServer implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	/**
	 * Static, so numbering continues across server instances. The first connection gets 1 because
	 * the counter is incremented before use.
	 */
	private static int requestCounter = 0;
	private ProxyConfig proxyConfig;
	private ProxyIPC proxyIPC;
	private boolean exit = false;
	private ServerSocket currentProxySocket;

	public ProxyServer(ProxyConfig proxyConfig, ProxyIPC proxyIPC) {
		this.proxyConfig = proxyConfig;
		this.proxyIPC = proxyIPC;
	}

	@Override
	public void run() {
		try {
			// process configuration
			InetAddress localBindAddress = null;
			// The all-zero address binds every local interface; otherwise the address comes from
			// the subnet of the configured VCI address.
			if (getProxyConfig().isBindAllSubnetsEnabled()) {
				localBindAddress = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 });
			} else {
				localBindAddress = NetworkUtil.getLocalIPAddressOfVciSubnet(getProxyConfig().getVciIPAddress());
			}
			// start server
			currentProxySocket = new ServerSocket(getProxyConfig().getProxyPort(), 50, localBindAddress);
			logServerSocketInfo(currentProxySocket);
			proxyIPC.writeCommand("STARTED");
			// exit is checked only after accept returns, so setting it alone does not end the
			// loop; closing the socket makes accept throw.
			while (!exit) {
				Socket socket = currentProxySocket.accept();
				requestCounter++;
				logSocketInfo(socket, requestCounter);
				MainSodProxy.execute(
						new ConnectionHandler(getProxyConfig(), socket, requestCounter),
						"ConnectionHandler-" + requestCounter);
				// report activity to the idle shutdown handler
				AutomaticIdleShutdownHandler.getInstance().proxyActivityOccurred();
			}
			LOGGER.info("close proxy server...");
			currentProxySocket.close();
			LOGGER.info("proxy server stopped");
		} catch (IOException e) {
			// BindException is also a SocketException, so it is excluded to keep a failed bind
			// from being taken for the expected close during shutdown.
			if (exit && e instanceof SocketException && !(e instanceof BindException)) {
				LOGGER.log(Level.FINER, "socket exception due to server closing: " + e.getMessage());
			} else {
				LOGGER.log(Level.SEVERE, "error occurred at proxy server: " + e.getMessage(), e);
				try {
					// Rethrowing lets the catch clauses pick the exit code: BindException gives
					// ADDRESS_IN_USE, any other IOException gives INTERNAL_ERROR.
					throw e;
				} catch (BindException e1) {
					ProxyIPC.exit(ExitCode.ADDRESS_IN_USE);
				} catch (IOException e1) {
					ProxyIPC.exit(ExitCode.INTERNAL_ERROR);
				}
			}
		}
	}

	public void stopProxyServer() {
		exit = true;
		// Pauses before closing the listening socket, which is closed here only if run has not
		// closed it already.
		sleep(300);
		try {
			if (!currentProxySocket.isClosed()) {
				currentProxySocket.close();
			}
		} catch (IOException e) {
			LOGGER.warning("Socket may not be closed corrextly. " + e.getMessage());
		}
	}
	
	private void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private ProxyConfig getProxyConfig() {
		return proxyConfig;
	}

	private void logSocketInfo(Socket proxySocket, int connectionNumber) {
		LOGGER.fine("-------------ClientSocket (" + connectionNumber + ")--------------");
		LOGGER.fine("Remote address = " + proxySocket.getInetAddress().toString());
		LOGGER.fine("Remote port    = " + proxySocket.getPort());
		LOGGER.fine("Remote address = " + proxySocket.getRemoteSocketAddress().toString());
		LOGGER.fine("-------------------------------------------");
	}

	private void logServerSocketInfo(ServerSocket proxySocket) {
		LOGGER.info("------------------ProxySocket------------------");
		LOGGER.info("Server socket address = " + proxySocket.getInetAddress().toString());
		LOGGER.info("Server socket port    = " + proxySocket.getLocalPort());
		LOGGER.info("-----------------------------------------------");
	}

}
