/*
 * Lists the two serial protocol versions, each tied to its two-byte wire form, and maps a received
 * payload back to one of them.
 */
package com.adyen.transport.message;

import java.text.ParseException;
import java.util.Arrays;

public enum BluetoothSerialVersion {
	One {
		private final byte[] VERSION1 = new byte[] { 0x00, 0x01 };

		@Override
		public byte[] getBytes() {
			return VERSION1;
		}
	},
	Two {
		private final byte[] VERSION2 = new byte[] { 0x00, 0x02 };

		@Override
		public byte[] getBytes() {
			return VERSION2;
		}
	};

	public abstract byte[] getBytes();

	/**
	 * Compares by content with Arrays.equals; a null array or any other content throws
	 * ParseException.
	 */
	public static BluetoothSerialVersion fromValue(byte[] b) throws ParseException {
		BluetoothSerialVersion version;
		if (Arrays.equals(b, One.getBytes())) {
			version = One;
		} else if (Arrays.equals(b, Two.getBytes())) {
			version = Two;
		} else {
			throw new ParseException("Invalid content/version mismatch", 0);
		}
		return version;
	}
}
