package com.zalletia.platform;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

/**
 * What the platform allows the app.
 */
public class PlatformCheck {

	/**
	 * True when the platform denies the app broad storage access (scoped storage, from Android
	 * 10), so the storage can't be shared.
	 */
	public static boolean isRestricted(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
	}
}
