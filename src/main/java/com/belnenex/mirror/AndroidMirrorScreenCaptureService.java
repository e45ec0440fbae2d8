package com.belnenex.mirror;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.tv.gazer.ContextApp;
import com.tv.gazer.R;
import com.zalletia.escreen.MirrorPenOverlay;
import com.zalletia.escreen.net.FrameSender;
import com.zalletia.escreen.util.ActivityCallback;
import com.zalletia.escreen.util.FramePacketizer;
import com.zalletia.escreen.util.FrameReceiver;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * MainActivity's screen mirror (Android 5+): the screen, taken through the MediaProjection held
 * by MirrorManager into an ImageReader, goes to the TV as JPEG frames in FramePacketizer datagrams
 * on UDP port 48689, as from ScreenCapService: one frame per request of the TV, with
 * "ScreenCap start/finish" on a FrameSender and the pen overlay shown meanwhile. Broadcast
 * com.belnenex.mirror.stopmirror stops the stream, com.belnenex.mirror.startmirror starts it again.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidMirrorScreenCaptureService extends Service implements ActivityCallback, FrameReceiver {
	private static final String STOP_MIRROR = "com.belnenex.mirror.stopmirror";
	private ContextApp app;
	private final FramePacketizer packetizer = new FramePacketizer();
	private final byte[] buffer = new byte[FramePacketizer.PACKET_SIZE];
	private DatagramSocket socket;
	private InetAddress address;
	private FrameSender sender;
	private MirrorPenOverlay penOverlay;
	private MediaProjection projection;
	private VirtualDisplay display;
	private ImageReader reader;
	private int width;
	private int height;
	/** Runs the image callbacks and the frame sends. */
	private Handler captureHandler;
	private volatile boolean running;
	/** The newest screen image, whether it is not sent yet, and whether the TV asked for a frame. */
	private Bitmap latest;
	private boolean fresh;
	private boolean wanted;
	private long count;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (STOP_MIRROR.equals(intent.getAction()))
				stopCapture();
			else
				startCapture();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ContextApp) getApplication();
		HandlerThread thread = new HandlerThread("mirror");
		thread.start();
		captureHandler = new Handler(thread.getLooper());
		packetizer.setListener(new FramePacketizer.PacketListener() {
			@Override
			public void onPacket(byte[] data) {
				try {
					socket.send(new DatagramPacket(data, FramePacketizer.PACKET_SIZE, address, 48689));
				} catch (Exception e) {
				}
			}
		});
		IntentFilter filter = new IntentFilter(STOP_MIRROR);
		filter.addAction("com.belnenex.mirror.startmirror");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/** Creates the virtual display on the projection (once; Android 14 allows no second) and starts. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					"mirror", getString(R.string.escreen), NotificationManager.IMPORTANCE_LOW));
			startForeground(R.string.escreen, new Notification.Builder(this, "mirror")
					.setSmallIcon(R.drawable.escreen_icon).setContentTitle(getString(R.string.escreen))
					.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		}
		projection = MirrorManager.getInstance().getMediaProjection();
		if (projection == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (display == null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
			reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
			reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader imageReader) {
					takeImage(imageReader);
				}
			}, captureHandler);
			projection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					stopSelf();
				}
			}, null);
			display = projection.createVirtualDisplay("mirror", width, height, metrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
			MirrorManager.getInstance().setStarted(true);
		}
		startCapture();
		return START_NOT_STICKY;
	}

	private void startCapture() {
		if (running || display == null)
			return;
		try {
			socket = new DatagramSocket();
			address = InetAddress.getByName(app.getServerIp());
		} catch (Exception e) {
			e.printStackTrace();
		}
		sender = new FrameSender(this, app);
		sender.send("ScreenCap\r\nstart\r\n\r\n".getBytes());
		penOverlay = new MirrorPenOverlay(this);
		display.setSurface(reader.getSurface());
		running = true;
		queueFrame(0);
	}

	@Override
	public void stopCapture() {
		if (!running)
			return;
		running = false;
		display.setSurface(null);
		sender.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		sender.stop();
		penOverlay.removeViews();
		final DatagramSocket oldSocket = socket;
		captureHandler.post(new Runnable() {
			@Override
			public void run() {
				oldSocket.close();
			}
		});
	}

	@Override
	public void queueFrame(int flag) {
		captureHandler.post(new Runnable() {
			@Override
			public void run() {
				wanted = true;
				sendFrame();
			}
		});
	}

	/** Keeps the newest image (rows may be padded past the screen width) and sends it if asked. */
	private void takeImage(ImageReader imageReader) {
		Image image = imageReader.acquireLatestImage();
		if (image == null)
			return;
		Image.Plane plane = image.getPlanes()[0];
		int rowWidth = plane.getRowStride() / plane.getPixelStride();
		if (latest == null || latest.getWidth() != rowWidth)
			latest = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
		latest.copyPixelsFromBuffer(plane.getBuffer());
		image.close();
		fresh = true;
		sendFrame();
	}

	private void sendFrame() {
		if (!running || !wanted || !fresh)
			return;
		wanted = false;
		fresh = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(latest, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 60, out);
		packetizer.packetize(0, System.currentTimeMillis(), count++, 0, buffer, out.toByteArray());
	}

	@Override
	public void onDestroy() {
		stopCapture();
		unregisterReceiver(receiver);
		if (display != null)
			display.release();
		if (projection != null)
			projection.stop();
		MirrorManager.getInstance().setMediaProjection(null);
		MirrorManager.getInstance().setStarted(false);
		captureHandler.post(new Runnable() {
			@Override
			public void run() {
				if (reader != null)
					reader.close();
				captureHandler.getLooper().quit();
			}
		});
		super.onDestroy();
	}
}
