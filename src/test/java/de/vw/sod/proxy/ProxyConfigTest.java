/*
 * Builds ProxyConfig objects straight from argument arrays and checks how keys and values are read
 * and which host URL, path and port are derived from them.
 */
package de.vw.sod.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules by which ProxyConfig reads the arguments and derives the host's parts.
 */
public class ProxyConfigTest {

	/**
	 * @return the configuration of the given arguments, logging into a temporary folder
	 */
	public static ProxyConfig config(String... args) {
		try {
			// Each config gets a fresh temporary -logDir first, with the test's arguments after
			// it.
			List<String> all = new ArrayList<>(List.of("-logDir", Files.createTempDirectory("proxy-log").toString()));
			all.addAll(List.of(args));
			return new ProxyConfig(all.toArray(new String[0]));
		} catch (IOException e) {
			// The unchecked wrap lets tests elsewhere, such as ClientToHostForwarderTest, call
			// this without declaring IOException.
			throw new UncheckedIOException(e);
		}
	}

	@Test
	void httpBecomesHttpsUnlessAllowed() {
		ProxyConfig config = config("-hostURL", "http://localhost/api");

		assertEquals("http://localhost/api", config("-hostURL", "http://localhost/api", "-allowHttp", "true").getHostURLAsString());
		// Without -allowHttp the scheme becomes https; the host path gains a trailing slash,
		// "/api" giving "/api/", and the port defaults to 443.
		assertEquals("https://localhost/api", config.getHostURLAsString());
		assertEquals("/api/", config.getHostPath());
		assertEquals(443, config.getHostPort());
	}

	@Test
	void readsKeysInAnyCaseAndKeepsDefaultsForBadValues() {
		// Keys match in any case; "abc" is no number, so the proxy port stays 8080.
		ProxyConfig config = config("-HOSTURL", "https://localhost:8443", "-Token", "secret", "-hostaccesscheckpath", "status", "-PROXYPORT", "abc");

		assertEquals("https://localhost:8443", config.getHostURLAsString());
		assertEquals("secret", config.getToken());
		// "status" gains a leading slash, and a URL without a path gives the host path "/".
		assertEquals("/status", config.getHostAccessCheckPath());
		assertEquals("/", config.getHostPath());
		assertEquals(8080, config.getProxyPort());
	}
}
