/*
 * Each add wraps the name and value in a new ParamValue; a repeated name is kept as a separate
 * entry rather than replacing the earlier one, and iteration returns entries in insertion order.
 */
package com.obsanor.lib.barcode;

import com.obsanor.lib.barcode.type.ParamName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Barcode parameters with their values, kept in the order they were added.
 */
public class ParamValueList implements Iterable<ParamValue> {
	private final List<ParamValue> mValues;

	public ParamValueList() {
		mValues = new ArrayList<ParamValue>();
	}

	public void add(ParamName name, int value) {
		mValues.add(new ParamValue(name, value));
	}

	@Override
	public Iterator<ParamValue> iterator() {
		// The list's own iterator, so its remove() removes entries from this list.
		return mValues.iterator();
	}

	@Override
	public String toString() {
		// Prints as a bracketed, comma-separated list of the entries' name=value texts.
		return mValues.toString();
	}
}
