package com.tv.gazer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;

import tv.TvReceiver;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends TvFixture {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private String ssid() {
		return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
	}

	/** Starts MainActivity; with no saved device it opens the finder, which picks the device. */
	private MainActivity startAndPick(int port) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult finder = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FindDeviceActivity.class.getName(), finder.intent.getComponent().getClassName());
		assertEquals(10, finder.requestCode);
		Intent data = new Intent().putExtra("deviceIp", "127.0.0.2").putExtra("deviceName", "Hall")
				.putExtra("devicePort", port).putExtra("speakerPort", 27423);
		shadowOf(main).receiveResult(finder.intent, Activity.RESULT_OK, data);
		return main;
	}

	@Test
	public void pickedDeviceGetsAuthThenHelloAndItsNameShows() throws Exception {
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "27412");
		app.setWebServerPort(8123);
		final MainActivity main = startAndPick(27412);
		seen("sayHello");
		String auth = null;
		for (String line : tv.lines()) if (auth == null && line.contains("auth")) auth = line;
		assertTrue(auth, auth.contains(Environment.getExternalStorageDirectory().getAbsolutePath() + " 8123"));
		assertEquals("Hall", ((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString());
		assertEquals("127.0.0.2", app.getServerIp());
		assertEquals(ssid(), prefs.getString("device_network_ssid", null));
	}

	/** Answers the permission request the screen made last, as the user allowing it. */
	private void allow(Activity screen, String permission) {
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertArrayEquals(new String[]{permission}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(permission);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
	}

	/** With nothing granted the start asks for storage, then location, then opens the finder. */
	@Test
	public void firstStartAsksEachPermissionInTurnThenFindsAndConnects() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "27412");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		allow(main, Manifest.permission.READ_EXTERNAL_STORAGE);
		allow(main, Manifest.permission.ACCESS_COARSE_LOCATION);
		pause(0);
		assertTrue(services.stream().anyMatch(i -> "com.zalletia.belnenex.intent.CACHE_480X320".equals(i.getAction())));
		IntentForResult finder = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10, finder.requestCode);
		shadowOf(main).receiveResult(finder.intent, Activity.RESULT_OK, new Intent().putExtra("deviceIp", "127.0.0.2")
				.putExtra("deviceName", "Hall").putExtra("devicePort", 27412));
		seen("sayHello");
	}

	@Test
	public void passwordDevicePromptsUntilTheRightPasswordThenBeatsTheHeart() throws Exception {
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "27412", "--password", "1234");
		app.setDeviceInfo("version=12 sn=0x40");
		startAndPick(27412);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_password) != null);
		final Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.txt_password)).setText("wrong");
		prompt.findViewById(R.id.btn_connect).performClick();
		final String failed = app.getString(R.string.str_password_failed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.txt_password)).setText("1234");
		prompt.findViewById(R.id.btn_connect).performClick();
		final String success = app.getString(R.string.str_password_success);
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prompt.isShowing());
		seen("sayHello");
		assertTrue(services.stream().anyMatch(i -> i.getComponent() != null
				&& i.getComponent().getClassName().equals(HeartBeatServer.class.getName())));
		ServiceController<HeartBeatServer> beat = Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
		assertTrue(tv.await("heartbeat", 5000));
		beat.destroy();
	}

	@Test
	public void savedDeviceIsReusedOnlyOnItsSsidAfterASuccess() throws Exception {
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "27412");
		prefs.edit().putBoolean("device_config", true).putString("device_ip", "127.0.0.2")
				.putInt("device_port", 27412).putString("device_name", "Hall")
				.putString("device_network_ssid", ssid()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		seen("sayHello");
		assertNull(shadowOf(main).getNextStartedActivity());
		prefs.edit().putString("device_network_ssid", "\"OtherNet\"").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(10, shadowOf(main).getNextStartedActivityForResult().requestCode);
		prefs.edit().putString("device_network_ssid", ssid()).putBoolean("device_config", false).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(10, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void refusedConnectionReopensTheFinderWithTheErrorToast() throws Exception {
		final MainActivity main = startAndPick(27419);
		final String error = app.getString(R.string.connect_err_try_again);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		IntentForResult finder = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.zalletia.IP_VIEW", finder.intent.getAction());
		assertEquals(10, finder.requestCode);
		assertFalse(prefs.getBoolean("device_config", true));
	}

	@Test
	public void settingsPicksAgainTypesADeviceAndSetsTheFeatures() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivityForResult();
		main.findViewById(R.id.ll_setting).performClick();
		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(11, settings.requestCode);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		s.findViewById(R.id.feature_pro).performClick();
		s.findViewById(R.id.feature_windows).performClick();
		assertTrue(prefs.getBoolean("device_feature_pro", false) && prefs.getBoolean("device_feature_windows", false));
		((EditText) s.findViewById(R.id.device_ip)).setText("127.0.0.2");
		((EditText) s.findViewById(R.id.device_port)).setText("27412");
		s.findViewById(R.id.connect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("127.0.0.2", shadowOf(s).getResultIntent().getStringExtra("deviceIp"));
		assertEquals(27412, shadowOf(s).getResultIntent().getIntExtra("devicePort", 0));
		// "Choose another device" (result 1) reopens the finder; cancelling the finder closes the app.
		shadowOf(main).receiveResult(settings.intent, 1, null);
		IntentForResult finder = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10, finder.requestCode);
		shadowOf(main).receiveResult(finder.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void proFeatureIsBitSixOfTheSerialUnlessFromQr() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Method pro = MainActivity.class.getDeclaredMethod("hasProFeature");
		pro.setAccessible(true);
		String[] infos = {"version=12 sn=0x40", "sn=0x3f", "version=12", null};
		boolean[] expected = {true, false, false, false};
		for (int i = 0; i < infos.length; i++) {
			app.setDeviceInfo(infos[i]);
			assertEquals(infos[i], expected[i], pro.invoke(main));
		}
		app.setDeviceInfo("sn=0x40");
		prefs.edit().putBoolean("come_from_qr", true).commit();
		assertEquals(false, pro.invoke(main));
	}

	@Test
	public void passwordConfigReplyNamesPasswordAndQrSkipsItOnce() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PasswordDialog dialog = new PasswordDialog(main);
		for (String pw : new String[]{"1234", null}) {
			tv = pw == null ? TvReceiver.start("--host", "127.0.0.2", "--port", "27412")
					: TvReceiver.start("--host", "127.0.0.2", "--port", "27412", "--password", pw);
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress("127.0.0.2", 27412), 1000);
			dialog.setSocket(socket);
			if (pw != null) {
				prefs.edit().putBoolean("come_from_qr", true).commit();
				assertFalse(dialog.isPasswordRequired());
				assertTrue(dialog.isPasswordRequired());
			} else {
				assertFalse(dialog.isPasswordRequired());
			}
			socket.close();
			tv.stop();
		}
		tv = null;
	}
}
