/*
 * Acknowledges a PostResponseStart with a one-byte status. When received, the status and the raw
 * byte are kept; when sent, the given bytes are used as they are.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

public class PostResponseStartAck  extends AbstractMessage {
	public enum Status {

		/**
		 * Wire codes 0x01 to 0x03.
		 */
		Ok((byte) 0x01), Closed((byte) 0x02),Final((byte) 0x03);
		byte code;

		private Status(byte code) {
			this.code = code;
		}
	}

	private Status status;
	private byte[] bytes;

	public PostResponseStartAck(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	/**
	 * Copies the given array, so later changes by the caller do not alter the message; the status
	 * field stays unset on this path.
	 */
	public PostResponseStartAck(MessageType mt, Byte connectionId, byte[] bytes) {
		super(mt, true);
		setConnectionId(connectionId);
		this.bytes = bytes.clone();
	}

	@Override
	protected byte[] constructData() throws IOException {
		return bytes;
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		if (b.length != 1) {
			throw new ParseException("Expected only 1 byte, not " + b.length, 0);
		}
		for (Status st : Status.values()) {
			if (st.code == b[0]) {
				this.status = st;
				bytes = b;
				return;
			}
		}
		throw new ParseException("Unmapped status received " + b[0], 0);
	}

}
