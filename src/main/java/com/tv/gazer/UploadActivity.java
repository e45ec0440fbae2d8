package com.tv.gazer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Shows the address at which a browser on the same network reaches the shared files: the
 * phone's address and the web server port of the "port" extra.
 */
public class UploadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		TextView addressView = (TextView) findViewById(R.id.upload_address);
		addressView.setText("http://" + getIpAddress() + ":" + getIntent().getStringExtra("port") + "/");
	}

	/** The Wi-Fi address, else the first IPv4 address of another interface (e.g. a hotspot). */
	private String getIpAddress() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifi.getConnectionInfo().getIpAddress();
		if (ip != 0) {
			return Formatter.formatIpAddress(ip);
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return "127.0.0.1";
	}
}
