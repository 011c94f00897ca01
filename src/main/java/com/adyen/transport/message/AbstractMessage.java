/*
 * Frames every message on the wire as one type id byte, one connection id byte, a length field,
 * the payload and one CRC8 byte computed over the payload only. construct() asks the subclass for
 * its payload through constructData() and wraps it in that frame. parse() reads one frame from a
 * stream and checks the length and CRC. It then builds the subclass registered in MessageType
 * through its (MessageType, boolean) constructor, sets the connection id and hands the payload to
 * parseData(). A connection id must be set before construct() is called, or it throws.
 */
package com.adyen.transport.message;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.Util;
import com.adyen.transport.CRC8;
import com.adyen.transport.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.zip.Checksum;

public abstract class AbstractMessage {

	/**
	 * Log tag used only for the debug output in parse().
	 */
	private static final String tag = "adyen-lib-" + AbstractMessage.class.getSimpleName();

	private final MessageType messageType;
	private final boolean localInitiated;

	/**
	 * Starts as null and is filled in later, either by parse() or by a subclass constructor;
	 * volatile makes a value set on one thread visible to another thread that calls construct().
	 */
	private volatile Byte connectionId;

	protected AbstractMessage(MessageType messageType, boolean localInitiated) {
		this.messageType = messageType;
		this.localInitiated = localInitiated;
	}

	/**
	 * May return null; construct() then sends an empty payload.
	 */
	protected abstract byte[] constructData() throws IOException;

	/**
	 * Receives exactly the payload bytes of one frame, after the length and CRC checks in parse()
	 * have passed.
	 */
	protected abstract void parseData(byte[] b) throws IOException, ParseException;

	/**
	 * Lengths below 128 take one byte. Up to 255 they take marker 0x81 plus one byte, so 200
	 * becomes 0x81 0xC8. Up to 65535 they take marker 0x82 plus two big-endian bytes, so 300
	 * becomes 0x82 0x01 0x2C (300/256=1, 300%256=44).
	 */
	protected static void writeLengthBytes(ByteArrayOutputStream buf, int length) {
		if (length < 128) {
			buf.write((byte) length);
		} else if (length < 256) {
			buf.write((byte) 0x81); // 129
			buf.write((byte) length);
		} else if (length < 65536) {
			buf.write((byte) 0x82); // 130
			buf.write((byte) (length / 256));
			buf.write((byte) (length % 256));
		}

	}

	/**
	 * Reverses writeLengthBytes. After marker 0x81 the next byte is the length; after marker 0x82
	 * the next two bytes are high and low, so 0x01 0x2C gives 1*256+44=300. Otherwise the first
	 * byte itself is the length. A negative result is rejected by parse().
	 */
	protected static int getLengthFromLengthBytes(InputStream in) throws IOException {
		int length;
		byte firstLengthByte = (byte) in.read();
		// firstLengthByte is sign-extended, so the marker bytes 0x81 / 0x82 compare as -127 / -126
		if ((firstLengthByte & ~0x7e) == -127) {
			length = in.read();
		} else if ((firstLengthByte & ~0x7d) == -126) {
			length = in.read() * 256 + in.read();
		} else {
			length = firstLengthByte;
		}
		return length;
	}

	/**
	 * Writes the frame in this fixed order: type id, connection id, length, payload, CRC. For a
	 * version One PingRequest the bytes are 0x01, id, 0x02, 0x00, 0x01, crc.
	 */
	public final byte[] construct() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = constructData();
		if (data == null) {
			data = new byte[] {};
		}
		try {
			bos.write(messageType.getMessageTypeId());
			// The type byte is already written to the local buffer at this point; that buffer is
			// discarded when the exception is thrown.
			if (connectionId == null) {
				throw new IOException("Message doesnot contain a connectionId");
			}
			bos.write(connectionId);
			writeLengthBytes(bos, data.length);
			bos.write(data);
			// The checksum covers only the payload, not the type, connection id or length bytes,
			// and parse() checks it the same way.
			Checksum checksum = new CRC8();
			checksum.update(data, 0, data.length);
			bos.write((byte) (checksum.getValue() & 0xFF));
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}

