/*
 * Defines the fixed set of process exit codes that the proxy reports through ProxyIPC.exit, each a
 * private instance wrapping an int. equals is not overridden, so codes compare by identity and
 * only the named constants themselves match in equality checks.
 */
package de.vw.sod.proxy;

public final class ExitCode {
	
	/**
	 * No error occurs during proxy run.
	 */
	public static final ExitCode NO_ERROR = new ExitCode(0);
	
	/**
	 * Application ended because of no longer requests.
	 */
	public static final ExitCode AUTOMATIC_SHUTDOWN = new ExitCode(1);

	/**
	 * Http ServerSocket created from a given port is in use by
	 * another service.
	 */
	public static final ExitCode ADDRESS_IN_USE = new ExitCode(2);
	/**
	 * Http access to backend host returns bad status code.
	 */
	public static final ExitCode BAD_RESPONSE_CODE_ACCESS_HOST = new ExitCode(3);
	/**
	 * Http access to backend host raises exception <code>java.net.UnknownHostException</code>.
	 */
	public static final ExitCode UNKNOWN_HOST_ACCESS_HOST = new ExitCode(4);
	/**
	 * SSL context for access to backend host cannot be initialized.
	 */
	public static final ExitCode SSL_FAILURE_ACCESS_HOST = new ExitCode(5);
	/**
	 * Http access to backend host raises exception <code>java.io.IOException</code>.
	 */
	public static final ExitCode FAILURE_ACCESS_HOST = new ExitCode(6);
	/**
	 * Logging cannot be initialized.
	 */
	public static final ExitCode ERROR_INITIALIZE_LOGGING = new ExitCode(7);
	
	// other generic exceptions
	
	/**
	 * Raise on unexpected exceptions.
	 */
	public static final ExitCode INTERNAL_ERROR = new ExitCode(100);

	/**
	 * Base code for an invalid configuration; an offset marks the missing parameters.
	 */
	public static final ExitCode CONFIGURATION_INVALID_START = new ExitCode(100);

	private int code;

	private ExitCode(int code) {
		this.code = code;
	}

	/**
	 * Builds a new code by adding offset to this one, e.g. CONFIGURATION_INVALID_START with offset
	 * 2 gives 102; the result is a fresh instance and never equals any named constant.
	 */
	public ExitCode withOffset(int offset) {
		return new ExitCode(getCode() + offset);
	}

	public int getCode() {
		return code;
	}
}
