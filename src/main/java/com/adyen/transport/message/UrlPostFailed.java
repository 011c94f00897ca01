/*
 * Reports a failed request for the client or server failure type, with an optional UTF-8 text as
 * the payload.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

public class UrlPostFailed extends AbstractMessage {

	private String message;

	public UrlPostFailed(MessageType mt, Byte connectionId, String message) {
		super(mt, true);
		setConnectionId(connectionId);
		this.message = message;
	}

	public UrlPostFailed(MessageType mt, boolean local) {
		super(mt, local);
	}

	@Override
	protected byte[] constructData() throws IOException {
		// A null message gives a null payload, which construct() sends as zero bytes.
		return message != null ? message.getBytes("UTF8") : null;
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		// An empty payload leaves message null, so a null message is still null after the round
		// trip.
		if (b.length > 0) {
			message = new String(b, "UTF8");
		}
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "UrlPostFailed [MessageType=" + this.getMessageType().name() + ", connectionId=" + getConnectionId() + ", message=" + message + "]";
	}

}
