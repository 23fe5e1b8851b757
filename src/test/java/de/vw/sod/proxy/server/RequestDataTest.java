/*
 * Feeds RequestData whole or split reads and checks how it separates the header from the body,
 * holds a header that is still open, and keeps its length in step with a replaced header.
 */
package de.vw.sod.proxy.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The split of a read into header and body, and the holding of a header split over reads.
 */
class RequestDataTest {

	@Test
	void holdsASplitHeaderUntilComplete() throws Exception {
		// The first part ends with a single CRLF and no blank line, so the header is still open.
		byte[] first = "GET /a HTTP/1.1\r\nHost: x\r\n".getBytes();
		byte[] second = "\r\nbody".getBytes();
		RequestData data = new RequestData(first, first.length);
		assertTrue(data.isIncompleteHeader());

		data.addData(second, second.length);

		assertFalse(data.isIncompleteHeader());
		// The header text stops before the blank line, without its CRLFs.
		assertEquals("GET /a HTTP/1.1\r\nHost: x", data.getHttpHeader());
		// Only the first getLength bytes are compared, which hold the whole request joined from
		// both reads.
		assertEquals("GET /a HTTP/1.1\r\nHost: x\r\n\r\nbody", new String(data.toByteArray(), 0, data.getLength()));

		// The same object takes a new request: a fresh open header makes it incomplete again, and
		// completing it yields that header once more.
		data.addData(first, first.length);
		assertTrue(data.isIncompleteHeader());
		data.addData(second, second.length);
		assertEquals("GET /a HTTP/1.1\r\nHost: x", data.getHttpHeader());
	}

	@Test
	void passesDataThatIsNoHeaderUntouched() {
		// The first line is no request line, so the bytes pass as read although they contain a
		// blank line.
		byte[] body = "no header\r\n\r\nmore".getBytes();
		RequestData data = new RequestData(body, body.length);

		assertFalse(data.isHttpHeader());
		assertArrayEquals(body, data.toByteArray());
	}

	@Test
	void lengthFollowsANewHeader() {
		byte[] request = "GET /a HTTP/1.1\r\nHost: x\r\n\r\nbody".getBytes();
		RequestData data = new RequestData(request, request.length);

		// The new header is longer than the old one, so the length must grow with it for the body
		// to stay whole.
		data.setHttpHeader("GET /longer HTTP/1.1\r\nHost: y");

		assertEquals(data.toByteArray().length, data.getLength());
		assertEquals("GET /longer HTTP/1.1\r\nHost: y\r\n\r\nbody", new String(data.toByteArray()));
	}
}
