/*
 * Checked exception that carries a ProxyErrorID next to its message, so callers can react by kind
 * of error; ConnectionHandler maps each ID to an HTTP status for the client.
 */
package de.vw.sod.proxy.exception;

public class ProxyBaseException extends Exception {

	private ProxyErrorID proxyErrorID = ProxyErrorID.UNKNOWN;

	public enum ProxyErrorID {
		CLIENT_IP_ADDRESS_NOT_AUTHORIZED, NO_HOST_CONNECTION, COMMUNICATION_FAILURE, INVALID_HTTP_HEADER, UNKNOWN
	}

	public ProxyBaseException(ProxyErrorID errorId, String message) {
		super(message);
		this.proxyErrorID = errorId;
	}

	public ProxyBaseException(ProxyErrorID errorId, String message, Throwable cause) {
		super(message, cause);
		this.proxyErrorID = errorId;
	}

	public ProxyErrorID getErrorID() {
		return proxyErrorID;
	}

}
