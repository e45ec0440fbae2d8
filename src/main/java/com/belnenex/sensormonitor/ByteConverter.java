package com.belnenex.sensormonitor;

/**
 * Big-endian conversions between numbers and bytes for the sensor packets.
 */
public class ByteConverter {

	/** The float whose bits are the first four of the bytes. */
	public static float toFloat(byte[] bytes) {
		return Float.intBitsToFloat(toInt(bytes, 0, 3));
	}

	/** The int of bytes[start..end], both ends inclusive. */
	public static int toInt(byte[] bytes, int start, int end) {
		int value = 0;
		for (int i = start; i <= end; i++) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}

	/** The four bytes of the float's bits. */
	public static byte[] toBytes(float value) {
		return toBytes(Float.floatToIntBits(value), 4);
	}

	/** The lowest length bytes of value. */
	public static byte[] toBytes(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--, value >>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}
}
