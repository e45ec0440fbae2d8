package com.belnenex.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts one at a time: a new one cancels the one before.
 */
public class Toaster {
	private static Toast toast;

	public static Toast makeText(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		return toast;
	}
}
