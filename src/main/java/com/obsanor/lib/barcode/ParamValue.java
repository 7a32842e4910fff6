/*
 * Immutable pair of a barcode parameter and its integer value, the entry type that ParamValueList
 * stores.
 */
package com.obsanor.lib.barcode;

import com.obsanor.lib.barcode.type.ParamName;

import java.util.Locale;

public class ParamValue {
	private final ParamName mName;
	private final int mValue;

	public ParamValue(ParamName name, int value) {
		mName = name;
		mValue = value;
	}

	public ParamName getName() {
		return mName;
	}

	public int getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		// Locale.US keeps the value in ASCII digits whatever the device locale, so a value of 5
		// always prints as "=5".
		return String.format(Locale.US, "%s=%d", mName, mValue);
	}
}
