/*
 * Moves bytes from one socket's input stream to another socket's output stream, normally on its
 * own thread through run(). Reads are collected in a RequestData; while it reports an incomplete
 * header, further reads are appended and nothing is written. Once it is complete, the subclass
 * hook adjustHttpHeader decides what is written. Every exit from run() ends with
 * connectionHandler.dataTransferFinished(), and failures are reported to the handler before that.
 */
package de.vw.sod.proxy.server.forwarder;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Forwarder implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
	/**
	 * Largest unterminated header that RequestData buffers before it gives up.
	 */
	public static final int MAX_HTTP_HEADER_SIZE = 4096;
	/**
	 * Size of each read in run() (8192 bytes); subclasses compare chunk lengths against it to spot
	 * a short read.
	 */
	protected static final int READ_BUFFER_SIZE = 8 * 1024;
	/**
	 * Byte total (2 MiB) after which subclasses log their running counter even while reads keep
	 * filling the buffer.
	 */
	protected static final int NUMBER_OF_BYTES_TO_LOGGING = 2 * 1024 * 1024;
	private final InputStream in;
	private final OutputStream out;
	private final String name;
	private IConnectionHandler connectionHandler;
	private ProxyConfig proxyConfig;

	Forwarder(ProxyConfig proxyConfig, String name, Socket in, Socket out, IConnectionHandler connectionHandler)
			throws IOException {

		this.proxyConfig = proxyConfig;
		this.in = in.getInputStream();
		this.out = out.getOutputStream();
		this.name = name;
		this.connectionHandler = connectionHandler;
	}

	@Override
	public void run() {

		try {
			LOGGER.fine(name + "- Start");
			byte[] buffer = new byte[Forwarder.READ_BUFFER_SIZE];

			int size;

			RequestData headerData = null;
			// A return of -1 means the input stream has ended, which is the only normal way out of
			// the loop.
			while ((size = getInputStream().read(buffer)) != -1) {

				if (headerData != null) {
					headerData.addData(buffer, size);
				} else {
					headerData = new RequestData(buffer, size);
				}

				// The chunk stays in headerData and the next read is appended to it, so a header
				// split across reads is forwarded as a single piece.
				if (headerData.isIncompleteHeader()) {
					LOGGER.info(name + "incomplete http header detected. wait for remaining header data");
					logHttpHeader(headerData, false);
				} else {
					
					RequestData outData = adjustHttpHeader(headerData);
					
					getOutputStream().write(outData.toByteArray(), 0, outData.getLength());
					// Resetting here makes the next read start a new RequestData instead of
					// growing the one already sent.
					headerData = null;
				}
			}

			LOGGER.fine(name + "- End");

		} catch (ProxyBaseException proxyBaseException) {
			LOGGER.warning(name + "- Failed to forward data: " + proxyBaseException.getMessage());

			connectionHandler.dataTransferFinished(proxyBaseException);

		} catch (IOException e) {

			// An IOException whose message is exactly "Socket closed" is only logged at info and
			// is not passed to the handler as a failure; every other IOException is wrapped as
			// COMMUNICATION_FAILURE.
			if ("Socket closed".equals(e.getMessage())) {
				LOGGER.info(name + "- " + e.getMessage());
			} else {
				String errorReason = name + "- Failed to forward data: " + e.getMessage();
				LOGGER.warning(errorReason);
				connectionHandler.dataTransferFinished(new ProxyBaseException(ProxyBaseException.ProxyErrorID.COMMUNICATION_FAILURE, errorReason, e));
			}

		} finally {
			// Runs after a normal end and after either catch, so on failure the handler receives
			// the exception call first and then this call.
			connectionHandler.dataTransferFinished();
		}

	}

	/**
	 * Called once per complete chunk; the first getLength() bytes of the returned data's
	 * toByteArray() are written to the output stream.
	 */
	public abstract RequestData adjustHttpHeader(RequestData data);

	/**
	 * Log the HTTP header 
	 */
	protected void logHttpHeader(RequestData data, boolean modified) {

		// Checking the level first avoids building the formatted header string when FINER output
		// is off.
		if (LOGGER.isLoggable(Level.FINER)) {

			if (data.isHttpHeader()) {

				// Format Http-Header for log-output
				String logOut = data.getHttpHeader().replace(ProxyConstants.DOUBLE_LINE_BREAK, "").replace(ProxyConstants.LINE_BREAK, ProxyConstants.LINE_BREAK + "    ");

				// Replace auth-token by an explanatory status note.
				String token = getProxyConfig().getToken();
				// An empty token is skipped, because String.replace with an empty target would
				// insert the mask between every character.
				if (!token.isEmpty()) {
					logOut = logOut.replace(token, "* * * * * (token size="+token.length()+")");
				}

				String status = "original Http-Header: \n    ";
				if (modified) {
					status = "modified Http-Header: \n    ";
				}

				LOGGER.finer(name + "- " + status + logOut);
			} else if (data.isIncompleteHeader()) {

				// Incomplete HTTP Header. Log-Output follows later!
				String logOut = data.getIncompleteHeader().replace(ProxyConstants.DOUBLE_LINE_BREAK, "").replace(ProxyConstants.LINE_BREAK, ProxyConstants.LINE_BREAK + "    ");
				LOGGER.finer(name + "- incomplete Http-Header: \n    " + logOut);
			}
		}
	}
	protected InputStream getInputStream() {

		return in;
	}

	private OutputStream getOutputStream() {

		return out;
	}

	public String getName() {

		return name;
	}

	protected ProxyConfig getProxyConfig() {
		return proxyConfig;
	}
}
