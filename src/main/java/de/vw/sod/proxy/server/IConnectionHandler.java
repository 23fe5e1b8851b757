/*
 * Ends a proxied connection, with or without an error, and exposes its client and host sockets.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.exception.ProxyBaseException;

import java.net.Socket;

public interface IConnectionHandler {

	void dataTransferFinished(ProxyBaseException proxyException);

	void dataTransferFinished();

	Socket getClientSocket();

	Socket getHostSocket();

}
