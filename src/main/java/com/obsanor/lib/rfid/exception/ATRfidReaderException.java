/*
 * A checked exception that carries the ResultCode of a failed reader operation; its message is the
 * code's enum name.
 */
package com.obsanor.lib.rfid.exception;

import com.obsanor.lib.rfid.type.ResultCode;

public class ATRfidReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ResultCode mResultCode;

	public ATRfidReaderException(ResultCode code) {
		// A null code throws NullPointerException here.
		super(code.toString());
		mResultCode = code;
	}

	public ResultCode getResultCode() {
		return mResultCode;
	}
}
