/*
 * Answers a ping with the fixed payload 0x00 0x01 and rejects any received response whose payload
 * differs.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

public class PingResponse extends AbstractMessage {
	/**
	 * Holds the same bytes as BluetoothSerialVersion.One. The one static array is returned to
	 * every caller of constructData().
	 */
	private static final byte[] VERSION = new byte[] { 0x00, 0x01 };

	/**
	 * Sets the connection id here so that the response can be constructed right away.
	 */
	public PingResponse(Byte connectionId) {
		super(MessageType.pingResponse, true);
		setConnectionId(connectionId);
	}

	public PingResponse(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		return VERSION;
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		if (!Arrays.equals(b, VERSION)) {
			// The payload is rendered with the platform default charset only for the error text.
			throw new ParseException("Invalid content/version mismatch " + new String(b), 0);
		}
	}
}
