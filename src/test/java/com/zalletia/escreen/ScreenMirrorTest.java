package com.zalletia.escreen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tv.gazer.ContextApp;
import com.tv.gazer.R;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.escreen.util.FramePacketizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import tv.TvReceiver;

/** The mirror remote with the root capture service, the rotate screen and the frame datagrams. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMirrorTest {

	private static int frames(TvReceiver tv) {
		int n = 0;
		for (String line : tv.lines())
			if (line.startsWith("frame "))
				n++;
		return n;
	}

	/** Base rotation 270 on a display turned 270 goes with the frames as 180 (slip 5). */
	@Test
	public void mirrorRemoteStartsSetsQualityAndStopsCapture() throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("base_rotate", 270).commit();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		ScreenCapService service = Robolectric.buildService(ScreenCapService.class).create().get();
		ServiceBinder.CaptureCallback binder = (ServiceBinder.CaptureCallback) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ScreenCapService.class), binder);
		TvReceiver tv = TvReceiver.start("--host", "127.0.0.2", "--port", "2620");
		try {
			app.setConnection(new Socket("127.0.0.2", 2620), "127.0.0.2", "TV", 2620);
			assertTrue(binder.isStopped());
			RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class,
					new Intent().putExtra("startMirror", true)).setup().get();
			shadowOf(getMainLooper()).idle();
			assertFalse(binder.isStopped());
			assertTrue(tv.await("ScreenCap start", 5000));
			assertTrue(tv.lines().toString(), tv.await("frame 3: 3740 bytes in 3 packets, rotation 180, JPEG", 5000));
			ViewGroup layout = (ViewGroup) ((ViewGroup) remote.findViewById(android.R.id.content)).getChildAt(0);
			((SeekBar) layout.getChildAt(3)).setProgress(40);
			assertEquals(40, binder.getQuality());
			layout.getChildAt(2).performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertTrue(binder.isStopped());
			assertTrue(tv.await("ScreenCap finish", 3000));
			int sent = frames(tv);
			Thread.sleep(300);
			assertEquals(sent, frames(tv));
		} finally {
			tv.stop();
		}
	}

	@Test
	public void notificationStopsCapture() throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		TvReceiver tv = TvReceiver.start("--host", "127.0.0.2", "--port", "2621");
		try {
			app.setConnection(new Socket("127.0.0.2", 2621), "127.0.0.2", "TV", 2621);
			ScreenCapService service = Robolectric.buildService(ScreenCapService.class).create().get();
			ServiceBinder.CaptureCallback binder = (ServiceBinder.CaptureCallback) service.onBind(null);
			assertTrue(tv.await("ScreenCap start", 5000) && tv.await("frame 0: ", 5000));
			shadowOf(getMainLooper()).idle();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			shadowOf(nm).getNotification(R.string.escreen).contentIntent.send();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertTrue(binder.isStopped());
			assertTrue(tv.await("ScreenCap finish", 3000));
		} finally {
			tv.stop();
		}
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

	@Test
	public void jpegGoesIn1450ByteDatagramsAndBack() {
		byte[] jpeg = new byte[2 * 1418 + 1];
		new Random(1).nextBytes(jpeg);
		final List<byte[]> packets = new ArrayList<byte[]>();
		FramePacketizer packetizer = new FramePacketizer();
		packetizer.setListener(new FramePacketizer.PacketListener() {
			@Override
			public void onPacket(byte[] data) {
				packets.add(data.clone());
			}
		});
		packetizer.packetize(5, 77L, 9, 90, new byte[1450], jpeg);
		assertEquals(3, packets.size());
		byte[] joined = new byte[jpeg.length];
		for (int i = 0; i < 3; i++) {
			ByteBuffer b = ByteBuffer.wrap(packets.get(i));
			assertEquals(1450, packets.get(i).length);
			assertEquals(5, b.getInt());
			assertEquals(77L, b.getLong());
			assertEquals(9, b.getInt());
			assertEquals(90, b.getInt());
			assertEquals(jpeg.length, b.getInt());
			assertEquals(i, b.getShort());
			assertEquals(3, b.getShort());
			int length = b.getInt();
			b.get(joined, i * 1418, length);
			assertEquals(i < 2 ? 1418 : 1, length);
		}
		assertArrayEquals(jpeg, joined);
		assertEquals(0, packets.get(2)[33]);
	}
}
