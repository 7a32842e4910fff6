/*
 * Wraps one PtSwipeInfo so a method can hand a result back through its argument, with getValue and
 * setValue sharing one field.
 */
package com.zalnovik.android.ptapi.resultarg;

import com.zalnovik.android.ptapi.struct.PtSwipeInfo;

public class PtSwipeInfoArg implements PtSwipeInfoArgI {

	private static final long serialVersionUID = 4102863057288114056L;

	/**
	 * Stays null until a value is set.
	 */
	public PtSwipeInfo value;
	
	@Override
	public PtSwipeInfo getValue() {
		return this.value;
	}
	
	@Override
	public void setValue(PtSwipeInfo value) {
		this.value = value;
	}
}
