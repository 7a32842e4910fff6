/*
 * An immutable pair of integer bounds; toString gives "1, 15" for min 1 and max 15.
 */
package com.obsanor.lib.rfid.params;

import java.util.Locale;

public class MinMaxValue {
	private final int mMin;
	private final int mMax;

	public MinMaxValue(int min, int max) {
		mMin = min;
		mMax = max;
	}

	public int getMin() {
		return mMin;
	}

	public int getMax() {
		return mMax;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d, %d", mMin, mMax);
	}
}
