package com.obsanor.lib.util;

public class SysUtil {

	/**
	 * An interrupt ends the sleep early.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
