package de.vw.sod.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain HTTP host in the tests, on the loopback address: it keeps each request that it receives
 * and answers it with a fixed reply, then closes the connection.
 */
final class EchoHost implements AutoCloseable {

	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)");

	/**
	 * the requests received, one entry a connection
	 */
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final ServerSocket server;

	EchoHost(String reply) throws IOException {
		this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!this.server.isClosed()) {
				try (Socket socket = this.server.accept()) {
					this.received.add(readRequest(socket.getInputStream()));
					socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					// the connection ended early, or the host was closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return the host URL of this host over http
	 */
	String url() {
		return "http://localhost:" + port();
	}

	/**
	 * @return the port on which this host listens
	 */
	int port() {
		return this.server.getLocalPort();
	}

	/**
	 * Reads up to the end of the header and the body that its Content-Length announces, or up to
	 * the end of the stream.
	 */
	private static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			request.write(b);
			String text = request.toString(StandardCharsets.ISO_8859_1);
			int end = text.indexOf("\r\n\r\n");
			Matcher length = CONTENT_LENGTH.matcher(text);
			if (end > -1 && text.length() - end - 4 >= (length.find() ? Integer.parseInt(length.group(1)) : 0)) {
				break;
			}
		}
		return request.toString(StandardCharsets.ISO_8859_1);
	}

	@Override
	public void close() throws IOException {
		this.server.close();
	}
}
