/*
 * Parses hexadecimal text into short, int or byte values, logging and returning 0 when the text is
 * not valid hex.
 */
package com.obsanor.lib.util;

import com.obsanor.lib.diagnostics.ATLog;

public class StringConvert {
	private static final String TAG = StringConvert.class.getSimpleName();

	// Values are always parsed as hexadecimal; the second argument is only logged
	public static short getShort(String src, int radix) {
		try {
			return (short) (Integer.parseInt(src, 16) & 0xFFFF);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getShort([%s], %d) - Failed to parse", src, radix);
			return 0;
		}
	}

	public static int getInteger(String src, int radix) {
		try {
			// Parsing as long then narrowing lets full 32-bit hex such as "FFFFFFFF" come back as
			// -1 instead of failing.
			return (int) (Long.parseLong(src, 16));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInteger([%s], %d) - Failed to parse", src, radix);
			return 0;
		}
	}

	public static byte getByte(String src, int radix) {
		try {
			return (byte) (Integer.parseInt(src, 16) & 0xFF);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getByte([%s], %d) - Failed to parse", src, radix);
			return 0;
		}
	}
}
