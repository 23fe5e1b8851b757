package de.vw.sod.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy's jobs, each run through the main class in a child JVM as the spawning program runs it.
 */
class MainSodProxyTest {

	@TempDir
	Path dir;

	@Test
	void forwardsOverTlsWithTokenAndStaticHostPathUntilExit() throws Exception {
		byte[] file = new byte[256];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) i;
		}
		Files.createDirectories(this.dir.resolve("updates"));
		Files.write(this.dir.resolve("updates/package.zip"), file);
		int hostPort = Child.freePort();
		int proxyPort = Child.freePort();
		try (Child backend = Child.backend("https", hostPort, this.dir, "secret");
				Child proxy = Child.proxy(Map.of(), "-proxyPort", "" + proxyPort, "-hostURL", "https://localhost:" + hostPort + "/updates/",
						"-token", "secret", "-hostAccessCheckPath", "updates/package.zip", "-useStaticHostPath", "true")) {
			assertEquals("STARTED", proxy.nextLine());
			assertTrue(backend.nextLine().startsWith("GET /updates/package.zip "));

			byte[] answer = exchange(null, proxyPort, "GET http://localhost/app/package.zip HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");

			assertEquals("GET https://localhost:" + hostPort + "/updates/package.zip Host: localhost:" + hostPort + " -> 200", backend.nextLine());
			assertTrue(new String(answer).startsWith("HTTP/1.1 200 OK\r\n"));
			assertArrayEquals(file, Arrays.copyOfRange(answer, answer.length - file.length, answer.length));
			proxy.send("exit");
			assertEquals("proxy stopped", proxy.nextLine());
			assertEquals(0, proxy.exitCode());
		}
	}

	/**
	 * Sends the given parts, each in a write of its own, to the proxy on this machine and reads the
	 * whole answer.
	 * @param from the local address of the client, or null for any
	 */
	static byte[] exchange(InetAddress from, int port, String... parts) throws IOException, InterruptedException {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			for (String part : parts) {
				out.write(part.getBytes());
				out.flush();
				Thread.sleep(300);
			}
			return socket.getInputStream().readAllBytes();
		}
	}
}
