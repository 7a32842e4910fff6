package com.zalnovik.android.ptapi.log;

import android.util.Log;

public class PtMyLogCls {
	/**
	 * Maps logLevel 0 to 4 onto info, debug, error, warning and verbose output. Any other value
	 * drops the message without reporting an error.
	 */
	public static void PtShowLog(int logLevel, String logText, String TAG_NAME) {
		// Write log of selected log level
		switch (logLevel) {
			case 0: 	Log.i(TAG_NAME, logText); break;				// Informational log
			case 1: 	Log.d(TAG_NAME, logText); break;				// Debug log
			case 2: 	Log.e(TAG_NAME, logText); break;				// Error log
			case 3:		Log.w(TAG_NAME, logText); break;				// Warning log
			case 4:		Log.v(TAG_NAME, logText); break;				// Verbose log
			
			default:
				// Unknown log level is ignored
				break;
		}		
	}
	
	/**
	 * Uses the same level mapping as PtShowLog and appends logInt after ": ", so "count" with 5 is
	 * logged as "count: 5".
	 */
	public static void PtShowLogInt(int logLevel, String logText, int logInt, String TAG_NAME) {
		// Write log of selected log level
		switch (logLevel) {
			case 0: 	Log.i(TAG_NAME, logText + ": " + logInt); break;				// Informational log
			case 1: 	Log.d(TAG_NAME, logText + ": " + logInt); break;				// Debug log
			case 2: 	Log.e(TAG_NAME, logText + ": " + logInt); break;				// Error log
			case 3:		Log.w(TAG_NAME, logText + ": " + logInt); break;				// Warning log
			case 4:		Log.v(TAG_NAME, logText + ": " + logInt); break;				// Verbose log
			
			default:
				// Unknown log level is ignored
				break;
		}		
	}
}
