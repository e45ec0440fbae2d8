package com.tv.gazer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Finds the TV: a UDP probe to the scan address lists each TV that answers, a tap or a scanned QR
 * code picks one, and the pick goes back to the caller as deviceIp, deviceName, devicePort and
 * speakerPort. Back returns RESULT_CANCELED.
 */
public class FindDeviceActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int QR_REQUEST = 1;
	private static final int DISCOVERY_PORT = 2013;
	private final ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	private ArrayAdapter<DeviceInfo> adapter;
	private Button scanButton;

	/** One TV, from a discovery reply or a QR code. */
	public static class DeviceInfo {
		String ip;
		String name;
		int port;
		int speakerPort;
		String info;

		DeviceInfo(String ip, HashMap<String, String> fields) {
			this.ip = ip;
			name = fields.get("name");
			port = Integer.parseInt(fields.get("port"));
			speakerPort = Integer.parseInt(fields.get("speaker"));
			info = fields.get("info");
		}

		@Override
		public String toString() {
			return name + "\n" + ip + ":" + port;
		}
	}

	/**
	 * Reads "key=value" parts split by separator (the first '=' splits), with the default control
	 * and speaker ports where the text names none.
	 */
	static HashMap<String, String> parseFields(String text, String separator) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("port", "2012");
		fields.put("speaker", "25123");
		for (String part : text.split(separator)) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				fields.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return fields;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_device);
		scanButton = (Button) findViewById(R.id.scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionHelper.requestLocation(FindDeviceActivity.this);
			}
		});
		findViewById(R.id.scan_qr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionHelper.requestCamera(FindDeviceActivity.this);
			}
		});
		ListView listView = (ListView) findViewById(R.id.device_list);
		adapter = new ArrayAdapter<DeviceInfo>(this, android.R.layout.simple_list_item_1, devices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		PermissionHelper.requestLocation(this);
	}

	/**
	 * Sends "discover" to the scan address (setting "scan_address", the broadcast address by
	 * default) on a worker thread and lists every TV that answers within 1.5 s of its last reply.
	 */
	void scanDevices() {
		scanButton.setEnabled(false);
		scanButton.setText(R.string.pleasewait);
		final String address = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("scan_address", "255.255.255.255");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<DeviceInfo> found = new ArrayList<DeviceInfo>();
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.setSoTimeout(1500);
					byte[] probe = "discover\r\n\r\n".getBytes();
					socket.send(new DatagramPacket(probe, probe.length,
							InetAddress.getByName(address), DISCOVERY_PORT));
					byte[] buffer = new byte[1024];
					// Ends with the receive timeout once no more TVs answer.
					while (true) {
						DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
						socket.receive(reply);
						String text = new String(buffer, 0, reply.getLength(), "UTF-8");
						if (text.startsWith("device\r\n")) {
							found.add(new DeviceInfo(reply.getAddress().getHostAddress(),
									parseFields(text, "\r\n")));
						}
					}
				} catch (Exception e) {
					Log.d("FindDevice", "scan ended: " + e);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						devices.clear();
						devices.addAll(found);
						adapter.notifyDataSetChanged();
						scanButton.setEnabled(true);
						scanButton.setText(R.string.rescan);
					}
				});
			}
		}).start();
	}

	/** Asks a scanner app for a QR code; nothing happens when none is installed. */
	void openQrScanner() {
		try {
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), QR_REQUEST);
		} catch (ActivityNotFoundException e) {
			Log.d("FindDevice", "no QR scanner");
		}
	}

	/** Stores the device's info in ContextApp and returns the device to the caller. */
	void onDeviceSelected(DeviceInfo info) {
		((ContextApp) getApplication()).setDeviceInfo(info.info);
		Intent data = new Intent();
		data.putExtra("deviceIp", info.ip);
		data.putExtra("deviceName", info.name);
		data.putExtra("devicePort", info.port);
		data.putExtra("speakerPort", info.speakerPort);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PermissionHelper.requestLocationWithCallback(this, devices.get(position));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onPermissionResult(this, requestCode, grantResults);
	}

	/**
	 * The QR text is ip=..;port=..;name=.., with ;ssid=..;pwd=..;type=WPA|WEP|NONE;bssid=.. when
	 * the TV is its own hotspot: that network is joined first (the connection attempts that follow
	 * give it time to come up), and it counts as joined only on the hotspot's BSSID. A result
	 * without an address changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String text = data == null ? null : data.getStringExtra("SCAN_RESULT");
		if (requestCode != QR_REQUEST || resultCode != RESULT_OK || TextUtils.isEmpty(text)) {
			return;
		}
		HashMap<String, String> fields = parseFields(text, ";");
		if (!fields.containsKey("ip")) {
			return;
		}
		String ssid = fields.get("ssid");
		if (!TextUtils.isEmpty(ssid)) {
			String type = fields.get("type");
			new WifiConnector(getApplicationContext(), null).connectToNetwork(
					new ArrayList<String>(Arrays.asList(fields.get("bssid"), fields.get("pwd"), ssid)),
					"NONE".equalsIgnoreCase(type), "WEP".equalsIgnoreCase(type));
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("come_from_qr", true).apply();
		PermissionHelper.requestLocationWithCallback(this, new DeviceInfo(fields.get("ip"), fields));
	}
}
