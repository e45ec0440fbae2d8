package com.zalletia.emylive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.net.FrameSender;
import com.zalletia.escreen.util.ActivityCallback;
import com.zalletia.escreen.util.FrameReceiver;
import com.zalletia.escreen.util.FramePacketizer;
import com.zalletia.escreen.util.WifiStateReceiver;
import com.tv.gazer.ContextApp;
import com.tv.gazer.PayloadEncoder;
import com.tv.gazer.R;
import com.tv.gazer.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class EMyLiveProActivity extends Activity implements
        SensorEventListener, OnClickListener, OnLongClickListener,
        OnTouchListener, ActivityCallback,FrameReceiver {

	private static DatagramSocket udpSocket;
	private boolean speakerOn;
	private static FrameSender screenCapture;
	private boolean orientationSupported;
	private static PreviewSendThread sendThread;
	private boolean flashOn;
	private static AudioSendThread streamer;
	private boolean frontCamera;
	private YuvImage lastFrame;
	private int jpegQuality = 70;
	private int previewWidth = 320;
	private int previewHeight = 240;
	private FramePacketizer packetizer = new FramePacketizer();
	/**
	 * SIZE_PAYLOAD is a compile-time constant, so this forward reference is allowed.
	 */
	private byte[] packetBuffer = new byte[SIZE_PAYLOAD];
	private static final int SIZE_PAYLOAD = 1450;
	/**
	 * True means the next onResume must open the socket and start a send thread. Set by finish and
	 * on thread exit, cleared by startStreaming.
	 */
	private volatile boolean connectPending = true;
	private SurfaceView cameraView;
	private static Camera camera;
	private ContextApp app;
	private BlockingQueue<Integer> commandQueue;
	private InetAddress serverAddress;
	private OrientationTracker orientationListener;
	/**
	 * Written by the orientation listener and read by the send thread.
	 */
	private int rotation = 0;
	private volatile int cameraId = 0;
	private WifiStateReceiver wifiReceiver;
	private WifiLock wifiLock;
	private final int retryLimit = 3;
	private volatile int skipFrames = 0;
	private int lastOrientation = 0;
	private TextView zoomText;
	/**
	 * What 0 sends auth and shows the saved path. What 1 opens the saved image on the receiver and
	 * then finishes; with a single file, currentIndex is 0.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String path = (String) msg.obj;
				sendAuth(app.getWebPort(), "onelong");
				Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String filename = (String) msg.obj;
				File image = new File(filename);
				String dir = image.getParent();
				File parent = new File(dir);
				File[] children = parent.listFiles();
				List<String> files = new ArrayList<String>();
				files.add(image.getName());
				int currentIndex = files.size() - 1;
				sendOpenImages(app, dir, files, currentIndex);
				EMyLiveProActivity.this.finish();
				break;
			}
		}
	};
	/** 图片保存目录 */
	private final String storageDir = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	private View rootView;
	private ImageView speakerIcon;
	private ImageView lightIcon;
	private ImageView switchIcon;
	private ImageView closeButton;
	private View bottomBar;
	private ImageView saveIcon;

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The preview callback is cleared before release so no frame lands after the camera is
			// gone. Dropping lastFrame makes the sender fall back to the standby image.
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			lastFrame = null;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			configureCamera(width, height);
			restartPreview();
		}
	};
	private SurfaceHolder cameraHolder;
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			focusReady = true;
		}
	};
	/**
	 * Keeps only the newest NV21 frame, and the send thread compresses whichever one is current.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] frame, Camera theCamera) {
			lastFrame = new YuvImage(frame, ImageFormat.NV21,
					previewWidth, previewHeight, null);
		}
	};
	private volatile boolean saveRequested;
	private boolean pinchStart = true;

	private final int minZoom = 1;
	private int maxZoom = 1;
	/**
	 * False while an autofocus started by a save or sensor change is pending; the save waits on
	 * it.
	 */
	private boolean focusReady = true;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private boolean sensorInitialized = false;
	private float lastAccelX = 0;
	private float lastAccelY = 0;
	private float lastAccelZ = 0;
	private long lastSensorTime = 0;
	private double lastPinchDistance;

	private double pinchDistance(MotionEvent event) {
		int first = 0;
		int second = 1;
		float xSquared = Math.abs(event.getX(first) - event.getX(second));
		xSquared = xSquared * xSquared;
		float ySquared = Math.abs(event.getY(first) - event.getY(second));
		ySquared = ySquared * ySquared;
		return Math.sqrt(xSquared + ySquared);
	}

	/**
	 * Degrees for setDisplayOrientation; a front camera is mirrored, so its angle is negated. For
	 * example, front mounted 270 with display 90 gives 0, and back mounted 90 with display 0 gives
	 * 90.
	 */
	public static int cameraRotation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		else
			return (info.orientation - degrees + 360) % 360;
	}

	public static int displayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_270:
			return 270;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_0:
			return 0;
		}
		return 0;
	}

	/**
	 * Among sizes whose aspect ratio is within 0.05 of the target, picks the height closest to the
	 * target height. If none qualifies, picks the closest area. Returns null only when choices is
	 * null or empty. For a 1280x720 target, 1920x1080 (diff 360) loses to 1280x720 (diff 0), and
	 * 640x480 (ratio 1.33) is skipped.
	 */
	private Size chooseOptimalSize(List<Size> choices, int width, int height) {
		Size result = null;
		if (choices == null)
			return result;
		double bestHeightDiff = Double.MAX_VALUE;
		double targetAspectRatio = (double) width / height;
		final double ASPECT_TOLERANCE = 0.05;
		for (Size size : choices) {
			double aspectRatio = (double) size.width / size.height;
			double aspectDiff = Math.abs(aspectRatio - targetAspectRatio);
			if (aspectDiff > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - height) < bestHeightDiff) {
				result = size;
				bestHeightDiff = Math.abs(size.height - height);
			}
		}
		if (result == null) {
			double bestSizeDiff = Double.MAX_VALUE;
			for (Size size : choices) {
				if (Math.abs(size.height * size.width - width * height) < bestSizeDiff) {
					result = size;
					bestSizeDiff = Math.abs(size.height * size.width - width
							* height);
				}
			}
		}
		return result;
	}

	/**
	 * Writes "auth", then the storage path, web port and extra on one line, ended by a blank line.
	 * Does nothing without a socket, and write errors are only printed.
	 */
	private void sendAuth(int webPort, String extra) {
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		try {
			String sdcardPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String payload = "auth" + "\r\n" + sdcardPath + " " + webPort
					+ " " + extra + "\r\n\r\n";
			byte[] bytes = payload.getBytes();
			socket.getOutputStream().write(bytes);
			app.getSocket().getOutputStream().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the saved file as an OpenImages request in numbered chunks. Each chunk header is the
	 * request name, chunk index and chunk count, one per line. With a 2500-character payload,
	 * packetCount is (2500+1023)/1024 = 3, and the chunks cover 0-1024, 1024-2048 and 2048-2500;
	 * a payload of exactly 2048 characters gives two.
	 */
	public static void sendOpenImages(ContextApp app, String dir, List<String> files,
			int currentIndex) {
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		try {
			String payload = PayloadEncoder.encode(dir) + "\r\n"
					+ PayloadEncoder.encode(StoragePaths.externalStoragePath) + "\r\n"
					+ currentIndex + "\r\n"
					+ PayloadEncoder.encode(files.toString()) + "\r\n\r\n";
			// Payload is split into 1024-character chunks
			int packetCount = (payload.length() + 1023) / 1024;
			for (int i = 0; i < packetCount; i++) {
				if (i == packetCount - 1) {
					String request = "OpenImages" + "\r\n" + i + "\r\n"
							+ packetCount + "\r\n"
							+ payload.substring(i * 1024, payload.length());
					byte[] bytes = request.getBytes();
					socket.getOutputStream().write(bytes);
					socket.getOutputStream().flush();
				} else {
					// Non-final chunks get their own blank-line terminator; the final chunk ends
					// with the payload's own trailing CRLF CRLF.
					String request = "OpenImages" + "\r\n" + i + "\r\n"
							+ packetCount + "\r\n"
							+ payload.substring(i * 1024, (i + 1) * 1024)
							+ "\r\n\r\n";
					byte[] bytes = request.getBytes();
					socket.getOutputStream().write(bytes);
					socket.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the buffer from available() and reads once, then closes the input. Returns null on
	 * IOException.
	 */
	private byte[] readStream(InputStream inputStream) {
		byte[] buffer = null;
		try {
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			outStream.write(data);
			buffer = outStream.toByteArray();
			outStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Snaps an orientation reading to a multiple of 90 with hysteresis; -1 means there is no
	 * current value. Readings within 50° of the current one (wrapping at 360) keep it. For
	 * example, 350 against 0 is 10° apart and stays 0, while 130 against 0 becomes (130+45)/90*90
	 * = 90, and 316 becomes 360 % 360 = 0.
	 */
	public static int smoothOrientation(int degrees,
			int currentOrientationDegrees) {
		int smoothedDegrees = 0;
		boolean needSmooth = false;
		if (currentOrientationDegrees != -1) {
			int diff = Math.abs(degrees - currentOrientationDegrees);
			int wrappedDiff = Math.min(diff, 360 - diff);
			if (wrappedDiff < 50)
				needSmooth = false;
			else
				needSmooth = true;
		} else
			needSmooth = true;
		if (needSmooth) {
			degrees = (degrees + 45) / 90 * 90;
			smoothedDegrees = degrees % 360;
		} else {
			smoothedDegrees = currentOrientationDegrees;
		}
		return smoothedDegrees;
	}

	private void setZoom(int value) {
		Parameters params = camera.getParameters();
		if (!params.isZoomSupported())
			return;
		// The unsupported check comes first, so the -1 that getMaxZoom returns for such cameras
		// never reaches this range check.
		if (value > params.getMaxZoom() || value < 0)
			throw new IllegalArgumentException();
		params.setZoom(value);
		camera.setParameters(params);
	}

	/**
	 * The width and height arguments are not used; the size requested is always the one nearest
	 * 1280x720. previewWidth and previewHeight set here size both the frame wrapper and the JPEG
	 * crop, so they must match the preview size.
	 */
	private void configureCamera(int width, int height) {
		if (camera == null)
			return;
		if (cameraHolder.getSurface() == null)
			return;
		try {
			camera.setPreviewDisplay(cameraHolder);
		} catch (Throwable t) {
			Log.e("EMyLiveActivity",
					"Exception in setPreviewDisplay()", t);
		}

		Parameters params = camera.getParameters();
		{
			Size size = chooseOptimalSize(
					params.getSupportedPreviewSizes(), 1280, 720);
			previewHeight = size.height;
			previewWidth = size.width;
			params.setPreviewSize(previewWidth, previewHeight);
		}

		// The front camera gets neutral exposure and continuous focus
		if (frontCamera) {
			params.setExposureCompensation(0);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		}

		// Flash state set while no camera was open is applied here.
		params.setFlashMode(flashOn ? Parameters.FLASH_MODE_TORCH
				: Parameters.FLASH_MODE_OFF);
		try {
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		adjustPreviewLayout();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initViews() {
		cameraView = (SurfaceView) findViewById(R.id.cameraview);
		rootView = findViewById(R.id.root_view);

		cameraView.setOnClickListener(this);
		cameraView.setOnTouchListener(this);
		cameraHolder = cameraView.getHolder();
		cameraHolder.addCallback(surfaceCallback);
		cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		zoomText = (TextView) findViewById(R.id.tv_camera_zoom);
		speakerIcon = (ImageView) findViewById(R.id.speaker);
		lightIcon = (ImageView) findViewById(R.id.light);
		switchIcon = (ImageView) findViewById(R.id.switchover);
		saveIcon = (ImageView) findViewById(R.id.image_save);
		bottomBar = findViewById(R.id.bottom_bar);
		closeButton = (ImageView) findViewById(R.id.ecamera_close);
		closeButton.setOnClickListener(this);
		speakerIcon.setOnClickListener(this);
		lightIcon.setOnClickListener(this);
		switchIcon.setOnClickListener(this);
		saveIcon.setOnClickListener(this);
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(storageDir + "/belnenex_image");
			if (!file.exists())
				file.mkdirs();
		} else {
			saveIcon.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			orientationSupported = true;
		// The short-circuit keeps getNumberOfCameras, which needs API 9, from running when
		// orientationSupported is false.
		if (!orientationSupported || Camera.getNumberOfCameras() < 2) {
			switchIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Only when connectPending is set does this recreate the UDP socket, resolve the server and
	 * start a new send thread; clearing the flag first prevents a second start. Any earlier
	 * FrameSender is closed and replaced.
	 */
	private synchronized void startStreaming() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
		queueFrame(0);
		if (screenCapture != null)
			screenCapture.stop();
		screenCapture = new FrameSender(this, app);
		String request = "ScreenCap" + "\r\n" + "start" + "\r\n" + "\r\n";
		byte[] bytes = request.getBytes();
		screenCapture.send(bytes);
		if (speakerOn) {
			if (streamer == null) {
				streamer = new AudioSendThread(app.getServerIp(),
						app.getSpeakerPort());
				streamer.start();
			}
		}

		if (connectPending) {
			if (udpSocket != null) {
				udpSocket.disconnect();
				udpSocket.close();
			}
			try {
				udpSocket = new DatagramSocket();
				udpSocket.setSendBufferSize(65536);
			} catch (SocketException e) {
			}
			try {
				serverAddress = InetAddress.getByName(app.getServerIp());
			} catch (UnknownHostException e) {

			}
			connectPending = false;

			sendThread = new PreviewSendThread();
			sendThread.start();
		}
	}

	@Override
	public void stopCapture() {
		finish();
	}

	/**
	 * Non-blocking offer; beyond 10 queued commands, further ones are dropped.
	 */
	@Override
	public void queueFrame(int command) {
		commandQueue.offer(Integer.valueOf(command));
	}

	/** 预览帧发送线程 */
	class PreviewSendThread extends Thread {
		volatile boolean stop;

		@Override
		public void run() {
			long frameTS = 0;
			long secondStart = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			long outerStart = System.currentTimeMillis();
			for (;;) {
				if (stop)
					break;
				now = System.currentTimeMillis();
				try {
					commandQueue.poll(60, TimeUnit.MILLISECONDS); // swallow
				} catch (InterruptedException e) {
					break;
				}
				now = System.currentTimeMillis();
				final long readingTime = now - outerStart;
				if (readingTime <= 30) {
					try {
						Thread.sleep(45 - readingTime);
					} catch (InterruptedException e) {
					}
				}
				outerStart = System.currentTimeMillis();
				byte[] jpeg = captureJpeg();
				if (jpeg != null) {

					if (System.currentTimeMillis() - secondStart >= 1000) {
						secondStart = System.currentTimeMillis();
					}
					// Post-decrement: a camera switch sets this to 3, so the next three captured
					// frames are dropped but still advance frameTS.
					if (skipFrames-- > 0) {
						++frameTS;
						continue;
					}
					// When saving, a fresh frame is taken after focus settles, the preview is
					// frozen, the file is written and the thread stops. The frame captured at the
					// top of this pass is still sent below, and the loop exits at the next stop
					// check. With no frame, the standby image is sent and saveRequested stays set,
					// so the save is retried next pass.
					if (saveRequested) {
						// Wait up to two seconds for autofocus to finish
						int i = 0;
						for (; !focusReady && i < 20; ++i) {
							try {
								sleep(100);
							} catch (Exception e) {
							}
						}
						try {
							sleep(50);
						} catch (Exception e) {
						}

						byte[] image = captureJpeg();
						if (image == null) {
							byte[] standby = loadStandbyImage();
							if (standby != null) {
								packetizer.packetize(0, System.currentTimeMillis(),
										frameTS++, 0, packetBuffer, standby);
							}
							continue;
						} else {
							camera.stopPreview();
							saveRequested = false;
							try {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyyMMdd_HHmmss");
								String fileName = formatter
										.format(new Date(System
												.currentTimeMillis()));
								fileName = storageDir + "/belnenex_image"
										+ "/mylive-" + fileName + ".jpg";
								FileOutputStream fo = new FileOutputStream(
										fileName);
								fo.write(image);
								fo.close();
								Message msgObj = uiHandler
										.obtainMessage(
												0, fileName);
								uiHandler.sendMessage(msgObj);
								// Message 1 is posted 50 ms after message 0, so the auth request
								// is written before the OpenImages request and the activity
								// finishes last.
								Message imgObj = uiHandler
										.obtainMessage(
												1, fileName);
								uiHandler.sendMessageDelayed(imgObj, 50);
							} catch (Exception e) {
								e.printStackTrace();
							}
							stop = true;
						}
					}
					long ts = System.currentTimeMillis();
					int sendRotation = 0;
					if (orientationSupported) {
						CameraInfo info = new CameraInfo();
						Camera.getCameraInfo(cameraId, info);
						int screenOrientation = 0;
						// Maps the tracked device rotation into the angle sent with each frame,
						// based on the sensor mounting. For example, mounting 90 with rotation 0
						// gives 270, and rotation 90 gives 180. Any other mounting value sends 0.
						switch (info.orientation) {
						case 0:
							// A back camera mounted at 0 inverts the rotation; for example, 90
							// becomes 270.
							screenOrientation = (info.facing == CameraInfo.CAMERA_FACING_BACK ? 360
									- rotation : rotation) % 360;
							break;
						case 90:
							screenOrientation = (270 - rotation + 360) % 360;
							break;
						case 180:
							screenOrientation = rotation % 360;
							break;
						case 270:
							screenOrientation = (rotation + 90 + 360) % 360;
							break;
						}
						sendRotation = screenOrientation;
					}
					if (jpeg != null) {
						packetizer.packetize(0, ts, frameTS,
								sendRotation, packetBuffer, jpeg);
						++frameTS;
					}
					continue;
				}
				jpeg = loadStandbyImage();
				if (jpeg == null)
					continue;

				packetizer.packetize(0, System.currentTimeMillis(),
						frameTS++, 0, packetBuffer, jpeg);
			}
			connectPending = true;
			if (streamer != null) {
				streamer.stopCapture();
				streamer = null;
			}
		}

		/**
		 * Checked once per loop pass, so the thread ends within one cycle without being
		 * interrupted.
		 */
		void requestStop() {
			stop = true;
		}
	}

	void setStreaming(boolean streaming) {
		speakerOn = streaming;
		if (streaming) {
			if (streamer == null) {
				streamer = new AudioSendThread(app.getServerIp(),
						app.getSpeakerPort());
				streamer.start();
			}
		} else {
			if (streamer != null) {
				streamer.stopCapture();
				streamer = null;
			}
		}
	}

	/**
	 * Returns null when no frame has arrived yet or compression fails.
	 */
	public byte[] captureJpeg() {
		byte[] result = null;
		if (lastFrame != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, previewWidth, previewHeight);
			try {
				lastFrame.compressToJpeg(rect,
						jpegQuality, bos);
				result = bos.toByteArray();
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return result;
	}

	public byte[] loadStandbyImage() {
		InputStream inputStream = getResources().openRawResource(
				R.raw.emylive_standby);
		return readStream(inputStream);
	}

	private void turnOnFlash() {
		flashOn = true;
		if (camera != null) {
			Parameters para = camera.getParameters();
			para.setFlashMode(Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(para);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void turnOffFlash() {
		flashOn = false;
		if (camera != null) {
			Parameters para = camera.getParameters();
			para.setFlashMode(Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(para);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The current camera is released only once a front camera is found. If opening it throws, the
	 * next front camera is tried. cameraId is set before configuring so display orientation uses
	 * the new camera.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openFrontCamera() {
		CameraInfo camInfo = new CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, camInfo);
			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					camera = Camera.open(i);
					if (camera != null) {
						maxZoom = this.getMaxZoom();
						zoomText.setText("× "
								+ (int) Math.round(zoomLevel));
					}
					cameraId = i;
					configureCamera(previewWidth, previewHeight);
					restartPreview();
					frontCamera = true;
					return;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the first front or back camera that succeeds, ignoring open failures; it neither
	 * configures nor starts the preview.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openAnyCamera() {
		CameraInfo camInfo = new CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, camInfo);

			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					|| camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					camera = Camera.open(i);
					if (camera != null) {
						maxZoom = this.getMaxZoom();
						zoomText.setText("× "
								+ (int) Math.round(zoomLevel));
					}
					cameraId = i;
					break;
				} catch (RuntimeException e) {
				}
			}
		}
	}

	private void sendScreenCapFinish() {
		if (screenCapture != null) {
			screenCapture
					.send(("ScreenCap" + "\r\n" + "finish" + "\r\n" + "\r\n")
							.getBytes());
		}
	}

	/**
	 * Fits the preview inside the root view keeping its aspect ratio, comparing cross-products
	 * instead of dividing. For example, 1280x720 in a 1080x1920 root becomes 1080x607. A root that
	 * has not been laid out yet gives 0x0.
	 */
	private void adjustPreviewLayout() {

		float wf, hf;

		if (previewWidth * rootView.getHeight() < rootView.getWidth()
				* previewHeight) {
			hf = rootView.getHeight();
			wf = (float) rootView.getHeight() / previewHeight * previewWidth;
		} else {
			wf = rootView.getWidth();
			hf = (float) rootView.getWidth() / previewWidth * previewHeight;
		}
		cameraView.setLayoutParams(new LinearLayout.LayoutParams((int) wf, (int) hf));
	}

	/**
	 * The callback is re-set after stopping, and orientation is applied before startPreview.
	 */
	private void restartPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(previewCallback);

			try {
				updateDisplayOrientation();
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		triggerAutoFocus();
	}

	/**
	 * Can run twice, from onPause and from stopCapture; the try blocks absorb a second unregister or
	 * release. The finish notice is sent four times with 300 ms sleeps on the calling thread,
	 * blocking it for about 900 ms.
	 */
	@Override
	public void finish() {
		connectPending = true;
		if (sendThread != null)
			sendThread.requestStop();
		if (streamer != null) {
			streamer.stopCapture();
			streamer = null;
		}
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
		try {
			wifiLock.release();
		} catch (Exception e) {
		}
		sendScreenCapFinish();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendScreenCapFinish();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendScreenCapFinish();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendScreenCapFinish();
		if (screenCapture != null)
			screenCapture.stop();
		super.finish();
	}

	@Override
	public void onClick(View v) {
		ImageView view;
		int resource;
		switch (v.getId()) {
		case R.id.cameraview:
			if (camera != null) {
				try {
					Parameters params = camera.getParameters();
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(params);
					camera.autoFocus(autoFocusCallback);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.ecamera_close:
			finish();
			break;
		case R.id.speaker:
			if (!speakerOn) {
				SpeakerPermissionHelper.setSpeaker(this, true);
				view = speakerIcon;
				resource = R.drawable.voice_close;
			} else {
				SpeakerPermissionHelper.setSpeaker(this, false);
				view = speakerIcon;
				resource = R.drawable.voice_open;
			}
			view.setImageResource(resource);
			break;
		case R.id.light:
			if (!flashOn) {
				turnOnFlash();
				view = lightIcon;
				resource = R.drawable.light_close;
			} else {
				turnOffFlash();
				view = lightIcon;
				resource = R.drawable.light_open;
			}
			view.setImageResource(resource);
			break;
		case R.id.switchover:
			// Drops the next three frames sent after the switch.
			this.skipFrames = 3;
			if (frontCamera) {
				frontCamera = false;
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					// The new camera starts with flash off, matching the reset icon.
					flashOn = false;
					lightIcon.setImageResource(R.drawable.light_open);
					camera = Camera.open();
					if (camera != null) {
						maxZoom = this.getMaxZoom();
						zoomText.setText("× "
								+ (int) Math.round(zoomLevel));
					}
					cameraId = 0;
					configureCamera(previewWidth, previewHeight);
					restartPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				flashOn = false;
				lightIcon.setImageResource(R.drawable.light_open);
				this.openFrontCamera();
			}
			break;
		case R.id.image_save:
			if (camera != null) {
				try {
					Parameters params = camera.getParameters();
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(params);
					// Makes the send thread wait, up to 2 s, for this focus before saving.
					focusReady = false;
					camera.autoFocus(autoFocusCallback);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			saveRequested = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ecamera_pro);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		app = (ContextApp) getApplication();
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		wifiLock = wm.createWifiLock("wifi mylive");
		if (!wifiLock.isHeld())
			wifiLock.acquire();
		commandQueue = new ArrayBlockingQueue<Integer>(10);
		wifiReceiver = new WifiStateReceiver(this);
		packetizer.setListener(new FramePacketizer.PacketListener() {
			@Override
			public void onPacket(byte[] packet) {
				// Every datagram is SIZE_PAYLOAD bytes long, so each packet handed over must hold
				// at least that many bytes. udpSocket and serverAddress are read at send time and
				// are set by startStreaming.
				DatagramPacket dp = new DatagramPacket(packet, SIZE_PAYLOAD,
						serverAddress, 48689);
				try {
					udpSocket.send(dp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		initViews();
		// 600000 is passed as the sensor delay, that is 0.6 s in microseconds.
		orientationListener = new OrientationTracker(this,
				600000);
	}

	@Override
	protected void onDestroy() {
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			bottomBar
					.setVisibility(bottomBar.getVisibility() == View.INVISIBLE ? View.VISIBLE
							: View.INVISIBLE);
		}
		return super.onKeyUp(keyCode, event);
	}

	private class OrientationTracker extends OrientationEventListener {
		public OrientationTracker(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int degrees) {
			if (degrees == ORIENTATION_UNKNOWN)
				return;
			// Large jumps only update the reference angle
			int distance = Math.abs(degrees - lastOrientation);
			if (distance > 44) {
				lastOrientation = degrees;
				return;
			}
			rotation = smoothOrientation(degrees, rotation);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (bottomBar.getVisibility() == View.INVISIBLE) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	/**
	 * The activity does not outlive a pause: the camera is released and the activity finishes.
	 */
	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		sensorManager.unregisterListener(this);
		try {
			unregisterReceiver(wifiReceiver);
			if (orientationListener != null) {
				orientationListener.disable();
			}
		} catch (Exception e) {
		}
		super.onPause();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SpeakerPermissionHelper.handlePermissionResult(this, requestCode,
				grantResults);
	}

	/**
	 * Tries the default camera, then any camera; with none, the activity finishes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		saveRequested = false;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (orientationListener != null)
			orientationListener.enable();
		try {
			if (camera == null) {
				camera = Camera.open();
				if (camera != null) {
					maxZoom = this.getMaxZoom();
					zoomText.setText("× "
							+ (int) Math.round(zoomLevel));
				}
			}
		} catch (Exception e) {
		}
		try {
			if (camera == null) {
				openAnyCamera();
			}
		} catch (Exception e) {
		}
		if (camera != null) {
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (camera == null) {
			connectPending = false;
			finish();
			return;
		}

		if (connectPending) {
			if (app.getServerIp() != null) {
				if (sendThread != null) {
					sendThread.requestStop();
				}
				startStreaming();
			}
		}

	}

	private double zoomStep;
	private double zoomLevel = 1;
	/**
	 * Only auto and macro modes get an autoFocus call. In any other mode no callback arrives, so a
	 * focusReady cleared by the caller stays false.
	 */
	private void triggerAutoFocus() {
		if (camera == null)
			return;
		Parameters params = camera.getParameters();
		String curFocusMode = params.getFocusMode();
		if (curFocusMode.equals(Parameters.FOCUS_MODE_AUTO)
				|| curFocusMode.equals(Parameters.FOCUS_MODE_MACRO))
			camera.autoFocus(autoFocusCallback);
	}

	private void updateDisplayOrientation() {
		if (camera == null)
			return;
		int rotation = displayRotation(this);
		int degrees = cameraRotation(rotation, cameraId);
		camera.setDisplayOrientation(degrees);

	}
	/**
	 * Returns -1 when zoom is unsupported; requires an open camera.
	 */
	private int getMaxZoom() {
		Parameters params = camera.getParameters();
		if (!params.isZoomSupported())
			return -1;
		return params.getMaxZoom();
	}
	/**
	 * Samples at most once every 3 s, and the first event only starts the clock. A change above
	 * 0.5 on any axis starts one refocus unless a focus is already pending.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastSensorTime < 3000)
			return;
		if (lastSensorTime == 0) {
			lastSensorTime = currentTime;
			return;
		}
		lastSensorTime = currentTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The first sample seeds the baseline, so it yields zero change.
		if (!sensorInitialized) {
			lastAccelX = x;
			lastAccelY = y;
			lastAccelZ = z;
			sensorInitialized = true;
		}

		float distX = Math.abs(lastAccelX - x);
		float distY = Math.abs(lastAccelY - y);
		float distZ = Math.abs(lastAccelZ - z);

		if (distX > 0.5) {
			if (focusReady) {
				focusReady = false;
				this.triggerAutoFocus();
			}
		}
		if (distY > 0.5) {
			if (focusReady) {
				focusReady = false;
				this.triggerAutoFocus();
			}
		}

		if (distZ > 0.5) {
			if (focusReady) {
				focusReady = false;
				this.triggerAutoFocus();
			}
		}
		lastAccelX = x;
		lastAccelY = y;
		lastAccelZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}


	/**
	 * Pinch zoom multiplies zoomLevel by the ratio of finger distances. For example, 200 px to 300
	 * px gives a step of 1.5, taking 2 to 3, and the result is clamped to [minZoom, maxZoom]. The
	 * value is a zoom index, not a magnification.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pinchStart = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				lastPinchDistance = pinchDistance(event);
				pinchStart = false;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() != 2)
				break;
			double newDistance = pinchDistance(event);
			zoomStep = newDistance / lastPinchDistance;
			// The first two-finger move of a gesture uses step 1, since lastPinchDistance may still
			// hold a distance from an earlier gesture.
			if (pinchStart) {
				zoomStep = 1;
				pinchStart = false;
			}
			lastPinchDistance = newDistance;

			zoomLevel *= zoomStep;

			if (zoomLevel > maxZoom) {
				zoomLevel = maxZoom;
			} else if (zoomLevel < minZoom) {
				zoomLevel = minZoom;
			}

			if (camera != null) {
				setZoom((int) Math.round(zoomLevel));
				zoomText.setText("× "
						+ (int) Math.round(zoomLevel));
			}
		}

		// Not consumed, so the view still handles the event and a tap reaches onClick for
		// focusing.
		return false;
	}

}
