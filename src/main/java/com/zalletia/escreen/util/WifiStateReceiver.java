package com.zalletia.escreen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Ends the stream when Wi-Fi goes off or disconnects, or on the broadcast of ScreenCapService's
 * notification (com.zalletia.escreen.STOP_SCREENCAPSERVICE).
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final ActivityCallback callback;

    public WifiStateReceiver(ActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if ("com.zalletia.escreen.STOP_SCREENCAPSERVICE".equals(action)
                || (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && info != null && !info.isConnected())
                || state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED)
            callback.stopCapture();
    }
}
