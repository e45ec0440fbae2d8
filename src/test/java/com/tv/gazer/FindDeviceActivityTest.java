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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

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
		ViewGroup content = a.findViewById(android.R.id.content);
		ListView list = (ListView) ((LinearLayout) content.getChildAt(0)).getChildAt(2);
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

	@Test
	public void qrWithWifiDetailsJoinsTheNetworkAndPicksTheDevice() {
		FindDeviceActivity a = scanQr(Activity.RESULT_OK, "ip=127.0.0.2;port=3000;name=TV;ssid=TvSpot;pwd=secret123;type=WPA");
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
	}

	@Test
	public void anEmptyOrAbsentQrResultChangesNothing() {
		for (FindDeviceActivity a : new FindDeviceActivity[]{scanQr(Activity.RESULT_OK, ""),
				scanQr(Activity.RESULT_CANCELED, null), scanQr(Activity.RESULT_OK, null)}) {
			assertFalse(a.isFinishing());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("come_from_qr", false));
		}
	}

	@Test
	public void replyAndQrFieldsSplitAtTheFirstEqualsAndDefaultThePorts() {
		HashMap<String, String> f = FindDeviceActivity.parseFields("device\r\nname=A=B\r\ninfo=version=12 sn=0x40\r\n\r\n", "\r\n");
		assertEquals("A=B", f.get("name"));
		assertEquals("version=12 sn=0x40", f.get("info"));
		assertEquals("2012", f.get("port"));
		assertEquals("25123", f.get("speaker"));
		f = FindDeviceActivity.parseFields("ip=127.0.0.9;port=3000;name=TV;pwd=a=b;type=WEP", ";");
		assertEquals("127.0.0.9", f.get("ip"));
		assertEquals("3000", f.get("port"));
		assertEquals("a=b", f.get("pwd"));
		assertEquals("WEP", f.get("type"));
	}
}
