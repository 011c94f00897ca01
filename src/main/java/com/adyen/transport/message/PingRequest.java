/*
 * A ping that carries a serial protocol version as its two-byte payload.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

public class PingRequest extends AbstractMessage {
	private BluetoothSerialVersion version;

	/**
	 * A locally created ping always announces version One.
	 */
	public PingRequest() {
		super(MessageType.pingRequest, true);
		version = BluetoothSerialVersion.One;
	}

	/**
	 * Used by AbstractMessage.parse through reflection; version stays unset until parseData()
	 * fills it from the payload.
	 */
	public PingRequest(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		return version.getBytes();
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		// Throws ParseException unless the payload is exactly one of the two known version byte
		// pairs.
		version = BluetoothSerialVersion.fromValue(b);
	}

	public BluetoothSerialVersion getBluetoothSerialVersion() {
		return version;
	}

}
