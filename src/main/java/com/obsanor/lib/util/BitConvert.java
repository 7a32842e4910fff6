/*
 * Converts between byte arrays and ASCII text, parsing numbers out of ASCII digits and building
 * ASCII digits from ints and booleans, and also reads and writes a hex form whose first byte
 * carries the byte count. Each failing conversion is logged through ATLog with a dump of the input
 * and then rethrown to the caller.
 */
package com.obsanor.lib.util;

import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.diagnostics.Dump;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class BitConvert {
	private static final String TAG = BitConvert.class.getSimpleName();

	/**
	 * Reads a count from the low 7 bits of data[offset], caps it at length - 1 so it stays inside
	 * the given span, and renders that many following bytes as uppercase hex pairs; for {0x82,
	 * 0x1A, 0x2B} at offset 0 with length 3 the count is 2 and the result is "1A2B".
	 */
	public static String getHexString(byte[] data, int offset, int length) {
		StringBuilder builder = new StringBuilder();
		int size = (data[offset] & 0x7F);
		if (size > (length - 1)) {
			size = (length - 1);
		}

		for (int index = 0; index < size; index++) {
			builder.append(String.format(Locale.US, "%02X", data[offset + (index + 1)]));
		}
		return builder.toString();
	}

	public static byte[] getHexBytes(String hexDigit) {
		if (hexDigit == null) {
			return null;
		}

		// Characters are taken in pairs, so an odd trailing character is dropped; "1A2B" gives
		// {0x82, 0x1A, 0x2B}, the header holding the count 2 with the high bit set, which is the
		// form getHexString reads back.
		int length = hexDigit.length() / 2;
		byte[] byteValue = new byte[length + 1];
		byteValue[0] = (byte) (length | 0x80);
		for (int index = 0; index < length; index++) {
			byteValue[index + 1] = (byte) Integer.parseInt(hexDigit.substring((index * 2), (index * 2) + 2), 16);
		}
		return byteValue;
	}

	public static String getString(byte[] data) throws Exception {
		try {
			return new String(data, "ASCII");
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getString([%s]) - Failed to get string", Dump.dump(data));
			throw e;
		}
	}

	public static String getString(byte[] data, int offset, int length) throws Exception {
		try {
			return new String(data, offset, length, "ASCII");
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getString([%s], %d, %d) - Failed to get string", Dump.dump(data), offset, length);
			throw e;
		}
	}

	/**
	 * Parses the whole array as ASCII decimal text; a NumberFormatException from Integer.parseInt
	 * is logged and rethrown.
	 */
	public static int getInteger(byte[] data) throws Exception {
		try {
			return Integer.parseInt(getString(data));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInteger([%s]) - Failed to get integer", Dump.dump(data));
			throw e;
		}
	}

	public static int getInteger(byte[] data, int offset, int length) throws Exception {
		try {
			return Integer.parseInt(getString(data, offset, length));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInteger([%s], %d, %d) - Failed to get integer", Dump.dump(data), offset, length);
			throw e;
		}
	}

	public static int getInteger(byte[] data, int radix) throws Exception {
		try {
			return Integer.parseInt(getString(data), radix);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInteger([%s], %d) - Failed to get integer", Dump.dump(data), radix);
			throw e;
		}
	}

	public static int getInteger(byte[] data, int offset, int length, int radix) throws Exception {
		try {
			return Integer.parseInt(getString(data, offset, length), radix);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInteger([%s], %d, %d, %d) - Failed to get integer", Dump.dump(data), offset,
					length, radix);
			throw e;
		}
	}

	public static long getLong(byte[] data) throws Exception {
		try {
			return Long.parseLong(getString(data));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLong([%s]) - Failed to get long", Dump.dump(data));
			throw e;
		}
	}

	public static long getLong(byte[] data, int radix) throws Exception {
		try {
			return Long.parseLong(getString(data), radix);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLong([%s], %d) - Failed to get long", Dump.dump(data), radix);
			throw e;
		}
	}

	/**
	 * Any positive parsed number is true; zero and negative numbers are false, and non-numeric
	 * text throws from getInteger.
	 */
	public static boolean getBoolean(byte[] data) throws Exception {
		return (getInteger(data) > 0 ? true : false);
	}

	public static byte[] getBytes(String src) throws Exception {
		try {
			return src.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			ATLog.e(TAG, e, "ERROR. getBytes([%s]) - Failed to convert from string", src);
			throw e;
		}
	}

	public static byte[] getBytes(int value) throws Exception {
		return getBytes(String.format(Locale.US, "%d", value));
	}

	public static byte[] getBytes(boolean value) throws Exception {
		return getBytes(value ? "1" : "0");
	}

	public static byte[] getAddDataLength(byte[] dataBuffer) throws Exception {
		try {
			byte[] data = new byte[dataBuffer.length + 1];
			// Only the low 8 bits of the length fit in the prefix byte, so a 300-byte buffer is
			// prefixed with 44.
			data[0] = (byte) (dataBuffer.length & 0xFF);
			System.arraycopy(dataBuffer, 0, data, 1, dataBuffer.length);
			return data;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getAddDataLength([%s]) - Failed to add binary length", Dump.dump(dataBuffer));
			throw e;
		}
	}
}
