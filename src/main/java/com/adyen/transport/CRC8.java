package com.adyen.transport;

import java.util.zip.Checksum;

/**
 * CRC-8 over the payload of a link frame (see AbstractMessage): polynomial x^8 + x^2 + x + 1
 * (0x07), start value 0, bits taken most significant first, no final xor. "123456789" gives 0xF4.
 */
public class CRC8 implements Checksum {

    private static final int POLYNOMIAL = 0x07;

    private int crc = 0;

    @Override
    public void update(int b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            if ((crc & 0x80) != 0) {
                crc = ((crc << 1) ^ POLYNOMIAL) & 0xFF;
            } else {
                crc = (crc << 1) & 0xFF;
            }
        }
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            update(b[i]);
        }
    }

    @Override
    public long getValue() {
        return crc;
    }

    @Override
    public void reset() {
        crc = 0;
    }
}
