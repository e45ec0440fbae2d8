package com.tv.gazer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows the saved device. "Choose another device" returns result 1 (MainActivity opens the
 * finder); a device typed by hand returns RESULT_OK with the finder's extras; two boxes set the
 * device_feature_pro and device_feature_windows preferences.
 */
public class SettingsActivity extends Activity {
	private SharedPreferences prefs;
	private EditText ipInput;
	private EditText portInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.settings);
		TextView savedDevice = (TextView) findViewById(R.id.saved_device);
		savedDevice.setText(prefs.getString("device_name", "") + " " + prefs.getString("device_ip", ""));
		findViewById(R.id.choose_device).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});
		ipInput = (EditText) findViewById(R.id.device_ip);
		ipInput.setText(prefs.getString("device_ip", ""));
		portInput = (EditText) findViewById(R.id.device_port);
		portInput.setText(String.valueOf(prefs.getInt("device_port", 2012)));
		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnTypedDevice();
			}
		});
		featureBox(R.id.feature_pro, "device_feature_pro");
		featureBox(R.id.feature_windows, "device_feature_windows");
	}

	/** A box showing and setting one boolean preference. */
	private void featureBox(int id, final String key) {
		CheckBox box = (CheckBox) findViewById(id);
		box.setChecked(prefs.getBoolean(key, false));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});
	}

	/**
	 * Returns the typed address, named by itself, with the saved speaker port. Its info is
	 * unknown, so the info of an earlier pick is dropped. A port that is not a number does nothing.
	 */
	private void returnTypedDevice() {
		String ip = ipInput.getText().toString().trim();
		int port;
		try {
			port = Integer.parseInt(portInput.getText().toString().trim());
		} catch (NumberFormatException e) {
			return;
		}
		((ContextApp) getApplication()).setDeviceInfo(null);
		Intent data = new Intent();
		data.putExtra("deviceIp", ip);
		data.putExtra("deviceName", ip);
		data.putExtra("devicePort", port);
		data.putExtra("speakerPort", prefs.getInt("device_speaker_port", 25123));
		setResult(RESULT_OK, data);
		finish();
	}
}
