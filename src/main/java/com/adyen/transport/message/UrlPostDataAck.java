/*
 * Acknowledges a data chunk with a one-byte status whose codes run from 0x01 to 0x03. The same
 * class serves all four data acknowledgement types.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

public class UrlPostDataAck extends AbstractMessage {
	public enum Status {

		Ok((byte) 0x01), Closed((byte) 0x02),Final((byte) 0x03);
		byte code;

		private Status(byte code) {
			this.code = code;
		}
	}

	private Status status;

	/**
	 * The caller picks which acknowledgement type mt is.
	 */
	public UrlPostDataAck(MessageType mt, Byte connectionId, Status status) {
		super(mt, true);
		setConnectionId(connectionId);
		this.status = status;
	}

	public UrlPostDataAck(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		// The payload is always exactly one byte, the status code.
		return new byte[] { status.code };
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		if (b.length != 1) {
			throw new ParseException("Expected only 1 byte, not " + b.length, 0);
		}
		for (Status st : Status.values()) {
			if (st.code == b[0]) {
				this.status = st;
				return;
			}
		}
		throw new ParseException("Unmapped status received " + b[0], 0);
	}

	public Status getStatus() {
		return status;
	}

}
