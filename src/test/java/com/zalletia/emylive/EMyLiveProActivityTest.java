package com.zalletia.emylive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tv.gazer.PayloadEncoder;
import com.tv.gazer.R;
import com.tv.gazer.StoragePaths;
import com.tv.gazer.TvFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;

import tv.TvReceiver;

/** The camera live screen against the TV stand-in, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EMyLiveProActivityTest extends TvFixture {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static int nextPort = 2611;
	private ActivityController<EMyLiveProActivity> controller;

	@Before
	public void setUp() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Each test its own control port: the stand-in keeps its listening socket until the JVM ends. */
	private EMyLiveProActivity start() throws Exception {
		int port = nextPort++;
		tv = TvReceiver.start("--host", "127.0.0.2", "--port", "" + port);
		app.setConnection(new Socket("127.0.0.2", port), "127.0.0.2", "TV", port);
		controller = Robolectric.buildActivity(EMyLiveProActivity.class).setup();
		return controller.get();
	}

	private int index(String text) {
		java.util.List<String> lines = tv.lines();
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).contains(text))
				return i;
		return -1;
	}

	@Test
	public void sendsStandbyFramesBeforeAnyCameraFrame() throws Exception {
		EMyLiveProActivity activity = start();
		int size = activity.getResources().openRawResource(R.raw.emylive_standby).available();
		seen("ScreenCap start");
		seen("frame 2: " + size + " bytes in 2 packets, rotation 0, JPEG");
	}

	@Test
	public void speakerSwitchStartsAndStopsAudio() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		EMyLiveProActivity activity = start();
		activity.findViewById(R.id.speaker).performClick();
		seen("speaker: ");
		activity.findViewById(R.id.speaker).performClick();
		pause(300);
		int received = printed("speaker: ");
		pause(1500);
		assertEquals(received, printed("speaker: "));
	}

	/** Switched off before its thread got to the microphone, the speaker still lets it go. */
	@Test
	public void speakerStoppedBeforeItsThreadRanReleasesTheMicrophone() throws Exception {
		AudioSendThread streamer = new AudioSendThread("127.0.0.2", 25123);
		streamer.stopCapture();
		streamer.start();
		streamer.join(5000);
		Field recorder = AudioSendThread.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) recorder.get(streamer)).getState());
	}

	@Test
	public void saveSendsAuthThenOpenImagesAndCloses() throws Exception {
		File root = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EMyLiveProActivity activity = start();
		SurfaceView view = activity.findViewById(R.id.cameraview);
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			c.surfaceChanged(view.getHolder(), 0, 320, 240);
		Field field = EMyLiveProActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		shadowOf((Camera) field.get(null)).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		activity.findViewById(R.id.image_save).performClick();
		seen("OpenImages 1 images, current 0, dir " + root + "/belnenex_image");
		String[] saved = new File(root, "belnenex_image").list();
		assertTrue(saved.length == 1 && tv.await(saved[0], 0));
		assertTrue(index("auth root=" + root) >= 0);
		assertTrue(index("auth root=" + root) < index("OpenImages 1 images"));
		assertTrue(activity.isFinishing());
	}

	/** The OpenImages step of the save with a payload of exactly 1024 characters: one chunk. */
	@Test
	public void openImagesPayloadOfExactly1024GoesInOneChunk() throws Exception {
		EMyLiveProActivity activity = start();
		int fixed = PayloadEncoder.encode(StoragePaths.externalStoragePath).length() + 11;
		String path = null;
		for (int d = 1; path == null; d++)
			for (int n = 1; n < 100 && path == null; n++)
				if (PayloadEncoder.encode(repeat('d', d)).length() + fixed
						+ PayloadEncoder.encode("[" + repeat('n', n) + "]").length() == 1024)
					path = repeat('d', d) + "/" + repeat('n', n);
		Field field = EMyLiveProActivity.class.getDeclaredField("uiHandler");
		field.setAccessible(true);
		android.os.Handler handler = (android.os.Handler) field.get(activity);
		handler.sendMessage(handler.obtainMessage(1, path));
		seen("OpenImages 1 images");
		assertEquals(1, printed("OpenImages chunk 1/1"));
		assertTrue(activity.isFinishing());
	}

	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void orientationSmoothingKeepsNearReadingsAndSnapsFarOnes() {
		assertEquals(0, EMyLiveProActivity.smoothOrientation(350, 0));
		assertEquals(90, EMyLiveProActivity.smoothOrientation(130, 0));
		assertEquals(0, EMyLiveProActivity.smoothOrientation(316, -1));
	}

	@Test
	public void cameraRotationMirrorsTheFrontCamera() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		assertEquals(90, EMyLiveProActivity.cameraRotation(0, 0));
		assertEquals(0, EMyLiveProActivity.cameraRotation(90, 1));
		assertEquals(270, EMyLiveProActivity.cameraRotation(180, 1));
	}

	@Test
	public void optimalPreviewSizeMatchesAspectThenArea() throws Exception {
		Camera camera = Camera.open();
		Method choose = EMyLiveProActivity.class.getDeclaredMethod("chooseOptimalSize",
				java.util.List.class, int.class, int.class);
		choose.setAccessible(true);
		EMyLiveProActivity activity = new EMyLiveProActivity();
		Camera.Size best = (Camera.Size) choose.invoke(activity, Arrays.asList(camera.new Size(640, 480),
				camera.new Size(1920, 1080), camera.new Size(1280, 720)), 1280, 720);
		assertEquals(720, best.height);
		best = (Camera.Size) choose.invoke(activity, Arrays.asList(camera.new Size(1600, 1200),
				camera.new Size(640, 480)), 1280, 720);
		assertEquals(480, best.height);
		camera.release();
	}
}
