package de.vw.sod.proxy.server.forwarder;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request-side forwarder: reads from the client socket, rewrites the Host header and request line
 * of each complete HTTP header, and writes to the host socket.
 */
public class ClientToHostForwarder extends Forwarder {

	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	/**
	 * Byte counters only grow while FINE logging is enabled; they are reset each time a size line
	 * is logged.
	 */
	private long numberOfReceivedBytesSinceLastLogging = 0;
	private long numberOfSentBytesSinceLastLogging = 0;
	
	/**
	 * Constructor
	 * 
	 * @param proxyConfig
	 * @param forwarderNumber
	 * @param connectionHandler
	 * @throws IOException
	 */
	public ClientToHostForwarder(ProxyConfig proxyConfig, int forwarderNumber, IConnectionHandler connectionHandler) throws IOException {
		
		super(proxyConfig, "ClientToHostForwarder-" + forwarderNumber, connectionHandler.getClientSocket(), connectionHandler.getHostSocket(), connectionHandler);
	}

	@Override
	public RequestData adjustHttpHeader(RequestData data) {
		

		RequestData outData = data;

		// Every chunk is counted as received, but only header chunks are counted as sent, so the
		// sent total covers rewritten headers only.
		logReceivedByteSize(data);
		
		if (data.isHttpHeader()) {
			logHttpHeader(data, false);

			// The same RequestData instance is changed in place and returned, so data and outData
			// refer to one object afterwards.
			outData = modifyHttpHeader(data);
			logSentByteSize(outData);
			logHttpHeader(outData, true);
		}

		return outData;
	}

