/*
 * Carries one raw chunk of request or response body for whichever data message type it is built
 * with.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

public class UrlPostData extends AbstractMessage {
	private byte[] bytes;

	/**
	 * Clones the given array, so the caller can reuse its buffer after creating the message.
	 */
	public UrlPostData(MessageType mt, Byte connectionId, byte[] bytes) {
		super(mt, true);
		setConnectionId(connectionId);
		this.bytes = bytes.clone();
	}

	public UrlPostData(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		return bytes;
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		// Stores the received payload array directly, without copying it.
		this.bytes = b;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
