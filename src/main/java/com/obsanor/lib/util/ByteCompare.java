/*
 * Reports whether two byte arrays have equal length and identical contents, logging the sizes
 * either way.
 */
package com.obsanor.lib.util;

import com.obsanor.lib.diagnostics.ATLog;

public class ByteCompare {
	private static final String TAG = ByteCompare.class.getSimpleName();

	public static boolean getSameByte(byte[] tx, byte[] rx) {
		int size = tx.length;

		if (size == rx.length) {
			for (int i = 0; i < size; i++) {
				if (tx[i] != rx[i]) {
					break;
				}
				// True is returned only on reaching the last index, so two empty arrays compare as
				// false.
				if (i == (size - 1)) {
					ATLog.e(TAG, "INFO, getSameByte(%d) - (%d)", size, rx.length);
					return true;
				}
			}
		}

		ATLog.e(TAG, "ERROR, getSameByte!!![%d] - [%d]", size, rx.length);
		return false;
	}
}
