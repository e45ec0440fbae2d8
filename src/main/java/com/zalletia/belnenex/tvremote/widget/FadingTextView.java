package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The text field of the keyboard screen; its interceptor sees each key before the input method
 * does, and each text the input method commits before the field takes it.
 */
public class FadingTextView extends EditText {

	/** Gets keys and text first; true means it has handled them. */
	public interface TextInterceptor {
		boolean interceptKey(int keyCode, KeyEvent event);

		boolean interceptText(CharSequence text);
	}

	private TextInterceptor interceptor;

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterceptor(TextInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return (interceptor != null && interceptor.interceptKey(keyCode, event))
				|| super.onKeyPreIme(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				return (interceptor != null && interceptor.interceptText(text))
						|| super.commitText(text, newCursorPosition);
			}
		};
	}
}
