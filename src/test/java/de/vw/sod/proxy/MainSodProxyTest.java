/*
 * Runs the proxy's main class in a child JVM through Child and checks only what a caller can
 * observe: its stdout lines, its exit code, its log file, what an EchoHost or the BackendStub
 * receives, and the bytes a socket client gets back. Each test takes its own ports from
 * Child.freePort, and try-with-resources closes every child, killing any that still runs. Tests
 * that connect first wait for the STARTED line, so no connection is tried while the child JVM is
 * still starting. exchange is the client side for all tests, and command ties an IPC command to a
 * later stdout line.
 */
package de.vw.sod.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.vw.sod.proxy.utils.NetworkUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy's jobs, each run through the main class in a child JVM as the spawning program runs it.
 */
class MainSodProxyTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * A complete response whose Content-Length of 2 matches the body "ok", so EchoHost's reply can
	 * be compared byte for byte with what the proxy hands back.
	 */
	private static final String REPLY = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";

	@TempDir
	Path dir;

	@Test
	void forwardsOverTlsWithTokenAndStaticHostPathUntilExit() throws Exception {
		// Bytes 0 to 255, each value once, so any byte lost or altered in transit makes
		// assertArrayEquals fail.
		byte[] file = new byte[256];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) i;
		}
		// The backend serves this folder, so updates/package.zip is reached both by the access
		// check path and by the static host path /updates/ plus the document name.
		Files.createDirectories(this.dir.resolve("updates"));
		Files.write(this.dir.resolve("updates/package.zip"), file);
		int hostPort = Child.freePort();
		int proxyPort = Child.freePort();
		try (Child backend = Child.backend("https", hostPort, this.dir, "secret");
				Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + proxyPort, "-hostURL", "https://localhost:" + hostPort + "/updates/",
						"-token", "secret", "-hostAccessCheckPath", "updates/package.zip", "-useStaticHostPath", "true")) {
			assertEquals("STARTED", proxy.nextLine());
			// The first request the backend logs is the access check, made before any client
			// traffic; BackendStub prints its line only after answering.
			assertTrue(backend.nextLine().startsWith("GET /updates/package.zip "));

			// The client asks for /app/package.zip; with -useStaticHostPath only the document name
			// package.zip is kept and appended to /updates/.
			byte[] answer = exchange(null, LOOPBACK, proxyPort, "GET http://localhost/app/package.zip HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");

			// The logged URI is absolute and the Host header carries the host's port, so the proxy
			// rewrote both; status 200 also shows that the bearer header for "secret" was sent,
			// since BackendStub answers 403 without it.
			assertEquals("GET https://localhost:" + hostPort + "/updates/package.zip Host: localhost:" + hostPort + " -> 200", backend.nextLine());
			assertTrue(new String(answer).startsWith("HTTP/1.1 200 OK\r\n"));
			// Only the last 256 bytes are compared, which skips the response header whose length
			// is not fixed.
			assertArrayEquals(file, Arrays.copyOfRange(answer, answer.length - file.length, answer.length));
			proxy.send("exit");
			assertEquals("proxy stopped", proxy.nextLine());
			assertEquals(0, proxy.exitCode());
		}
	}

	@Test
	void forwardsOverPlainHttpKeepingPathQueryAndBody() throws Exception {
		int proxyPort = Child.freePort();
		try (EchoHost host = new EchoHost(REPLY);
				Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + proxyPort, "-hostURL", host.url(), "-allowHttp", "true", "-token", "secret")) {
			assertEquals("STARTED", proxy.nextLine());

			// The path and query hold percent escapes, and the body is announced by
			// Content-Length: 4 so EchoHost reads exactly up to its end.
			byte[] answer = exchange(null, LOOPBACK, proxyPort, "POST http://localhost/a%20b/c.zip?x=%261 HTTP/1.1\r\nHost: localhost\r\nContent-Length: 4\r\n\r\nbody");

			// The escapes survive unchanged, the Host header gains the host's port and the body
			// follows as sent.
			assertEquals("POST http://localhost:" + host.port() + "/a%20b/c.zip?x=%261 HTTP/1.1\r\nHost: localhost:" + host.port() + "\r\nContent-Length: 4\r\n\r\nbody",
					host.received.poll(30, TimeUnit.SECONDS));
			assertEquals(REPLY, new String(answer));
		}
	}

	@Test
	void configurationCheckEndsWithItsCode() throws Exception {
		// Both children run at once; exitCode waits up to 30 seconds for each, so a proxy that
		// does not end fails the test.
		try (Child noHost = Child.proxy(Map.of(), "-token", "secret");
				Child noToken = Child.proxy(Map.of(), "-hostURL", "https://localhost:1/", "-token", "")) {
			assertEquals(101, noHost.exitCode());
			assertEquals(102, noToken.exitCode());
		}
	}

	@Test
	void accessCheckEndsWithItsCode() throws Exception {
		try (EchoHost forbidding = new EchoHost("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n");
				Child badStatus = Child.proxy(Map.of(), "-allowHttp", "true", "-hostURL", forbidding.url(), "-hostAccessCheckPath", "check");
				Child unknownHost = Child.proxy(Map.of(), "-hostURL", "https://unknown.invalid/", "-token", "secret", "-hostAccessCheckPath", "check");
				Child nothingListening = Child.proxy(Map.of(), "-hostURL", "https://localhost:" + Child.freePort(), "-token", "secret", "-hostAccessCheckPath", "check")) {
			// The access check gets 403 and the proxy ends with 3; the check path "check" goes out
			// as "/check", as ProxyConfigTest also expects.
			assertEquals(3, badStatus.exitCode());
			assertTrue(forbidding.received.poll(30, TimeUnit.SECONDS).startsWith("GET /check HTTP/1.1\r\n"));
			// The .invalid top-level domain never resolves, which gives 4; a free port with
			// nothing listening gives 6.
			assertEquals(4, unknownHost.exitCode());
			assertEquals(6, nothingListening.exitCode());
		}
	}

	@Test
	void servesOnlyTheConfiguredClientAddress() throws Exception {
		InetAddress bound = NetworkUtil.getLocalIPAddressOfVciSubnet("127.0.0.2");
		// When the address falls back to the any-local address, as NetworkUtilTest shows for a
		// malformed one, the proxy is reached over loopback.
		InetAddress proxyAddress = bound.isAnyLocalAddress() ? LOOPBACK : bound;
		int proxyPort = Child.freePort();
		try (EchoHost host = new EchoHost(REPLY);
				Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + proxyPort, "-vciIPAddress", "127.0.0.2", "-allowHttp", "true", "-hostURL", host.url())) {
			assertEquals("STARTED", proxy.nextLine());
			String request = "GET /a HTTP/1.1\r\nHost: localhost\r\n\r\n";

			assertEquals("HTTP/1.1 403 Forbidden\r\n\r\n", new String(exchange(InetAddress.getByName("127.0.0.3"), proxyAddress, proxyPort, request)));
			assertEquals(REPLY, new String(exchange(InetAddress.getByName("127.0.0.2"), proxyAddress, proxyPort, request)));
		}
	}

	@Test
	void answersErrorsToTheClient() throws Exception {
		int proxyPort = Child.freePort();
		try (EchoHost host = new EchoHost(REPLY);
				Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + proxyPort, "-allowHttp", "true", "-hostURL", host.url())) {
			assertEquals("STARTED", proxy.nextLine());
			// The header has no closing blank line and reaches over 5000 bytes once the second
			// part arrives in its own write.
			String longHeader = "GET /a HTTP/1.1\r\nX-Long: " + "a".repeat(3000);

			assertEquals("HTTP/1.1 431 Request Header Fields Too Large\r\n\r\n", new String(exchange(null, LOOPBACK, proxyPort, longHeader, "a".repeat(2000))));
			// With the host closed, forwarding has nowhere to go and the client gets 502.
			host.close();
			assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", new String(exchange(null, LOOPBACK, proxyPort, "GET /a HTTP/1.1\r\n\r\n")));
		}
	}

	@Test
	void takesCommandsOnStdin() throws Exception {
		int proxyPort = Child.freePort();
		// No access check path is given, so the proxy starts although nothing listens on the host
		// port.
		try (Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + proxyPort, "-hostURL", "https://localhost:" + Child.freePort(), "-token", "secret")) {
			assertEquals("STARTED", proxy.nextLine());
			proxy.send("hello");
			assertEquals("ipc command 'hello' isn't supported", proxy.nextLine());

			// FINE on the console shows in stderr; after logLevel=WARNING the second connection
			// leaves no entry in proxy.log.0.
			command(proxy, "logLevelConsole=FINE");
			exchange(null, LOOPBACK, proxyPort, "GET /a HTTP/1.1\r\n\r\n");
			command(proxy, "logLevel=WARNING");
			exchange(null, LOOPBACK, proxyPort, "GET /a HTTP/1.1\r\n\r\n");

			assertTrue(proxy.err().contains("<FINE>"), proxy.err());
			String log = Files.readString(proxy.logDir.resolve("proxy.log.0"));
			assertTrue(log.contains("client connection (1)"));
			assertFalse(log.contains("client connection (2)"));
			proxy.send("exit");
			assertEquals("proxy stopped", proxy.nextLine());
			assertEquals(0, proxy.exitCode());
		}
	}

	@Test
	void endsWhenIdle() throws Exception {
		// With no client at all the proxy ends by itself with code 1 within the 30 seconds that
		// exitCode waits.
		try (Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + Child.freePort(), "-maxIdleTime", "1", "-hostURL", "https://localhost:1", "-token", "secret")) {
			assertEquals("STARTED", proxy.nextLine());
			assertEquals(1, proxy.exitCode());
		}
	}

	@Test
	void endsWhenThePortIsInUse() throws Exception {
		// The port stays held by this socket, so the proxy ends with 2 without printing STARTED.
		try (ServerSocket taken = new ServerSocket(0, 1, LOOPBACK);
				Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + taken.getLocalPort(), "-hostURL", "https://localhost:1", "-token", "secret")) {
			assertEquals(2, proxy.exitCode());
		}
	}

	@Test
	void logsIntoTheLogDirOrEnds() throws Exception {
		Path plainFile = Files.createFile(this.dir.resolve("programData"));
		// "-logdir" in lower case is still read, so the log file appears there before the missing
		// -hostURL ends the run with 101.
		try (Child logDirInOtherCase = Child.proxy(Map.of(), "-logdir", this.dir.toString());
				Child noLogDir = Child.proxy(Map.of("ProgramData", plainFile.toString()), "-logDir", this.dir.resolve("missing").toString())) {
			assertEquals(101, logDirInOtherCase.exitCode());
			assertTrue(Files.exists(this.dir.resolve("proxy.log.0")));
			assertEquals(7, noLogDir.exitCode());
		}
	}

	/**
	 * Sends an IPC command, then an unsupported one, and waits for the answer to the latter, so
	 * that the first has taken effect.
	 */
	private static void command(Child proxy, String command) throws Exception {
		proxy.send(command);
		proxy.send("sync");
		// Reading this line also takes it off the queue, so later nextLine calls see only later
		// output.
		assertEquals("ipc command 'sync' isn't supported", proxy.nextLine());
	}

	/**
	 * Sends the given parts, each in a write of its own, to the proxy on this machine and reads the
	 * whole answer.
	 * @param from the local address of the client, or null for any
	 * @param to the address of the proxy
	 */
	static byte[] exchange(InetAddress from, InetAddress to, int port, String... parts) throws IOException, InterruptedException {
		try (Socket socket = new Socket()) {
			// A null address binds the wildcard address, and port 0 picks a free local port.
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress(to, port));
			// A proxy that never closes the connection makes readAllBytes fail after 30 seconds
			// instead of blocking the test.
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			for (String part : parts) {
				out.write(part.getBytes());
				out.flush();
				// The pause lets each part reach the proxy in a read of its own, which the
				// split-header test depends on.
				Thread.sleep(300);
			}
			// Reads until the proxy closes the connection, so the result is the whole answer.
			return socket.getInputStream().readAllBytes();
		}
	}
}
