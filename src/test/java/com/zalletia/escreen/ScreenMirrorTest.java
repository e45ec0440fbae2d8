package com.zalletia.escreen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.tv.gazer.R;
import com.tv.gazer.TvFixture;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.Socket;
import java.time.Duration;

import tv.TvReceiver;

/** The mirror remote with the root capture service, and the rotate screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMirrorTest extends TvFixture {

	/** Overlay windows on the screen: the pen overlay shows two. */
	private static int windows(ScreenCapService service) {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				n++;
		return n;
	}

	/**
	 * Base rotation 270 on a display turned 270 goes with the frames as 180. Start acts only on a
	 * stopped capture and Stop only on a running one, with one pen overlay at a time.
	 */
	@Test
	public void mirrorRemoteStartsSetsQualityAndStopsCapture() throws Exception {
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("base_rotate", 270).commit();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		ScreenCapService service = Robolectric.buildService(ScreenCapService.class).create().get();
		ServiceBinder.CaptureCallback binder = (ServiceBinder.CaptureCallback) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ScreenCapService.class), binder);
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "2620");
		app.setConnection(new Socket("127.0.0.2", 2620), "127.0.0.2", "TV", 2620);
		assertTrue(binder.isStopped());
		int before = windows(service);
		RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class,
				new Intent().putExtra("startMirror", true)).setup().get();
		shadowOf(getMainLooper()).idle();
		assertFalse(binder.isStopped());
		seen("ScreenCap start");
		seen("frame 3: 3740 bytes in 3 packets, rotation 180, JPEG");
		((SeekBar) remote.findViewById(R.id.quality)).setProgress(40);
		assertEquals(40, binder.getQuality());
		remote.findViewById(R.id.start_capture).performClick();
		assertEquals(1, printed("ScreenCap start"));
		assertEquals(before + 2, windows(service));
		for (int i = 0; i < 2; i++) {
			remote.findViewById(R.id.stop_capture).performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
		assertTrue(binder.isStopped());
		seen("ScreenCap finish");
		assertEquals(before, windows(service));
		int sent = printed("frame ");
		pause(300);
		assertEquals(sent, printed("frame "));
		remote.findViewById(R.id.start_capture).performClick();
		waitFor(() -> printed("frame ") > sent);
		assertEquals(before + 2, windows(service));
		// Stopped and started again within the second that the stop's notices take, it streams on.
		remote.findViewById(R.id.stop_capture).performClick();
		remote.findViewById(R.id.start_capture).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		int restarted = printed("frame ");
		waitFor(() -> printed("frame ") > restarted + 2);
		assertEquals(before + 2, windows(service));
		// The service's end after a stop leaves the removed overlay alone.
		remote.findViewById(R.id.stop_capture).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		service.onDestroy();
		shadowOf(getMainLooper()).idle();
		assertEquals(before, windows(service));
	}

	@Test
	public void notificationStopsCapture() throws Exception {
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "2621");
		app.setConnection(new Socket("127.0.0.2", 2621), "127.0.0.2", "TV", 2621);
		ScreenCapService service = Robolectric.buildService(ScreenCapService.class).create().get();
		ServiceBinder.CaptureCallback binder = (ServiceBinder.CaptureCallback) service.onBind(null);
		seen("ScreenCap start");
		seen("frame 0: ");
		shadowOf(getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(R.string.escreen).contentIntent.send();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(binder.isStopped());
		seen("ScreenCap finish");
	}

	@Test
	public void rotateScreenStepsBaseRotationAndSavesIt() {
		ScreenCapService.baseRotation = 0;
		RotateActivity activity = Robolectric.buildActivity(RotateActivity.class).setup().get();
		for (int expected : new int[] { 90, 180, 270, 0 }) {
			activity.findViewById(R.id.right).performClick();
			assertEquals(expected, ScreenCapService.baseRotation);
			assertEquals(expected, activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getInt("base_rotate", -1));
		}
	}
}
