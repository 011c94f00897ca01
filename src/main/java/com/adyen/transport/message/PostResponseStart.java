/*
 * Carries the start of a response: a status code, a content length and headers, packed into one
 * opaque payload. Received payloads are stored without being decoded.
 */
package com.adyen.transport.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostResponseStart extends AbstractMessage {
	private byte[] bytes;

	public PostResponseStart(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	/**
	 * The payload is built once here and is then sent unchanged by constructData().
	 */
	public PostResponseStart(Byte connectionId, int responseCode, int contentLength, Map<String,List<String>> headers) {
		super(MessageType.postResponseStart, true);
		setConnectionId(connectionId);

		// ByteBuffer writes big-endian, so response code 200 becomes 0x00 0xC8 and content length
		// 1024 becomes 0x00 0x00 0x04 0x00.
		byte[] responseCodeBytes = ByteBuffer.allocate(2).putShort((short) responseCode).array();
		byte[] contentLengthBytes = ByteBuffer.allocate(4).putInt(contentLength).array();

		Map<String, String> headerMap = new HashMap<>();

		// Only the first value of each header is kept; further values are dropped.
		for (String key : headers.keySet()) {
			headerMap.put(key, headers.get(key).get(0));
		}

		// Headers use the same key=URL-encoded-value format that UrlPostSetup uses.
		byte[] headersBytes = UrlPostSetup.mapToBytes(headerMap);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] output = null;

		try {
			outputStream.write(responseCodeBytes);
			outputStream.write(contentLengthBytes);
			outputStream.write(headersBytes);
			output = outputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.bytes = output;
	}

	@Override
	protected byte[] constructData() throws IOException {
		return bytes;
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		// Keeps the received array as it is, without splitting out the code, length or headers.
		bytes = b;
	}
}
