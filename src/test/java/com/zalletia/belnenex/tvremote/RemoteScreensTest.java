package com.zalletia.belnenex.tvremote;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.SeekBar;

import com.belnenex.sensormonitor.sensorMonitorActivity;
import com.tv.gazer.AirMouseActivity;
import com.tv.gazer.ContextApp;
import com.tv.gazer.R;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import tv.TvReceiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {
	private static TvReceiver tv;
	private ContextApp app;
	private int firstLine;

	@BeforeClass
	public static void startTv() throws Exception {
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "2312", "--discovery-port", "2313");
	}

	@AfterClass
	public static void stopTv() {
		tv.stop();
	}

	@Before
	public void connect() throws Exception {
		firstLine = tv.lines().size();
		app = (ContextApp) RuntimeEnvironment.getApplication();
		app.setConnection(new Socket("127.0.0.2", 2312), "127.0.0.2", "tv", 2312);
		AppListProtocol.clearCache();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 8000; !done.call(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** The stand-in's lines of this test in which regex is found. */
	private List<String> lines(String regex) {
		List<String> found = new ArrayList<String>();
		List<String> all = tv.lines();
		for (String line : all.subList(firstLine, all.size())) {
			if (Pattern.compile(regex).matcher(line).find()) {
				found.add(line);
			}
		}
		return found;
	}

	private void awaitLine(final String regex) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !lines(regex).isEmpty();
			}
		});
	}

	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void keyRemoteSendsKeysAndVolumeAndOpensEachScreen() throws Exception {
		NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
		View root = remote.getWindow().getDecorView();
		Class<?>[] screens = { AirMouseActivity.class, KeyboardActivity.class, AppsHelperActivity.class,
				sensorMonitorActivity.class };
		for (int i = 0; i < 4; i++) {
			root.findViewWithTag(8 + i).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
		}
		root.findViewWithTag(0).performClick();
		awaitLine("^KEYEVENT 19 ");
		SeekBar bar = (SeekBar) ((ViewGroup) root.findViewWithTag(0).getParent().getParent()).getChildAt(2);
		bar.setProgress(30);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		awaitLine("setVolume 30 ");
		assertEquals(30, NewRemoteMainActivity.volume);
	}

	@Test
	public void keyboardSendsTextEnterAndPadCursor() throws Exception {
		KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
		FadingTextView field = (FadingTextView) keyboard.findViewById(R.id.text_feedback_chars);
		field.setText("hi");
		awaitLine("^inputText 0 0 hi ");
		field.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
		awaitLine("^inputText 1 0 ! ");
		View pad = keyboard.findViewById(R.id.touchPad);
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 50));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 50));
		awaitLine("^cursorPosition 100(\\.0)? 50(\\.0)? 2$");
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 30));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 30));
		awaitLine("^cursorPosition 20(\\.0)? 30(\\.0)? 1$");
		assertEquals(1, lines("^cursorPosition 20(\\.0)? 30(\\.0)? 0$").size());
		keyboard.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		awaitLine("^KEYEVENT 66 ");
		assertTrue(keyboard.isFinishing());
	}

	@Test
	public void sensorSwitchesSendOwnRequestsAndStreamAccelerometer() throws Exception {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		sensorMonitorActivity sensors = Robolectric.buildActivity(sensorMonitorActivity.class).setup().get();
		sensors.findViewById(R.id.zhongli).performClick();
		sensors.findViewById(R.id.tuoluoyi).performClick();
		sensors.findViewById(R.id.zhongli).performClick();
		awaitLine("command 0x103,");
		// The gyroscope switch sends no accelerometer request (issue 10, slip 2).
		assertEquals(1, lines("command 0x102,").size());
		assertEquals(1, lines("command 0x103,").size());
		sensors.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer,
				new float[] { 1.5f, -2.25f, 9.75f }).build());
		awaitLine("command 0x101, payload 20 bytes: x=1.5 y=-2.25 z=9.75 accuracy=\\d+ type=1 ");
	}

	@Test
	public void appsScreenListsStartsUninstallsAndReusesCache() throws Exception {
		final AppsHelperActivity first = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		final GridView grid = (GridView) first.findViewById(R.id.GridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() > 0;
			}
		});
		final int count = grid.getAdapter().getCount();
		int u = 0;
		while (((AppListProtocol.AppEntry) grid.getItemAtPosition(u)).type != 0) {
			u++;
		}
		AppListProtocol.AppEntry app0 = (AppListProtocol.AppEntry) grid.getItemAtPosition(u);
		grid.performItemClick(null, u, u);
		awaitLine("^STARTAPPEVNET " + app0.packageName + " running");
		assertTrue(first.isFinishing());

		AppsHelperActivity second = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		GridView cached = (GridView) second.findViewById(R.id.GridView);
		assertEquals(count, cached.getAdapter().getCount());
		assertEquals(1, lines("^GETAPPINFOSEVNET").size());

		cached.getOnItemLongClickListener().onItemLongClick(cached, null, u, u);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitLine("^uninstallApp " + app0.packageName + " removed");
		assertTrue(second.isFinishing());

		AppsHelperActivity third = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
		final GridView fresh = (GridView) third.findViewById(R.id.GridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fresh.getAdapter().getCount() == count - 1;
			}
		});
		for (int i = 0; i < count - 1; i++) {
			assertFalse(app0.packageName.equals(((AppListProtocol.AppEntry) fresh.getItemAtPosition(i)).packageName));
		}
	}

	@Test
	public void appsScreenClosesWithoutConnection() {
		app.setConnection(null, null, null, 0);
		assertTrue(Robolectric.buildActivity(AppsHelperActivity.class).setup().get().isFinishing());
	}

	@Test
	public void tvCommandOpensAndClosesKeyboard() throws Exception {
		final AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
		tv.sendPhoneCommand(0x600);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mouse).peekNextStartedActivity() != null;
			}
		});
		assertEquals(KeyboardActivity.class.getName(),
				shadowOf(mouse).getNextStartedActivity().getComponent().getClassName());
		final KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
		tv.sendPhoneCommand(0x601);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return keyboard.isFinishing();
			}
		});
	}

	@Test
	public void airMouseAveragesTrimmedSamplesAndClampsCursor() throws Exception {
		AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
		awaitLine("GETFBINFO");
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (int i = 1; i <= 10; i++) {
			mouse.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { i, 0, 0 }).build());
		}
		View pad = mouse.findViewById(R.id.full_touchPad_mouse);
		mouse.onTouch(pad, touch(MotionEvent.ACTION_DOWN, 5, 5));
		mouse.onTouch(pad, touch(MotionEvent.ACTION_UP, 5, 5));
		// -1..-10 without the two lowest and two highest average -5.5.
		awaitLine("^acceleration -5\\.50* \\S+ 1$");
		Thread.sleep(5);
		mouse.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 0, 0 }).build());
		// After the tap later sends carry no state (issue 10, slip 7).
		awaitLine("^acceleration -6\\.50* \\S+ -1$");
		Thread.sleep(100); // past the gap the factor sets between sends

		mouse.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE),
				new float[] { -10000, 0, 10000 }).build());
		awaitLine("^cursorPosition 0(\\.0*)? 1080(\\.0*)? -1$");
	}
}
