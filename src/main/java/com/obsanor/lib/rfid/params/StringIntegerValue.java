package com.obsanor.lib.rfid.params;

/**
 * A text with a number that goes with it, such as a mask and its bit length.
 */
public class StringIntegerValue {
	private final String mData;
	private final int mValue;

	public StringIntegerValue(String data, int value) {
		mData = data;
		mValue = value;
	}

	public String getData() {
		return mData;
	}

	public int getValue() {
		return mValue;
	}
}
