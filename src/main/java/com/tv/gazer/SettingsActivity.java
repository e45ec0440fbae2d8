package com.tv.gazer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView savedDevice = new TextView(this);
		savedDevice.setText(prefs.getString("device_name", "") + " " + prefs.getString("device_ip", ""));
		layout.addView(savedDevice);
		Button chooseButton = new Button(this);
		chooseButton.setText(R.string.rescan);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});
		layout.addView(chooseButton);
		ipInput = new EditText(this);
		ipInput.setHint(R.string.address);
		ipInput.setText(prefs.getString("device_ip", ""));
		layout.addView(ipInput);
		portInput = new EditText(this);
		portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		portInput.setText(String.valueOf(prefs.getInt("device_port", 2012)));
		layout.addView(portInput);
		Button connectButton = new Button(this);
		connectButton.setText(R.string.connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnTypedDevice();
			}
		});
		layout.addView(connectButton);
		layout.addView(featureBox(R.string.feature_pro, "device_feature_pro"));
		layout.addView(featureBox(R.string.feature_windows, "device_feature_windows"));
		setContentView(layout);
	}

	/** A box showing and setting one boolean preference. */
	private CheckBox featureBox(int label, final String key) {
		CheckBox box = new CheckBox(this);
		box.setText(label);
		box.setChecked(prefs.getBoolean(key, false));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});
		return box;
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
