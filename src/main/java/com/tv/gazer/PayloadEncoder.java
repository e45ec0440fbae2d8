package com.tv.gazer;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Turns a path or text into one space-free token for the TV's requests.
 */
public class PayloadEncoder {

	/** URL-safe Base64 of the UTF-8 bytes, without padding or line breaks. */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