	/**
	 * Reads one frame and returns a fully parsed subclass instance marked as not locally
	 * initiated. Stream end or a null stream becomes IOException("Connection closed"); an unknown
	 * type, a bad length or a short read becomes ParseException; a CRC mismatch becomes
	 * IOException.
	 */
	public static AbstractMessage parse(InputStream in) throws IOException, ParseException {
		int messageTypeId = -1;
		if (in != null) {
			messageTypeId = in.read();
		}
		// read() returns -1 at end of stream, so a closed connection is reported before any
		// further bytes are read.
		if (messageTypeId == -1) {
			throw new IOException("Connection closed");
		}
		MessageType mt = MessageType.toMessageType(messageTypeId);
		if (mt == null) {
			throw new ParseException("Unknown messageType " + messageTypeId, 1);
		}
		byte connectionId = (byte) in.read();
		int length = getLengthFromLengthBytes(in);
		if (length < 0) {
			throw new ParseException("MessageType: " + mt.name() + " Invalid length " + length, 0);
		}
		byte[] data = new byte[length];
		// A zero-length payload skips the read and leaves an empty array, which still goes through
		// the CRC check.
		if (length > 0) {
			int read = SocketUtil.read(in, data, 0, length);
			if (read != length) {
				// The number of bytes actually read is passed as the error offset of the
				// exception.
				throw new ParseException("MessageType: " + mt.name() + " Failed to read data got:" + read + " expected:" + length, read);
			}
		}
		if (AdyenBuildConfig.DEBUG)
			Log.d(tag, "MessageType: " + mt.name() + " data: " + Util.getCondensedString(new String(data)) + " length:" + length);

		Checksum checksum = new CRC8();
		checksum.update(data, 0, data.length);
		// Both sides are masked to the low 8 bits and compared as signed bytes, so the int from
		// read() and the long checksum line up.
		byte expectedcrc = (byte) (checksum.getValue() & 0xFF);
		int crc = in.read();
		if (expectedcrc != (byte) (crc & 0xFF)) {
			throw new IOException("CRC ERROR expected:" + expectedcrc + " received:" + (byte) (crc & 0xFF));
		}

		try {
			// Every class registered in MessageType must declare a (MessageType, boolean)
			// constructor for this lookup to succeed; each subclass shown here does.
			@SuppressWarnings("unchecked")
			Constructor<? extends AbstractMessage> c = (Constructor<? extends AbstractMessage>) mt.getCls()
					.getDeclaredConstructor(new Class[] { MessageType.class, boolean.class });
			AbstractMessage abs = c.newInstance(mt, false);
			// The connection id is set before parseData() runs, so subclass parsing can already
			// read it.
			abs.setConnectionId(connectionId);
			abs.parseData(data);
			return abs;
		} catch (NoSuchMethodException e) {
			throw new IOException("MessageType: " + mt.name() + " Calling constructor for MessageType:" + mt.name() + " failed " + e.getMessage());
		} catch (SecurityException e) {
			throw new IOException("MessageType: " + mt.name() + " Calling constructor for MessageType:" + mt.name() + " failed " + e.getMessage());
		} catch (InstantiationException e) {
			throw new IOException("MessageType: " + mt.name() + " Calling constructor for MessageType:" + mt.name() + " failed " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IOException("MessageType: " + mt.name() + " Calling constructor for MessageType:" + mt.name() + " failed " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new IOException("MessageType: " + mt.name() + " Calling constructor for MessageType:" + mt.name() + " failed " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException("MessageType: " + mt.name() + " Calling constructor for MessageType:" + mt.name() + " failed " + e.getMessage());
		}
	}

	public final MessageType getMessageType() {
		return messageType;
	}

	public final boolean isLocalInitiated() {
		return localInitiated;
	}

	public void setConnectionId(Byte connectionId) {
		this.connectionId = connectionId;
	}

	public Byte getConnectionId() {
		return connectionId;
	}

	@Override
	public String toString() {
		return "AbstractMessage [messageType=" + messageType + ", localInitiated=" + localInitiated + ", connectionId=" + connectionId + "]";
	}

	/**
	 * Only the connection id, the direction flag and the type are hashed, not the payload, which
	 * keeps this consistent with equals().
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + (localInitiated ? 1231 : 1237);
		result = prime * result + ((messageType != null) ? messageType.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means that instances of two different subclasses are never equal,
		// even with the same type and id.
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Two messages with the same type, id and direction are equal even when their payloads
		// differ.
		AbstractMessage other = (AbstractMessage) obj;
		if (connectionId == null) {
			if (other.connectionId != null) {
				return false;
			}
		} else if (!connectionId.equals(other.connectionId)) {
			return false;
		}
		if (localInitiated != other.localInitiated) {
			return false;
		}
		if (messageType != other.messageType) {
			return false;
		}
		return true;
	}

}
