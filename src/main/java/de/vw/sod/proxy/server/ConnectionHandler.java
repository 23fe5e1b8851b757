/*
 * Serves one accepted client connection. It checks the client's address, opens a plain or TLS
 * socket to the configured host, then runs two forwarders on separate threads, one per direction,
 * and blocks until both finish. The forwarders receive this handler as an IConnectionHandler, so
 * they can reach both sockets and end the connection through dataTransferFinished. A
 * ProxyBaseException becomes a bare HTTP error status written to the client, and both sockets are
 * closed on every exit from run. All handlers share one TLS context, built on first use.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.MainSodProxy;
import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.exception.ProxyBaseException.ProxyErrorID;
import de.vw.sod.proxy.server.forwarder.ClientToHostForwarder;
import de.vw.sod.proxy.server.forwarder.Forwarder;
import de.vw.sod.proxy.server.forwarder.HostToClientForwarder;
import de.vw.sod.proxy.utils.CertificateManager;
import de.vw.sod.proxy.utils.NetworkUtil;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionHandler implements Runnable, IConnectionHandler {

	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
	/**
	 * Shared by every handler; assigned only inside the synchronized getSSLContext.
	 */
	private static SSLContext sslContext = null;

	private int requestCounter = 0;
	private ProxyConfig proxyConfig;
	private Socket clientSocket;
	/**
	 * Stays null until createHostConnection succeeds in run, so getHostSocket returns null before
	 * that.
	 */
	private Socket hostSocket = null;

	public ConnectionHandler(ProxyConfig proxyConfig, Socket clientSocket, int requestCounter) {
		this.proxyConfig = proxyConfig;
		this.clientSocket = clientSocket;
		this.requestCounter = requestCounter;
	}

	@Override
	public void run() {
		LOGGER.info("client connection (" + requestCounter + "): " + clientSocket.toString());
		try {
			// check if client is connecting from valid ip address
			NetworkUtil.checkClientAddress(getProxyConfig(), clientSocket);
			// establish socket connection to hosts
			hostSocket = createHostConnection();
			// The host socket is assigned before the forwarders are built, so they see a connected
			// host socket.
			try {
				List<Future<?>> threadList = new ArrayList<>();
				Forwarder clientToHostForwarder = new ClientToHostForwarder(getProxyConfig(), requestCounter, this);
				Forwarder hostToClientForwarder = new HostToClientForwarder(getProxyConfig(), requestCounter, this);
				// forward data from client to host
				threadList.add(MainSodProxy.executeWaitable(clientToHostForwarder, clientToHostForwarder.getName()));
				// forward data from host to client
				threadList.add(MainSodProxy.executeWaitable(hostToClientForwarder, hostToClientForwarder.getName()));
				// connection handler waits until all threads are finished
				for (Future<?> thread : threadList) {
					// get blocks until that forwarder ends. A forwarder that threw, or an
					// interrupt of this thread, makes it fail, which becomes COMMUNICATION_FAILURE
					// below and reaches the client as 502.
					thread.get();
				}
			} catch (InterruptedException
					| ExecutionException e) {
				throw new ProxyBaseException(ProxyErrorID.COMMUNICATION_FAILURE,
						"communication error occurred during data forwarding",
						e);
			}
		} catch (ProxyBaseException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			sendErrorResponseToClient(e);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// An IOException has no error ID, so null selects the generic 500 response.
			sendErrorResponseToClient(null);
		} finally {
			// Runs on success and failure alike; closeConnection skips sockets already closed, so
			// it does nothing harmful after a forwarder has ended the connection.
			closeConnection();
		}
	}

	/**
	 * Sends the status for the error first, then closes both sockets; the finally closes them even
	 * if writing the response throws.
	 */
	@Override
	public void dataTransferFinished(ProxyBaseException proxyConnException) {
		try {
			sendErrorResponseToClient(proxyConnException);
		} finally {
			closeConnection();
		}
	}

	@Override
	public void dataTransferFinished() {
		closeConnection();
	}

	@Override
	public Socket getClientSocket() {
		return clientSocket;
	}

	@Override
	public Socket getHostSocket() {
		return hostSocket;
	}

	/**
	 * Writes only a status line and a blank line, with no headers or body. INVALID_HTTP_HEADER
	 * gives 431, NO_HOST_CONNECTION and COMMUNICATION_FAILURE give 502,
	 * CLIENT_IP_ADDRESS_NOT_AUTHORIZED gives 403, and null or UNKNOWN give 500. Nothing is written
	 * once the client socket is closed.
	 */
	public void sendErrorResponseToClient(ProxyBaseException proxyConnException) {
		LOGGER.fine("send error response to client...");
		if (clientSocket != null && !clientSocket.isClosed()) {
			if (proxyConnException == null) {
				NetworkUtil.writeErrorResponseToSocket(clientSocket,
						"HTTP/1.1 500 Internal Server Error\r\n\r\n");
			} else if (proxyConnException.getErrorID() == ProxyErrorID.INVALID_HTTP_HEADER) {
				NetworkUtil.writeErrorResponseToSocket(clientSocket,
						"HTTP/1.1 431 Request Header Fields Too Large\r\n\r\n");
			} else if (proxyConnException.getErrorID() == ProxyErrorID.NO_HOST_CONNECTION) {
				NetworkUtil.writeErrorResponseToSocket(clientSocket, "HTTP/1.1 502 Bad Gateway\r\n\r\n");
			} else if (proxyConnException.getErrorID() == ProxyErrorID.CLIENT_IP_ADDRESS_NOT_AUTHORIZED) {
				NetworkUtil.writeErrorResponseToSocket(clientSocket, "HTTP/1.1 403 Forbidden\r\n\r\n");
			} else if (proxyConnException.getErrorID() == ProxyErrorID.COMMUNICATION_FAILURE) {
				NetworkUtil.writeErrorResponseToSocket(clientSocket, "HTTP/1.1 502 Bad Gateway\r\n\r\n");
			} else {
				NetworkUtil.writeErrorResponseToSocket(clientSocket,
						"HTTP/1.1 500 Internal Server Error\r\n\r\n");
			}
		} else {
			LOGGER.fine("error response cannot be sent to socket, because no open socket is available.");
		}
	}

	/**
	 * Each socket has its own null and closed check and its own catch, so a failure on the client
	 * socket still lets the host socket close, and repeated calls do nothing.
	 */
	private void closeConnection() {
		if (clientSocket != null && !clientSocket.isClosed()) {
			try {
				LOGGER.fine("close client socket");
				clientSocket.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "error occurs when closing this client socket", e);
			}
		}
		if (hostSocket != null && !hostSocket.isClosed()) {
			try {
				LOGGER.fine("close host socket");
				hostSocket.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "error occurs when closing this host socket", e);
			}
		}
	}

	private ProxyConfig getProxyConfig() {
		return proxyConfig;
	}

	/**
	 * Both branches connect while creating the socket, so an unreachable host fails here.
	 * Connection, TLS setup and algorithm errors all become NO_HOST_CONNECTION, which the client
	 * sees as 502. The socket is returned and run assigns the field.
	 */
	private Socket createHostConnection() throws ProxyBaseException {
		Socket hostSocket = null;
		try {
			if (getProxyConfig().isTLSHostConnection()) {
				LOGGER.fine("create secure socket connection to host server ("
						+ getProxyConfig().getHostName() + " / "
						+ getProxyConfig().getHostPort() + ") ...");
				SSLSocketFactory sf = getSSLContext().getSocketFactory();
				hostSocket = sf.createSocket(getProxyConfig().getHostName(), getProxyConfig().getHostPort());
			} else {
				LOGGER.fine("create socket connection to host server ("
						+ getProxyConfig().getHostName() + " / "
						+ getProxyConfig().getHostPort() + ") ...");
				hostSocket = new Socket(getProxyConfig().getHostName(), getProxyConfig().getHostPort());
			}
			LOGGER.info("host connection: " + hostSocket.toString());
			return hostSocket;
		} catch (IOException
				| KeyManagementException
				| NoSuchAlgorithmException e) {
			throw new ProxyBaseException(ProxyErrorID.NO_HOST_CONNECTION,
					"the socket connection to host server cannot be established",
					e);
		}
	}

	/**
	 * Built lazily once and installed as the JVM default SSLContext, so it also affects other
	 * default TLS connections. Synchronized, so that no connection takes the context before it is
	 * initialised.
	 */
	public static synchronized SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		if (sslContext == null) {
			// The trust managers from CertificateManager decide which host certificates the TLS
			// connections accept.
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(
					null,
					CertificateManager.getInstance().getTrustManagers(),
					new SecureRandom());
			SSLContext.setDefault(sslContext);
		}
		return sslContext;
	}

}