	/**
	 * Modify the header information as needed.
	 * 
	 * @param data the RequestData extracted from the incoming package from the VCI simulation tool.
	 * @return the RequestData to be forwarded to the backend
	 */
	private RequestData modifyHttpHeader(RequestData data) {



		StringBuffer httpHeader = new StringBuffer("");
		// Splitting on CRLF drops trailing empty strings, so the terminating blank line is not
		// part of the entries and is not rebuilt here.
		String[] httpHeaderEntries = data.getHttpHeader().split(ProxyConstants.LINE_BREAK);

		if (getProxyConfig().useStaticHostPath()) {
			LOGGER.fine("static host path is used...");
		} else {
			LOGGER.fine("dynamic host path is used...");
		}

		for (int i = 0; i < httpHeaderEntries.length; i++) {

			String headerEntry = httpHeaderEntries[i];

			// Matching is case-insensitive because the entry is upper-cased before comparison with
			// the upper-case prefix "HOST:".
			if (headerEntry.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_HOST_ENTRY)) {
				// The client's Host value is always replaced by the configured host name and port,
				// e.g. "Host: localhost:8080".
				String newHeaderEntry = "Host: " + getProxyConfig().getHostName() + ":" + getProxyConfig().getHostPort();
				httpHeader.append(newHeaderEntry);
				LOGGER.fine("change host line from '" + headerEntry + "' to '" + newHeaderEntry + "'.");
			} else if (headerEntry.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_GET_ENTRY) || headerEntry.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_POST_ENTRY)
					|| headerEntry.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_PUT_ENTRY) || headerEntry.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_HEAD_ENTRY)) {
				httpHeader.append(getModifiedRequestLine(getProxyConfig(), headerEntry));
			} else {
				httpHeader.append(headerEntry);
			}

			// CRLF goes only between entries, so the joined header ends without a trailing line
			// break.
			if ((i < httpHeaderEntries.length-1)) {
				httpHeader.append(ProxyConstants.LINE_BREAK);
			}
		}

		// The token line is appended only to a non-empty header; getIdTokenEntry supplies its own
		// leading CRLF.
		if (httpHeader.length() > 0) {
			httpHeader.append(getIdTokenEntry());
		}
		data.setHttpHeader(httpHeader.toString());

		return data;
	}

	/**
	 * Get the modified request entry (GET, POST, PUT or HEAD). The request URI is replaced
	 * by the one built in {@link #getModifiedRequestLineUri(ProxyConfig, String)}; method and
	 * protocol version are kept.
	 * Example:  GET https://downloads.example/app/resources/updates/sl/package.zip HTTP/1.1
	 * is converted to:  GET https://localhost:8080/resources/updates/sl/package.zip HTTP/1.1
	 * 
	 * @param proxyConfig
	 * @param requestLine
	 * @return modified request entry 
	 */
	public static String getModifiedRequestLine(ProxyConfig proxyConfig, String requestLine) {
		
		StringBuffer modifiedRequestLine = new StringBuffer("");

		// Splits on single spaces, so a line with doubled spaces or a space inside the URI does
		// not yield three parts and is passed through unchanged.
		String[] requestParts = requestLine.split(" ");
		
		if (requestParts.length==3) {
			modifiedRequestLine.append(requestParts[0]);   // e.g. "GET" or "POST"
			modifiedRequestLine.append(" ");
			modifiedRequestLine.append(getModifiedRequestLineUri(proxyConfig, requestParts[1]));
			modifiedRequestLine.append(" ");
			modifiedRequestLine.append(requestParts[2]);   // e.g. "HTTP/1.1"
			LOGGER.fine("change request line from '" + requestLine + "' to '"+modifiedRequestLine.toString()+"'.");
		} else {
			LOGGER.warning("request line '" + requestLine + "' couldn't be parsed. use original header entry.");
			modifiedRequestLine.append(requestLine);
		}
		
		return modifiedRequestLine.toString();
	}

	/**
	 * Get the modified URI. If the original URI contains a host, scheme, host name and port are
	 * replaced with the settings from the configuration.
	 * 
	 * With a static host path only the document name (e.g. package.zip) of the download path is
	 * kept and prefixed with the configured host path:
	 *   https://downloads.example/app/resources/VCI/TESTCASE/1/package.zip
	 *   is converted to: https://localhost:8080/resources/VCI/TESTCASE/1/package.zip
	 *   (host path "/resources/VCI/TESTCASE/1/")
	 * 
	 * Without a static host path the original path and query are kept unchanged. A URI that
	 * cannot be parsed is returned as it is.
	 * 
	 * @param proxyConfig
	 * @param originURI
	 * @return the local request URI
	 */
	public static String getModifiedRequestLineUri(ProxyConfig proxyConfig, String originURI) {
		StringBuffer uri = new StringBuffer("");
		URI requestUri;
		try {
			requestUri = URI.create(originURI);
		} catch (IllegalArgumentException e) {
			LOGGER.warning("the request uri '" + originURI + "' couldn't be parsed. use original uri.");
			return originURI;
		}
		
		// Only absolute URIs carry a host; a relative one like "/a/b.zip" gets no scheme or
		// authority and stays relative.
		if (requestUri.getHost()!=null) {
			if (proxyConfig.isTLSHostConnection()) {
				uri.append("https://");
			} else {
				uri.append("http://");
			}
			uri.append(proxyConfig.getHostName());
			uri.append(":");
			uri.append(proxyConfig.getHostPort());
		}
		if (proxyConfig.useStaticHostPath()) {
			// getRawPath() can be null for an opaque URI, which would throw here. The raw path
			// keeps percent-encoded characters as the client sent them.
			String downloadPath = requestUri.getRawPath().trim();

			// A path ending in "/" has no document name, so the configured host path alone becomes
			// the path.
			if (downloadPath.endsWith("/")) {
				LOGGER.info("the download path '" + downloadPath + "' contains no document name");
				uri.append(proxyConfig.getHostPath());
			} else {
				int index = downloadPath.lastIndexOf("/");
				// A path without "/" (e.g. an empty path) is kept unchanged instead of being
				// mapped to the host path.
				if (index > -1) {
					String documentName = downloadPath.substring(index + 1);
					uri.append(proxyConfig.getHostPath());
					uri.append(documentName);
				} else {
					LOGGER.warning("the download path '" + downloadPath
							+ "' couldn't be parsed. use original header entry.");
					uri.append(downloadPath);
				}
			}
		} else {
			// With a dynamic path the fragment is dropped; only path and query are kept, still
			// percent-encoded, e.g. "/a/b%20c.zip?x=1".
			uri.append(requestUri.getRawPath());
			if (requestUri.getRawQuery() != null) {
				uri.append("?"+requestUri.getRawQuery());
			}
		}
		
		return uri.toString();
	}

	/**
	 * Get the id-token entry (Authorization: Bearer xxx)
	 */
	private String getIdTokenEntry() {
		
		String entry = "";
		
		// Plain HTTP host connections never get an Authorization header.
		if (!getProxyConfig().isTLSHostConnection()) {
			LOGGER.fine("no id-token required for http-protocol. token not added to request.");
			return "";
		}
		
		String token = getProxyConfig().getToken();
		// getToken() must not return null, since isEmpty() is called on it directly.
		if (!token.isEmpty()) {
			StringBuffer modifiedRequestEntry = new StringBuffer("");
			
			modifiedRequestEntry.append(ProxyConstants.LINE_BREAK);
			modifiedRequestEntry.append(ProxyConstants.HTTP_HEADER_AUTH_ENTRY);
			modifiedRequestEntry.append(token);
			
			entry = modifiedRequestEntry.toString();
			LOGGER.fine("added id-token to request ("+entry.length()+" bytes)");
		}else {
			LOGGER.warning("no id-token available. token not added to request.");
		}
		
		return entry;
		
	}

	private void logReceivedByteSize(RequestData data) {
		if (LOGGER.isLoggable(Level.FINE)) {

			// The total accumulates over chunks; a chunk shorter than the read buffer is taken as
			// the end of a transfer and triggers a log line.
			numberOfReceivedBytesSinceLastLogging += data.getLength();

			// Full 8 KiB chunks are logged only after more than 2 MiB have accumulated, which
			// keeps bulk transfers from flooding the log.
			if ((data.getLength() != READ_BUFFER_SIZE) || (numberOfReceivedBytesSinceLastLogging > NUMBER_OF_BYTES_TO_LOGGING)) {

				LOGGER.fine(getName() + "- size of the received data: " + numberOfReceivedBytesSinceLastLogging);
				numberOfReceivedBytesSinceLastLogging = 0;
			}
		}
	}
	
	private void logSentByteSize(RequestData data) {
		if (LOGGER.isLoggable(Level.FINE)) {

			numberOfSentBytesSinceLastLogging += data.getLength();

			if ((data.getLength() != READ_BUFFER_SIZE) || (numberOfSentBytesSinceLastLogging > NUMBER_OF_BYTES_TO_LOGGING)) {

				LOGGER.fine(getName() + "- size of the sent data: " + numberOfSentBytesSinceLastLogging);
				numberOfSentBytesSinceLastLogging = 0;
			}
		}
	}
}
