/*
 * Builds log text from arrays. Bytes become two uppercase hex digits joined by spaces, ints become
 * eight hex digits and objects their toString, the last two joined by ", ". A null array gives an
 * empty string.
 */
package com.obsanor.lib.diagnostics;

import java.util.Locale;

/**
 * Text of byte, int and object arrays for log lines. Bytes are two hex digits separated by spaces.
 */
public class Dump {

	public static String dump(byte[] data) {
		if (data == null) {
			return "";
		}
		return dump(data, 0, data.length);
	}

	public static String dump(byte[] data, int length) {
		return dump(data, 0, length);
	}

	public static String dump(byte[] data, int offset, int length) {
		if (data == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		// The end is clipped to the array length, so {0x0A, 0xFF} with offset 0 and length 5 gives
		// "0A FF".
		int end = Math.min(data.length, offset + length);
		for (int i = offset; i < end; i++) {
			if (i > offset) {
				builder.append(' ');
			}
			// Masking with 0xFF makes the byte unsigned, so -1 prints as FF rather than FFFFFFFF.
			builder.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
		}
		return builder.toString();
	}

	public static String dump(int[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			// Negative values print in two's complement, for example -1 as FFFFFFFF.
			builder.append(String.format(Locale.US, "%08X", data[i]));
		}
		return builder.toString();
	}

	public static String dump(Object[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(data[i]);
		}
		return builder.toString();
	}
}
