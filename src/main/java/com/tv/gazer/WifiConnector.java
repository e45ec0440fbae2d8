/*
 * Joins a Wi-Fi network described by a BSSID, password and SSID, and follows the attempt through
 * system broadcasts. connectToNetwork builds an open, WEP or WPA configuration, adds and enables
 * it, registers wifiReceiver and sets connecting. The receiver ends the attempt on a supplicant
 * error by removing the added network, or when the connected BSSID equals the configured one; it
 * then unregisters, clears connecting and dismisses the progress dialog, and on success it also
 * calls the callback. networkId and wifiConfig are shared between both paths, so the receiver acts
 * on the network the last call added.
 */
package com.tv.gazer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class WifiConnector {
	private WifiManager wifiManager;
	WifiConfiguration wifiConfig;
	/**
	 * True only between registering the receiver and ending the attempt; events outside that
	 * window are ignored.
	 */
	private boolean connecting;
	private IntentFilter intentFilter;
	private Context context;
	private String connectedMessage;
	private String failureMessage;
	private String password = "";
	/**
	 * Id of the network added most recently; a later enableConfiguration call overwrites it, and a
	 * supplicant error removes only this one.
	 */
	private int networkId;
	private ProgressDialog progressDialog;
	private ConnectionCallback connectionCallback;

	public interface ConnectionCallback {
		boolean isConnected();
	}

	public WifiConnector(Context context, ProgressDialog progressDialog) {
		this.context = context;
		this.progressDialog = progressDialog;
		connectedMessage = context.getResources().getString(R.string.wificonnected);
		failureMessage = context.getResources().getString(R.string.wififailed);
		connecting = false;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	/**
	 * A WEP key counts as hex only at 10, 26 or 58 characters that are all hex digits:
	 * "0123456789" is used as is, while "abcde" or an 11-digit key is quoted and taken as an ASCII
	 * key.
	 */
	private static boolean isWepHexKey(String wepKey) {
        int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58)
            return false;

        return isHexString(wepKey);
    }

    private static boolean isHexString(String s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            final char c = s.charAt(i);

            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')
                    || (c >= 'a' && c <= 'f')) {
                continue;
            }

            return false;
        }

        return true;
    }

	void showProgress() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/** Adds and enables conf; its id is the one a supplicant error removes. */
	public void enableConfiguration(WifiConfiguration conf) {
		if (conf != null) {
			networkId = conf.networkId = wifiManager.addNetwork(conf);
			wifiManager.enableNetwork(conf.networkId, true);
		}
	}

	public void setConnectionCallback(ConnectionCallback callback) {
		this.connectionCallback = callback;
	}

	public void connectToNetwork(ArrayList<String> result, boolean openNetwork, boolean wepNetwork) {

		// The list needs at least three entries, in the order BSSID, password, SSID.
		String BSSID = result.get(0);
		password = result.get(1);
		String SSID = result.get(2);
		if (openNetwork) {
			wifiConfig = new WifiConfiguration();
			// WifiConfiguration expects a plain-text SSID wrapped in double quotes.
			wifiConfig.SSID = "\"" + SSID + "\"";
			wifiConfig.BSSID = BSSID;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.priority = 1;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			showProgress();
			networkId = wifiManager.addNetwork(wifiConfig);
			wifiManager.enableNetwork(networkId, true);
			context.registerReceiver(wifiReceiver, intentFilter);
			connecting = true; 
		} else {
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + SSID + "\"";
			wifiConfig.BSSID = BSSID;

			/**
			 * Connection for WEP network
			 * */
			if (wepNetwork) {
				if (isWepHexKey(password)) {
					Log.d("xxx", "HEX = True!");
					wifiConfig.wepKeys[0] = password;
				} else {
					Log.d("xxx", "HEX = False!");
					wifiConfig.wepKeys[0] = "\"" + password + "\"";
				}
				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				wifiConfig.priority = 1;
			}
			/**
			 * Connection for WPA network
			 * */
			else {
				// A WPA passphrase needs at least eight characters; a shorter or null one shows a
				// toast and returns before anything is added or registered.
				if ((password != null && password.length() < 8) || password == null) {
					Toast.makeText(context, context.getResources().getString(R.string.wifidisconnected3), Toast.LENGTH_SHORT).show();
					return;
				}
				// Quoting marks the key as a passphrase rather than a hex key.
				wifiConfig.preSharedKey = "\"" + password + "\"";
			}
			enableConfiguration(wifiConfig);
			context.registerReceiver(wifiReceiver, intentFilter);
			connecting = true;
			showProgress();
		}
	}

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {

			String action = intent.getAction();

			if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				/**
				 * Supplicant Error Handling
				 * */
				if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) || !connecting) {
					return;
				}
				Toast.makeText(context, failureMessage, Toast.LENGTH_SHORT).show();
				wifiManager.removeNetwork(networkId);
				context.unregisterReceiver(wifiReceiver);
				connecting = false;
			}
			/**
			 * WifiConfig Problem handling
			 * */
			else {
				String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
				NetworkInfo wifiNetwork = ((ConnectivityManager)receiverContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State wifiState = wifiNetwork.getState();
				WifiInfo connectionInfo = wifiManager.getConnectionInfo();

				// While Wi-Fi is not yet connected, a supplicant connection change adds and
				// enables the configuration again, which gives it a new networkId.
				if ((action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) &&
						(NetworkInfo.State.CONNECTED != wifiState)) {
					enableConfiguration(wifiConfig);
				}

				// Success needs all of these: Wi-Fi connected, an attempt in progress, and a
				// current BSSID equal to the configured one; otherwise the receiver returns and
				// keeps waiting with the progress dialog up.
				if (NetworkInfo.State.CONNECTED != wifiState || !connecting ||
						connectionInfo.getBSSID() == null || !connectionInfo.getBSSID().equals(wifiConfig.BSSID)) {
					return;
				}

				if (connectionInfo.getSSID() != null) {
					Toast.makeText(context, connectedMessage + connectionInfo.getSSID(), Toast.LENGTH_SHORT).show();
				}

				context.unregisterReceiver(wifiReceiver);
				connecting = false;

				if (connectionCallback != null) {
					connectionCallback.isConnected();
				}
			}
			// Reached only after the error path or a matched connection; every other event has
			// returned earlier.
			dismissProgress();
		}
	};

	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("jdoe", "dissmiss the progress");
		}
	}

}
