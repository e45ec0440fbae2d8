package com.belnenex.util;

/**
 * Tells a repeated tap from a new one.
 */
public class RapidClickGuard {
	private static final long INTERVAL = 500;
	private static long lastClickTime;

	/** True when the last accepted call came less than INTERVAL ms ago. */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
