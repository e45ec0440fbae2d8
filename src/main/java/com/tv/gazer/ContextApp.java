package com.tv.gazer;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The connection state that the whole app shares: the socket to the TV and the device it leads
 * to, the file being played, the web server's port and the TV's speaker port.
 */
public class ContextApp extends Application {
	private Socket socket;
	private String serverIp;
	private String deviceName;
	private int serverPort;
	private File currentFile;
	private int webPort;
	private int speakerPort = 25123;
	private String deviceInfo;

	public synchronized Socket getSocket() {
		return socket;
	}

	public synchronized void setConnection(Socket socket, String ip, String name, int port) {
		this.socket = socket;
		this.serverIp = ip;
		this.deviceName = name;
		this.serverPort = port;
	}

	/** The IP address of the connected device, or null. */
	public synchronized String getServerIp() {
		return serverIp;
	}

	public synchronized int getServerPort() {
		return serverPort;
	}

	/** The device saved by the last successful connection. */
	public String getLastServerAddress() {
		return getPrefs().getString("device_ip", null);
	}

	/** Makes the saved device the current one, without opening a connection. */
	public synchronized void restoreServerAddress() {
		SharedPreferences prefs = getPrefs();
		serverIp = prefs.getString("device_ip", null);
		deviceName = prefs.getString("device_name", "");
		serverPort = prefs.getInt("device_port", 2012);
		speakerPort = prefs.getInt("device_speaker_port", speakerPort);
	}

	public synchronized File getCurrentFile() {
		return currentFile;
	}

	public synchronized void setCurrentFile(File file) {
		currentFile = file;
	}

	public synchronized int getWebPort() {
		return webPort;
	}

	public synchronized void setWebServerPort(int port) {
		webPort = port;
	}

	public synchronized int getSpeakerPort() {
		return speakerPort;
	}

	public synchronized void setSpeakerPort(int port) {
		speakerPort = port;
	}

	public synchronized String getDeviceInfo() {
		return deviceInfo;
	}

	public synchronized void setDeviceInfo(String info) {
		deviceInfo = info;
	}

	/**
	 * Makes sure a connection to the saved device is open, reconnecting to it when the socket is
	 * missing or closed. The connection is made on a worker thread; the caller waits for it.
	 */
	public void prepare() {
		Socket current = getSocket();
		if (current != null && current.isConnected() && !current.isClosed()) {
			return;
		}
		if (TextUtils.isEmpty(getLastServerAddress())) {
			return;
		}
		restoreServerAddress();
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String ip;
				int port;
				synchronized (ContextApp.this) {
					ip = serverIp;
					port = serverPort;
				}
				try {
					Socket connection = new Socket();
					connection.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 1000);
					connection.setSoTimeout(500);
					String auth = "auth\r\n" + StoragePaths.externalStoragePath + " " + getWebPort()
							+ " onelong\r\n\r\n";
					connection.getOutputStream().write(auth.getBytes());
					synchronized (ContextApp.this) {
						socket = connection;
					}
				} catch (Exception e) {
					Log.e("ContextApp", "reconnect failed: " + e.getMessage());
				}
			}
		});
		connectThread.start();
		try {
			connectThread.join(3000);
		} catch (InterruptedException e) {
		}
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
}
