package com.belnenex.sensormonitor;

/**
 * Big-endian conversions between numbers and bytes for the sensor packets.
 */
public class ByteConverter {

	/** The float whose bits are the first four bytes of b. */
	public static float toFloat(byte[] b) {
		return Float.intBitsToFloat(toInt(b, 0, 3));
	}

	/** The int of bytes start..end of b, both inclusive. */
	public static int toInt(byte[] b, int start, int end) {
		int value = 0;
		for (int i = start; i <= end; i++) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	/** The four bytes of the float's bits. */
	public static byte[] toBytes(float f) {
		return toBytes(Float.floatToIntBits(f), 4);
	}

	/** The lowest length bytes of value. */
	public static byte[] toBytes(int value, int length) {
		byte[] b = new byte[length];
		for (int i = length - 1; i >= 0; i--, value >>= 8) {
			b[i] = (byte) value;
		}
		return b;
	}
}
