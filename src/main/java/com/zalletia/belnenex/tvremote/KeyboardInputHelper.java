package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.zalletia.belnenex.tvremote.widget.FadingTextView;

/**
 * Shows the soft keyboard for the keyboard screen's text field.
 */
public class KeyboardInputHelper {
	private final Activity activity;

	public KeyboardInputHelper(Activity activity) {
		this.activity = activity;
	}

	/** Focuses the field and opens the soft keyboard on it once it is attached. */
	public void bind(final FadingTextView view) {
		view.requestFocus();
		view.post(new Runnable() {
			@Override
			public void run() {
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(view, 0);
			}
		});
	}
}
