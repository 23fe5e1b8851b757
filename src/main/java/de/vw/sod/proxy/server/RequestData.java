/*
 * Splits a chunk of HTTP traffic into header and body bytes, so the header can be read or replaced
 * before the chunk is passed on. A chunk whose first line looks like an HTTP request or status
 * line is buffered until the CR LF CR LF terminator arrives, with later chunks appended by
 * addData. Other chunks are kept whole as body. toByteArray rejoins header and body; the header
 * excludes the terminator, which stays at the start of the body.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.exception.ProxyBaseException.ProxyErrorID;
import de.vw.sod.proxy.server.forwarder.Forwarder;

import java.util.Arrays;

public class RequestData {

	private byte[] bHeaderData;
	private byte[] bBodyData;
	private int length;
	private boolean isHeaderData;
	private byte[] incompleteHeaderBuffer = new byte[0];

	/**
	 * Example: GET / HTTP/1.1, CR LF, Host: a, CR LF CR LF, body (31 bytes) has its terminator at
	 * index 23, so the header is bytes 0 to 22 and the body is the 8 bytes from 23. Without a
	 * terminator only the buffer is filled and the header and body fields stay unset.
	 */
	public RequestData(byte[] bData, int length) {
		this.length = length;

		int endOfHeaderIndex = getIndexOfHeaderEnd(bData, length);
		byte[] firstLineData = getFirstLine(bData, length);
		boolean isHeaderData = isHttpHeader(firstLineData);
		if (isHeaderData && endOfHeaderIndex == -1) {
			// header without block end -> keep data until the header is complete
			incompleteHeaderBuffer = Arrays.copyOfRange(bData, 0, length);
		} else if (endOfHeaderIndex > -1 && isHeaderData) {
			// header complete -> store header and body data separately
			this.isHeaderData = true;
			bHeaderData = Arrays.copyOfRange(bData, 0, endOfHeaderIndex);
			bBodyData = Arrays.copyOfRange(bData, endOfHeaderIndex, length);
		} else {
			this.isHeaderData = false;
			bHeaderData = new byte[0];
			bBodyData = Arrays.copyOfRange(bData, 0, length);
		}
	}

	public void addData(byte[] bData, int length) throws ProxyBaseException {
		byte[] bNewData = new byte[length];
		System.arraycopy(bData, 0, bNewData, 0, length);

		// update length
		this.length = length;

		int endOfHeaderIndex = getIndexOfHeaderEnd(bNewData, length);

		// store remaining data if header is incomplete
		if (incompleteHeaderBuffer.length > 0) {
			byte[] newDataWithIncomplHeader = new byte[incompleteHeaderBuffer.length + bNewData.length];
			System.arraycopy(
					incompleteHeaderBuffer, 0,
					newDataWithIncomplHeader, 0,
					incompleteHeaderBuffer.length);
			System.arraycopy(
					bNewData, 0,
					newDataWithIncomplHeader, incompleteHeaderBuffer.length,
					bNewData.length);
			incompleteHeaderBuffer = newDataWithIncomplHeader;
			// the header end may span the boundary between buffered and new data
			endOfHeaderIndex = getIndexOfHeaderEnd(newDataWithIncomplHeader, newDataWithIncomplHeader.length);
			if (endOfHeaderIndex > -1) {
				// header is complete -> reset buffer for further usage
				bNewData = incompleteHeaderBuffer;
				incompleteHeaderBuffer = new byte[0];
			} else {
				// The size limit is checked only while a header is being buffered; exceeding it
				// raises INVALID_HTTP_HEADER, which ConnectionHandler answers with 431.
				if (newDataWithIncomplHeader.length > Forwarder.MAX_HTTP_HEADER_SIZE) {
					throw new ProxyBaseException(
							ProxyErrorID.INVALID_HTTP_HEADER,
							"maximum size of header data exceeded");
				}
				// The header is still incomplete, so the header, body and header flag keep their
				// earlier values until a later chunk completes it.
				return;
			}
		}

		endOfHeaderIndex = getIndexOfHeaderEnd(bNewData, bNewData.length);
		byte[] firstLineData = getFirstLine(bNewData, bNewData.length);
		boolean isHeaderData = isHttpHeader(firstLineData);
		if (endOfHeaderIndex > -1 && isHeaderData) {
			// header complete -> store header and body data separately
			this.isHeaderData = true;
			bHeaderData = Arrays.copyOfRange(bNewData, 0, endOfHeaderIndex);
			bBodyData = Arrays.copyOfRange(bNewData, endOfHeaderIndex, bNewData.length);
			this.length = bNewData.length;
		} else if (isHeaderData) {
			// header without block end -> keep data until the header is complete
			this.isHeaderData = false;
			incompleteHeaderBuffer = bNewData;
		} else {
			this.isHeaderData = false;
			bHeaderData = new byte[0];
			bBodyData = Arrays.copyOfRange(bNewData, 0, bNewData.length);
			this.length = bNewData.length;
		}
	}

	public byte[] toByteArray() {
		byte[] bNewData = new byte[bHeaderData.length + bBodyData.length];
		System.arraycopy(
				bHeaderData, 0,
				bNewData, 0,
				bHeaderData.length);
		System.arraycopy(
				bBodyData, 0,
				bNewData, bHeaderData.length,
				bBodyData.length);
		return bNewData;
	}

	public int getLength() {
		return length;
	}

	public String getHttpHeader() {
		return isHttpHeader() ? new String(bHeaderData) : "";
	}

	public void setHttpHeader(String header) {
		// The body length comes from the old header: length 31 with a 23-byte header gives body 8,
		// and a new 30-byte header then makes length 38. getBytes uses the platform default
		// charset, as does the String constructor in getHttpHeader.
		int bodyLength = getLength() - bHeaderData.length;
		bHeaderData = header.getBytes();
		length = bodyLength + bHeaderData.length;
	}

	// returns the index of the first CR/LF/CR/LF sequence or -1
	private int getIndexOfHeaderEnd(byte[] data, int length) {
		for (int i = 0; i + 3 < length; i++) {
			if (data[i] == 13 && data[i + 1] == 10 && data[i + 2] == 13 && data[i + 3] == 10) {
				return i;
			}
		}
		return -1;
	}

	public boolean isHttpHeader() {
		return isHeaderData;
	}

	public static boolean isHttpHeader(byte[] data) {
		String dataStr = new String(data).toUpperCase();
		// Upper-casing first makes the match case-insensitive. A request line must start with a
		// listed method and end with a version such as HTTP/1.1. A status line needs a one-digit
		// minor version and a three-digit code, as in HTTP/1.1 200 OK.
		return dataStr.matches("^(GET|POST|HEAD|PUT|CONNECT|DELETE|HTTP)\\s.*HTTP/[0-9]+\\.[0-9]+$") // request
				|| dataStr.matches("^HTTP/[0-9]+\\.[0-9]\\s[0-9][0-9][0-9]\\s.*"); // response
	}

	public static byte[] getFirstLine(byte[] data, int length) {
		int firstPos = 0;
		int i = 0;
		for (i = 0; i + 1 < length; i++) {
			// Only a CR LF at position 0 is skipped, so the line then starts at index 2. Without a
			// later CR LF the result is empty, which isHttpHeader rejects, so a chunk with no line
			// end counts as body.
			if (i == 0 && data[i] == 13 && data[i + 1] == 10) { // remove leading CR/LF
				firstPos = 2;
			} else if (data[i] == 13 && data[i + 1] == 10) { // return first line
				return Arrays.copyOfRange(data, firstPos, i);
			}
		}
		return new byte[0];
	}

	public boolean isIncompleteHeader() {
		return incompleteHeaderBuffer.length > 0;
	}

	public String getIncompleteHeader() {
		return isIncompleteHeader() ? new String(incompleteHeaderBuffer) : "";
	}

}
