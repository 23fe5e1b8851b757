/*
 * Stand-in for the backend host, the download server that the proxy forwards to, which cannot be
 * had here. It is no part of the proxy: it serves the files of one folder over https (with the key
 * pair in stubs/backend.p12, whose certificate the bundled trust store holds) or over http.
 *
 * Run from the project root: java stubs/BackendStub.java https|http PORT DIR [TOKEN]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers a GET with the bytes of the file under DIR that the request path names, 404 where there
 * is no such file, and 403 when a TOKEN was given and the request lacks its bearer header.
 */
public class BackendStub {

	/**
	 * Password of stubs/backend.p12
	 */
	private static final String PASSWORD = "changeit";

	/**
	 * Starts the stand-in and prints one line on stdout once it listens.
	 * @param args https|http, the port, the folder to serve and optionally the expected token
	 */
	public static void main(final String[] args) throws Exception {
		boolean tls = "https".equalsIgnoreCase(args[0]);
		InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(args[1]));
		Path dir = Path.of(args[2]);
		String token = args.length > 3 ? args[3] : "";
		HttpServer server;
		if (tls) {
			HttpsServer httpsServer = HttpsServer.create(address, 50);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSSLContext()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 50);
		}
		server.createContext("/", exchange -> answer(exchange, dir, token));
		server.start();
		System.out.println("BackendStub listening on " + (tls ? "https" : "http") + "://localhost:" + args[1]);
	}

	/**
	 * @return a server-side TLS context with the key pair of stubs/backend.p12
	 */
	private static SSLContext createSSLContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/backend.p12")) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Answers one request; the request URI may be absolute or a path.
	 */
	private static void answer(final HttpExchange exchange, final Path dir, final String token) throws IOException {
		Path file = dir.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", ""));
		byte[] body = new byte[0];
		int status = 200;
		if (!"GET".equals(exchange.getRequestMethod())) {
			status = 405;
		} else if (!token.isEmpty() && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 403;
		} else if (!Files.isRegularFile(file)) {
			status = 404;
		} else {
			body = Files.readAllBytes(file);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Host: " + exchange.getRequestHeaders().getFirst("Host") + " -> " + status);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
