package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.belnenex.sensormonitor.sensorMonitorActivity;
import com.tv.gazer.AirMouseActivity;
import com.tv.gazer.ContextApp;
import com.tv.gazer.R;

/**
 * The key remote: direction, OK, back, home and menu keys and the volume of the TV, and the way
 * into the air mouse, keyboard, TV apps and sensor screens.
 */
public class NewRemoteMainActivity extends Activity implements View.OnClickListener {

	/**
	 * The TV volume (0-15, the TV's range) as last set here or in the air mouse, which starts its
	 * bar from it.
	 */
	public static int volume = 7;

	/** The buttons of the eight keys, then those of the four screens. */
	private static final int[] BUTTONS = { R.id.key_up, R.id.key_down, R.id.key_left, R.id.key_right,
			R.id.key_ok, R.id.key_back, R.id.key_home, R.id.key_menu, R.id.open_air_mouse,
			R.id.open_keyboard, R.id.open_apps, R.id.open_sensors };

	/** Android key codes of the first eight buttons. */
	private static final int[] KEYS = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU };

	private static final Class<?>[] SCREENS = { AirMouseActivity.class, KeyboardActivity.class,
			AppsHelperActivity.class, sensorMonitorActivity.class };

	private RemoteControl remoteControl;
	private SeekBar volumeBar;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remoteControl = new RemoteControl((ContextApp) getApplication());
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.new_remote);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		volumeBar = (SeekBar) findViewById(R.id.remote_volume);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sent once the drag ends, as in the air mouse.
				volume = seekBar.getProgress();
				remoteControl.setVolume(volume);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes over a volume that the air mouse set.
		if (preferences.getBoolean("key_airmouse_vol_changed", false)) {
			volume = preferences.getInt("key_airmouse_vol", volume);
			preferences.edit().putBoolean("key_airmouse_vol_changed", false).apply();
		}
		volumeBar.setProgress(volume);
	}

	@Override
	public void onClick(View v) {
		int i = 0;
		while (BUTTONS[i] != v.getId()) {
			i++;
		}
		if (i < KEYS.length) {
			remoteControl.sendKey(KEYS[i]);
		} else {
			startActivity(new Intent(this, SCREENS[i - KEYS.length]));
		}
	}
}
