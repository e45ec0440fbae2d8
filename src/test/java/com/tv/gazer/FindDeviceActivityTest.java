package com.tv.gazer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import tv.TvReceiver;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	private TvReceiver tv;

	@After
	public void tearDown() {
		if (tv != null) tv.stop();
	}

	private FindDeviceActivity open(String... permissions) {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permissions);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scan_address", "127.0.0.2").commit();
		return Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
	}

	@Test
	public void scanListsTheStandInAndATapReturnsItsFourExtras() throws Exception {
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "27412", "--speaker-port", "27423",
				"--name", "Hall", "--info", "version=12 sn=0x40");
		FindDeviceActivity a = open(Manifest.permission.ACCESS_COARSE_LOCATION);
		ListView list = (ListView) a.findViewById(R.id.device_list);
		long end = System.currentTimeMillis() + 5000;
		while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(tv.await("discover", 1000));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowActivity sa = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		Intent data = sa.getResultIntent();
		assertEquals("127.0.0.2", data.getStringExtra("deviceIp"));
		assertEquals("Hall", data.getStringExtra("deviceName"));
		assertEquals(27412, data.getIntExtra("devicePort", 0));
		assertEquals(27423, data.getIntExtra("speakerPort", 0));
		assertEquals("version=12 sn=0x40", ((ContextApp) a.getApplication()).getDeviceInfo());
	}

	/** Result of the QR scanner that the QR button asked for. */
	private FindDeviceActivity scanQr(int resultCode, String text) {
		FindDeviceActivity a = open(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		a.openQrScanner();
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		Intent result = new Intent();
		if (text != null) result.putExtra("SCAN_RESULT", text);
		shadowOf(a).receiveResult(scan, resultCode, result);
		return a;
	}

	/** The hotspot's network counts as joined once Wi-Fi reports it connected on its BSSID. */
	@Test
	public void qrWithWifiDetailsJoinsTheHotspotAndPicksTheDevice() {
		FindDeviceActivity a = scanQr(Activity.RESULT_OK,
				"ip=127.0.0.2;port=3000;name=TV;ssid=TvSpot;pwd=secret123;type=WPA;bssid=02:11:22:33:44:55");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent data = shadowOf(a).getResultIntent();
		assertEquals("127.0.0.2", data.getStringExtra("deviceIp"));
		assertEquals(3000, data.getIntExtra("devicePort", 0));
		assertEquals(25123, data.getIntExtra("speakerPort", 0));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("come_from_qr", false));
		WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"TvSpot\"", joined.SSID);
		assertEquals("\"secret123\"", joined.preSharedKey);

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("TvSpot");
		shadowOf(info).setBSSID("02:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		assertEquals(a.getString(R.string.wificonnected) + info.getSSID(), ShadowToast.getTextOfLatestToast());
		for (ShadowApplication.Wrapper receiver : shadowOf(a.getApplication()).getRegisteredReceivers())
			assertFalse(receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A supplicant error while joining removes the hotspot's network, not one saved before. */
	@Test
	public void qrHotspotThatFailsToJoinLeavesOtherNetworks() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		wifi.addNetwork(home);
		FindDeviceActivity a = scanQr(Activity.RESULT_OK,
				"ip=127.0.0.2;port=3000;name=TV;ssid=TvSpot;pwd=wrongpass;type=WPA;bssid=02:11:22:33:44:55");
		assertEquals(2, wifi.getConfiguredNetworks().size());
		a.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		shadowOf(getMainLooper()).idle();
		assertEquals(a.getString(R.string.wififailed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void anEmptyQrResultChangesNothing() {
		FindDeviceActivity a = scanQr(Activity.RESULT_OK, "");
		assertFalse(a.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("come_from_qr", false));
	}
}
