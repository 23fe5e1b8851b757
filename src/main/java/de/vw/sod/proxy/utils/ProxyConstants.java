package de.vw.sod.proxy.utils;

public final class ProxyConstants {

	public final static String PROXY_VERSION = "0.0.5";
	/**
	 * HTTP requires CRLF line endings; header splitting and rebuilding depend on this exact value.
	 */
	public final static String LINE_BREAK = "\r\n";
	public static final String DOUBLE_LINE_BREAK = "\r\n\r\n";
	public final static String LOG_FILE = "proxy.log";
	public final static String LOGGER_NAME = "UpdateProxy";
	public final static String HTTP_HEADER_AUTH_ENTRY = "Authorization: Bearer ";
	public final static String HTTP_HEADER_GET_ENTRY = "GET ";
	public final static String HTTP_HEADER_POST_ENTRY = "POST ";
	public final static String HTTP_HEADER_PUT_ENTRY = "PUT ";
	public final static String HTTP_HEADER_HEAD_ENTRY = "HEAD ";
	/**
	 * Upper-case on purpose, because callers upper-case the header line before matching against
	 * it.
	 */
	public final static String HTTP_HEADER_HOST_ENTRY = "HOST:";

    /**
     * Private constructor for this utility class. Prevents this class from being instantiated.
     */
	private ProxyConstants() {
		// Nothing to be done here...
	}
}
