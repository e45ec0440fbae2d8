package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.SeekBar;

import com.belnenex.sensormonitor.sensorMonitorActivity;
import com.tv.gazer.AirMouseActivity;
import com.tv.gazer.R;
import com.tv.gazer.TvFixture;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest extends TvFixture {

	@Before
	public void connectTv() throws Exception {
		connect(0);
		AppListProtocol.clearCache();
	}

	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void keyRemoteSendsKeysAndVolumeAndOpensEachScreen() throws Exception {
		NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
		int[] buttons = { R.id.open_air_mouse, R.id.open_keyboard, R.id.open_apps, R.id.open_sensors };
		Class<?>[] screens = { AirMouseActivity.class, KeyboardActivity.class, AppsHelperActivity.class,
				sensorMonitorActivity.class };
		for (int i = 0; i < 4; i++) {
			remote.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
		}
		remote.findViewById(R.id.key_up).performClick();
		seen("KEYEVENT 19 ");
		// The bar has the TV's range: its middle is about half the TV's volume.
		SeekBar bar = (SeekBar) remote.findViewById(R.id.remote_volume);
		bar.setProgress(bar.getMax() / 2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		seen("setVolume 7 [idle 0, volume 7/15]");
		AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
		assertEquals(7, ((SeekBar) mouse.findViewById(R.id.vol_progresss)).getProgress());
	}

	@Test
	public void keyboardSendsTextEnterAndPadCursor() throws Exception {
		KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
		FadingTextView field = (FadingTextView) keyboard.findViewById(R.id.text_feedback_chars);
		field.setText("hi");
		seen("inputText 0 0 hi ");
		field.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
		seen("inputText 1 0 ! ");
		View pad = keyboard.findViewById(R.id.touchPad);
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 50));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 50));
		seen("cursorPosition 100.0 50.0 2");
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 30));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 30));
		seen("cursorPosition 20.0 30.0 1");
		assertEquals(1, printed("cursorPosition 20.0 30.0 0"));
		keyboard.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		seen("KEYEVENT 66 ");
		assertTrue(keyboard.isFinishing());
	}

	@Test
	public void sensorSwitchesSendOwnRequestsAndStreamAccelerometer() throws Exception {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		ActivityController<sensorMonitorActivity> screen = Robolectric.buildActivity(sensorMonitorActivity.class).setup();
		sensorMonitorActivity sensors = screen.get();
		int listening = listenerThreads();
		sensors.findViewById(R.id.zhongli).performClick();
		sensors.findViewById(R.id.tuoluoyi).performClick();
		sensors.findViewById(R.id.zhongli).performClick();
		seen("command 0x103,");
		// The gyroscope switch sends its own request, not the accelerometer's.
		assertEquals(1, printed("command 0x102,"));
		assertEquals(1, printed("command 0x103,"));
		sensors.findViewById(R.id.zhongli).performClick();
		// Paused, the screen queues the readings; the platform hands the next one in the same object.
		screen.pause();
		SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, -2.25f, 9.75f }).build();
		sensors.onSensorChanged(event);
		event.values[0] = 4;
		sensors.onSensorChanged(event);
		screen.resume();
		seen("command 0x101, payload 20 bytes: x=1.5 y=-2.25 z=9.75 accuracy=");
		seen("command 0x101, payload 20 bytes: x=4.0 y=-2.25 z=9.75 accuracy=");
		// Closed, it lets the sensors and its port go.
		screen.pause().stop().destroy();
		assertFalse(shadowOf(manager).hasListener(sensors));
		waitFor(() -> listenerThreads() == listening - 1);
	}

	private static int listenerThreads() {
		return (int) Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("MouseControlSocket")).count();
	}

	@Test
	public void appsScreenListsStartsUninstallsAndReusesCache() throws Exception {
		final AppsHelperActivity first = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		final GridView grid = (GridView) first.findViewById(R.id.GridView);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		final int count = grid.getAdapter().getCount();
		int u = 0;
		while (((AppListProtocol.AppEntry) grid.getItemAtPosition(u)).type != 0) {
			u++;
		}
		AppListProtocol.AppEntry app0 = (AppListProtocol.AppEntry) grid.getItemAtPosition(u);
		grid.performItemClick(null, u, u);
		seen("STARTAPPEVNET " + app0.packageName + " running");
		assertTrue(first.isFinishing());

		AppsHelperActivity second = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		GridView cached = (GridView) second.findViewById(R.id.GridView);
		assertEquals(count, cached.getAdapter().getCount());
		assertEquals(1, printed("GETAPPINFOSEVNET"));

		cached.getOnItemLongClickListener().onItemLongClick(cached, null, u, u);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		seen("uninstallApp " + app0.packageName + " removed");
		assertTrue(second.isFinishing());

		AppsHelperActivity third = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		final GridView fresh = (GridView) third.findViewById(R.id.GridView);
		waitFor(() -> fresh.getAdapter().getCount() == count - 1);
		for (int i = 0; i < count - 1; i++) {
			assertFalse(app0.packageName.equals(((AppListProtocol.AppEntry) fresh.getItemAtPosition(i)).packageName));
		}
	}

	@Test
	public void appsScreenClosesWithoutConnectionOrOnceTheTvEndedIt() throws Exception {
		app.setConnection(null, null, null, 0);
		assertTrue(Robolectric.buildActivity(AppsHelperActivity.class).setup().get().isFinishing());
		StringBuffer received = connectToEndedTv();
		AppsHelperActivity apps = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		waitFor(apps::isFinishing);
		assertEquals(apps.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(received.indexOf("GETAPPINFOSEVNET") >= 0);
	}

	@Test
	public void tvCommandOpensAndClosesKeyboard() throws Exception {
		final AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
		tv.sendPhoneCommand(0x600);
		waitFor(() -> shadowOf(mouse).peekNextStartedActivity() != null);
		assertEquals(KeyboardActivity.class.getName(),
				shadowOf(mouse).getNextStartedActivity().getComponent().getClassName());
		final KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
		tv.sendPhoneCommand(0x601);
		waitFor(keyboard::isFinishing);
	}

	@Test
	public void airMouseAveragesTrimmedSamplesAndClampsCursor() throws Exception {
		AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
		seen("GETFBINFO");
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (int i = 1; i <= 10; i++) {
			mouse.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { i, 0, 0 }).build());
		}
		View pad = mouse.findViewById(R.id.full_touchPad_mouse);
		mouse.onTouch(pad, touch(MotionEvent.ACTION_DOWN, 5, 5));
		mouse.onTouch(pad, touch(MotionEvent.ACTION_UP, 5, 5));
		// -1..-10 without the two lowest and two highest average -5.5.
		seen("acceleration -5.5 0.0 1");
		Thread.sleep(5);
		mouse.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 0, 0 }).build());
		// After the tap later sends carry no touch state.
		seen("acceleration -6.5 0.0 -1");
		Thread.sleep(100); // past the gap the factor sets between sends

		mouse.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE),
				new float[] { -10000, 0, 10000 }).build());
		seen("cursorPosition 0.0 1080.0 -1");
	}

	/** Started from its launcher icon, the air mouse asks the picked TV its screen size. */
	@Test
	public void launcherStartPicksTheTvThenCalibrateCentresOnItsScreen() throws Exception {
		app.setConnection(null, null, null, 0);
		AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		IntentForResult finder = shadowOf(mouse).getNextStartedActivityForResult();
		assertEquals(20, finder.requestCode);
		shadowOf(mouse).receiveResult(finder.intent, Activity.RESULT_OK,
				new Intent().putExtra("deviceIp", "127.0.0.2").putExtra("devicePort", 23012));
		seen("GETFBINFO");
		pause(200);
		View calibrate = mouse.findViewById(R.id.calibrate);
		mouse.onTouch(calibrate, touch(MotionEvent.ACTION_UP, 0, 0));
		mouse.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE),
				new float[] { 0, 0, 0 }).build());
		seen("cursorPosition 960.0 540.0 ");
	}
}
