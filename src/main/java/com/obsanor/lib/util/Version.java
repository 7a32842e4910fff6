/*
 * Holds one parsed firmware version in a static field and compares it with packed constants, where
 * each dotted part fills one byte and the first part is highest. Until setVersion runs, the stored
 * value is 0.
 */
package com.obsanor.lib.util;

public class Version {
	public static final int VX_2_2_1 = 0x2_0201;
	public static final int VX_2_2_5 = 0x2_0205;
	public static final int VX_2_2_18 = 0x2_0212;
	public static final int VX_2_2_20 = 0x2_0214;
	public static final int VX_2_2_29 = 0x2_021D;
	public static final int V5_2_2_28 = 0x5_0202_1C;
	public static final int VX_2_6_1 = 0x2_0601;
	public static final int V6_0_0_00 = 0x6_0000_00;
	public static final int V7_2_5_2 = 0x7_0205_02;
	public static final int V7_2_5_13 = 0x7_0205_0D;

	private static final int MAX_VERSION = 4;
	private static final int VER_HW_MASK = 0XFF000000;
	private static final int VER_MASK = 0X00FFFFFF;
	private static final String VERSION_PREFIX = "bl-";
	private static int mVersion;

	public static void setVersion(String version) {
		// After removing "bl-", the text is split on dots and hyphens and at most four parts are
		// kept; "bl-2.2.5" packs to 0x020205, equal to VX_2_2_5.
		String[] data = version.replace(VERSION_PREFIX, "").split("[.-]");
		int length = data.length <= MAX_VERSION ? data.length : MAX_VERSION;

		mVersion = 0;
		for (int index = 0; index < length; index++) {
			int value = 0;
			try {
				value = Integer.parseInt(data[index]);
			} catch (Exception e) {
				// Non-numeric parts count as 0
			}

			mVersion |= (value << ((length - (index + 1)) * 8));
		}
	}

	public static boolean isBefore(int version) {
		// A constant with a nonzero top byte is compared with the whole stored value; otherwise
		// the stored value's top byte is masked off first.
		if ((version & VER_HW_MASK) > 0) {
			return (mVersion <= version);
		} else {
			return ((mVersion & VER_MASK) <= version);
		}
	}

	public static boolean isAtLeast(int version) {
		if ((version & VER_HW_MASK) > 0) {
			return (mVersion >= version);
		} else {
			return ((mVersion & VER_MASK) >= version);
		}
	}

	public static boolean isRange(int version1, int version2) {
		if (((version1 & VER_HW_MASK) > 0) && ((version2 & VER_HW_MASK) > 0)) {
			return (mVersion >= version1 && mVersion < version2);
		} else {
			return ((mVersion & VER_MASK) >= version1 && (mVersion & VER_MASK) < version2);
		}
	}
}
