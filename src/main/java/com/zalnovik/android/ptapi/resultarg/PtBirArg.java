/*
 * Wraps one PtBir so a method can hand a result back through its argument.
 */
package com.zalnovik.android.ptapi.resultarg;

import com.zalnovik.android.ptapi.struct.PtBir;

public class PtBirArg implements PtBirArgI {

	private static final long serialVersionUID = 2600200723705932620L;

	/**
	 * Public, so callers may also read or set it without the accessors.
	 */
	public PtBir value;
	
	@Override
	public PtBir getValue() {
		return this.value;
	}
	
	@Override
	public void setValue(PtBir value) {
		this.value = value;
	}
}
