/*
 * Calls the forwarder's static request-line helpers directly with a config from
 * ProxyConfigTest.config, checking what path and query reach the host under a static and a dynamic
 * host path.
 */
package de.vw.sod.proxy.server.forwarder;

import static de.vw.sod.proxy.ProxyConfigTest.config;
import static de.vw.sod.proxy.server.forwarder.ClientToHostForwarder.getModifiedRequestLine;
import static de.vw.sod.proxy.server.forwarder.ClientToHostForwarder.getModifiedRequestLineUri;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.sod.proxy.ProxyConfig;

import org.junit.jupiter.api.Test;

/**
 * The rewriting of the request line for the host.
 */
class ClientToHostForwarderTest {

	@Test
	void staticHostPathTakesTheDocumentName() {
		// With a static host path only the last segment of the client's path is kept, still
		// percent-encoded, and the query is dropped.
		ProxyConfig config = config("-hostURL", "https://localhost:8443/res/1/", "-token", "t", "-useStaticHostPath", "true");

		assertEquals("https://localhost:8443/res/1/c%20d.zip", getModifiedRequestLineUri(config, "http://other/app/c%20d.zip?x=1"));
		// A path ending in a slash has no document name, which leaves the host URL's own path.
		assertEquals("https://localhost:8443/res/1/", getModifiedRequestLineUri(config, "http://other/app/"));
	}

	@Test
	void dynamicHostPathKeepsPathAndQuery() {
		ProxyConfig config = config("-hostURL", "https://localhost:8443/res", "-token", "t");

		// A dynamic path keeps the client's path and query but takes the host's scheme and
		// authority; the host URL's path "/res" is not added.
		assertEquals("GET https://localhost:8443/app/package.zip?x=1 HTTP/1.1", getModifiedRequestLine(config, "GET http://other/app/package.zip?x=1 HTTP/1.1"));
		// A URI without scheme and authority is left as it is.
		assertEquals("/app/package.zip", getModifiedRequestLineUri(config, "/app/package.zip"));
		// A request line with two spaces between its parts is passed through unchanged.
		assertEquals("GET  /a HTTP/1.1", getModifiedRequestLine(config, "GET  /a HTTP/1.1"));
	}
}
