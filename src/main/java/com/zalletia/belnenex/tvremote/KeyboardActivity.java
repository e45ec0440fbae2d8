package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.tv.gazer.ContextApp;
import com.tv.gazer.R;

/**
 * Keyboard remote control: text typed on the mobile device is sent to the TV
 * whenever it changes; ENTER is forwarded to the TV and closes the screen.
 */
public final class KeyboardActivity extends Activity {

	/**
	 * Static handle to the open screen; finish clears it.
	 */
	public static KeyboardActivity instance = null;

	private RemoteControl remoteControl = null;
	private ContextApp app;
	
	
	/** Helper class to deal with input */
	private final KeyboardInputHelper inputHelper = new KeyboardInputHelper(
			this);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish() {
		instance = null;
		super.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keyboard);
		instance = this;

		// Default portrait screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		app = (ContextApp) this
				.getApplication();

		remoteControl = new RemoteControl(app);
		remoteControl.setScale(2.0F, 2.0F);

		touchPad = (ImageView) findViewById(R.id.touchPad); // touchpad
		feedbackText = (FadingTextView) findViewById(R.id.text_feedback_chars);
		feedbackText.requestFocus();

		feedbackText
				.setInterceptor(new FadingTextView.TextInterceptor() {
					@Override
					public boolean interceptKey(int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}

						return false;
					}

					@Override
				    public boolean interceptText(CharSequence text) {
						// Intercepted text goes out with a length prefix of 0 and mode 1.
						remoteControl.sendText("0 " + text.toString(), 1);
						return false;
					}
				});

		feedbackText.addTextChangedListener(new TextWatcher() {
			// Length of the text before the current edit, captured in beforeTextChanged.
			int previousLength=0;
			
			public void afterTextChanged(Editable s) {
				// Sends "<old length> <full text>"; typing c after ab sends "2 abc".
				remoteControl.sendText(previousLength + " " + s.toString(), 0);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				previousLength=s.length();
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Bind input helper to our text input
		inputHelper.bind(feedbackText);

		// Touchpad controller
		new TouchPadController(touchPad, remoteControl);
	}

	private ImageView touchPad = null;
	private FadingTextView feedbackText = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// There is no return, so the checks below still run for ENTER.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			remoteControl.sendKey(keyCode);
			finish();
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		// Delete does not trigger text watcher, handle separately
		if ((keyCode == KeyEvent.KEYCODE_DEL)
				&& (feedbackText.getText().length() <= 0)) {
			 // Sent only when the field is already empty, since otherwise the deletion changes the
			 // text and the watcher sends it.
			 remoteControl.sendKey(keyCode);
		}

		// All key-up events are consumed.
		return true;
	}
}
