/*
 * Streams the screen to a server: a capture thread takes frame requests from a bounded queue,
 * grabs a JPEG through ScreenCap, splits it into fixed-size packets with FramePacketizer, and
 * sends each packet as a UDP datagram. FrameSender carries the text start and finish notices.
 * startCapture opens the socket, sender, receiver and thread; stopCapture interrupts the thread
 * and leaves the finish notices and sender shutdown to a main-thread Handler. socket, sender and
 * captureThread are static, so they outlive a single service instance, and the service lock orders
 * a new start against the old thread's teardown.
 */
package com.zalletia.escreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalletia.escreen.net.FrameSender;
import com.zalletia.escreen.util.ActivityCallback;
import com.zalletia.escreen.util.FrameReceiver;
import com.zalletia.escreen.util.FramePacketizer;
import com.zalletia.escreen.util.WifiStateReceiver;
import com.tv.gazer.ContextApp;
import com.tv.gazer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("HandlerLeak")
public class ScreenCapService extends Service implements ActivityCallback, FrameReceiver {
    /**
     * Added to the display rotation for each frame, in degrees; onCreate loads it from the
     * "base_rotate" preference.
     */
    public static int baseRotation;
    /**
     * Passed to the packetizer with every frame; it is set to a fixed value only when ScreenCap
     * reports high resolution.
     */
    public static int captureFlags;
    private static DatagramSocket socket;
    private static FrameSender sender;
    private static volatile CaptureThread captureThread;
    /**
     * isStopped reads this from binder calls. It stays true until startCapture launches a thread,
     * and stopCapture, onDestroy or the thread's teardown set it back.
     */
    private volatile boolean stopped = true;
    private InetAddress address;
    /**
     * JPEG quality passed to ScreenCap for each frame; it is 75 until setQuality changes it.
     */
    private int quality = 75;
    private ServiceBinder.CaptureCallback binder = new ServiceBinder.CaptureCallback() {

        @Override
        public void setQuality(int quality) {
            ScreenCapService.this.quality = quality;
        }

        @Override
        public boolean isStopped() {
            return stopped;
        }

        @Override
        public void startCapture() {
            ScreenCapService.this.startCapture();
        }

        @Override
        public void stopCapture() {
            ScreenCapService.this.stopCapture();
        }

        @Override
        public int getQuality() {
            return quality;
        }

    };
    private FramePacketizer packetizer = new FramePacketizer();
    /**
     * Scratch space for one packet, which packetize reuses for every frame.
     */
    private byte[] buffer = new byte[FramePacketizer.PACKET_SIZE];
    /**
     * Capacity 10, set in onCreate; offer rejects a request when the queue is full, so at most ten
     * frame requests can be pending.
     */
    private BlockingQueue<Integer> frameQueue;
    private WifiStateReceiver wifiReceiver;
    private int rotation;
    private long lastFrameTime;
    private ContextApp app;
    private final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private MirrorPenOverlay penOverlay;
    /**
     * Built without a Looper, so it uses the looper of the thread that creates the service, which
     * is the main thread. What 0 covers: stopping the sender and removing the overlay; 3 posts
     * notifications, 4 cancels them, and 5 sends the finish notice.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    if (sender != null) {
                        sender.stop();
                    }
                    if(penOverlay != null) {
                        penOverlay.removeViews();
                        penOverlay = null;
                    }
                    break;

                case 3:
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Intent intent = new Intent("com.zalletia.escreen.STOP_SCREENCAPSERVICE");
                    // Tapping the notification broadcasts the action that startCapture adds to
                    // wifiReceiver's filter.
                    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.escreen))
                            .setContentText(getString(R.string.notification))
                            .setContentIntent(stopPendingIntent)
                            .setSmallIcon(R.drawable.escreen_icon)
                            .setWhen(System.currentTimeMillis()).build();
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    // The string resource ids double as notification ids, and case 4 cancels both
                    // by those ids.
                    nm.notify(R.string.escreen, notification);
                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    boolean noShowRotate = prefs.getBoolean("no_show_rotate", false);
                    // The rotation hint is posted unless the "no_show_rotate" preference is true;
                    // it opens RotateActivity in a new task.
                    if (!noShowRotate) {
                        Intent rotateIntent = new Intent(ScreenCapService.this, RotateActivity.class);
                        rotateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        rotateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent rotatePendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, rotateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        nm.notify(R.string.fix_rotate, new Notification.Builder(getApplicationContext())
                                .setAutoCancel(true)
                                .setContentTitle(getString(R.string.escreen))
                                .setContentText(getString(R.string.fix_rotate))
                                .setContentIntent(rotatePendingIntent)
                                .setSmallIcon(R.drawable.escreen_icon)
                                .setWhen(System.currentTimeMillis()).build());
                    }
                    break;

                case 4:
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(R.string.escreen);
                    notificationManager.cancel(R.string.fix_rotate);
                    break;

                case 5:
                    sendFinishMessage();
                    break;

                case 6:
                    // Requests a frame only when none is pending, so repeated messages do not pile
                    // up requests behind a slow capture.
                    if (frameQueue.isEmpty())
                        frameQueue.offer(0);
                    break;

                case 10:
                    ScreenCap.ECloudCapScreen2File(null);
                    break;

            }
        }

    };

    private void updateRotation() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int orientation = wm.getDefaultDisplay().getOrientation();
        // orientation is the display rotation index from 0 to 3; for example, index 1 with
        // baseRotation 270 gives (90 + 270) % 360 = 0.
        rotation = (orientation * 90 + baseRotation) % 360;
    }

    private void sendFinishMessage() {
        // Does nothing until a sender exists; stopCapture's delayed messages and onDestroy call
        // it.
        if (sender != null)
            sender.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
    }

    /** Synchronized with the end of an earlier capture thread, which tears down only without it. */
    private synchronized void startCapture() {
        // What a stop less than a second ago left pending belongs to the stream before this one,
        // so it is done now: the finish notice, then the sender stop and the overlay removal.
        if (handler.hasMessages(0)) {
            handler.removeMessages(5);
            handler.removeMessages(0);
            sendFinishMessage();
            handler.handleMessage(handler.obtainMessage(0));
        }
        ScreenCap.initCapture();
        penOverlay = new MirrorPenOverlay(this);
        handler.sendEmptyMessage(3);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.zalletia.escreen.STOP_SCREENCAPSERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(wifiReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(wifiReceiver, filter);
        if (ScreenCap.isHighResolution())
            captureFlags = 520516;
        // Primes the queue so the new thread's first take returns at once, and one frame goes out
        // without an outside request.
        queueFrame(0);
        // sender is static, so this also stops a sender left by an earlier service instance.
        if (sender != null)
            sender.stop();
        sender = new FrameSender(this, app);
        sender.send("ScreenCap\r\nstart\r\n\r\n".getBytes());
        // Socket, address and thread are created only when capture was stopped; a start while
        // running keeps them and replaces only the sender and overlay.
        if (stopped) {
            if (socket != null) {
                socket.disconnect();
                socket.close();
                socket = null;
            }
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {
                // If the lookup fails, address keeps its previous value, which is null on first
                // use.
                address = InetAddress.getByName(app.getServerIp());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            stopped = false;

            // The stop flag is set before the interrupt, so the old loop still ends even if its
            // sleep swallows the interrupt.
            if (captureThread != null) {
                captureThread.requestStop(); // 设置标志位让captureThread终止
                captureThread.interrupt(); // 打断captureThread可能存在的阻塞状态
                captureThread = null;
            }
            captureThread = new CaptureThread();
            captureThread.start();
        }
    }

    @Override
    public void stopCapture() {
        // Not synchronized; with captureThread already null, the thread does its own teardown
        // under the lock when it exits.
        stopped = true;

        if (captureThread != null) {
            captureThread.requestStop(); // 设置标志位让captureThread终止
            captureThread.interrupt(); // 打断captureThread可能存在的阻塞状态
            captureThread = null;
        }
        // The catch also covers a socket that was never created.
        try {
            socket.disconnect();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The finish notice goes out three times over one second; message 0 at 1000 ms is queued
        // after the last message 5 with the same time, so the sender stops only after that notice.
        handler.sendEmptyMessageDelayed(5, 100);
        handler.sendEmptyMessageDelayed(5, 500);
        handler.sendEmptyMessageDelayed(5, 1000);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void queueFrame(int flag) {
        // Called through FrameReceiver; when the queue is full, the request is dropped without
        // notice.
        frameQueue.offer(flag);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ContextApp) getApplication();
        // Clears notifications left over from a previous instance before anything starts.
        handler.sendEmptyMessage(4);
        stopped = true;
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        baseRotation = prefs.getInt("base_rotate", 0);
        ScreenCap.initCapture();
        // Must exist before startCapture, since queueFrame and the capture thread both use it.
        frameQueue = new ArrayBlockingQueue<Integer>(10);
        wifiReceiver = new WifiStateReceiver(this);
        // Each packet goes to the current address on UDP port 48689; send errors, such as a socket
        // closed during a stop, are swallowed so the frame loop keeps going.
        packetizer.setListener(new FramePacketizer.PacketListener() {

            @Override
            public void onPacket(byte[] data) {
                DatagramPacket packet = new DatagramPacket(data, FramePacketizer.PACKET_SIZE, address, 48689);
                try {
                    socket.send(packet);
                } catch (Exception e) {
                }
            }
        });
        {
            String state = Environment.getExternalStorageState();

            // The folder for saved frames is created only when external storage is mounted;
            // otherwise a save fails inside the thread's catch.
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                // 可读可写
                File directory = new File(storageRoot + "/belnenex_image");
                if (!directory.exists()) {
                    directory.mkdirs();// 创建文件夹
                }

            }
        }
        // With no server IP and no last address, the service stays idle until a binder call starts
        // capture; otherwise restoreServerAddress runs before the start.
        if (app.getServerIp() == null) {
            if (TextUtils.isEmpty(app.getLastServerAddress())) {
                return;
            } else
                app.restoreServerAddress();
        }
        startCapture();
    }

    @Override
    public void onDestroy() {
        // Same shutdown as stopCapture, but the socket is nulled at once and only one finish
        // notice is sent.
        stopped = true;
        if (captureThread != null) {
            captureThread.requestStop();
            captureThread.interrupt();
            captureThread = null;
        }
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }
        try {
            // Unregistering a receiver that is not registered throws, so the exception is ignored.
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
        }
        sendFinishMessage();

        try {
            // Blocks the main thread for 100 ms between the finish notice and queuing message 0.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            // Message 0 runs after super.onDestroy returns; it stops the sender and removes the
            // overlay windows.
            handler.sendEmptyMessage(0);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; onCreate then restarts
        // capture if an address is known.
        return START_STICKY;
    }

    class CaptureThread extends Thread {
        volatile boolean stopRequested; // 线程终止标志位

        void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            long frameTime;
            long count = 0;
            while (!stopRequested) {
                try {
                    // Blocks until a frame is requested; an interrupt here means stop, so
                    // notifications are cancelled, unless a new capture has started, and the loop
                    // exits.
                    frameQueue.take();
                } catch (InterruptedException ie) {
                    synchronized (ScreenCapService.this) {
                        if (captureThread == null)
                            handler.sendEmptyMessage(4);
                    }
                    break;
                }
                // Keeps at least 50 ms between frames, about 20 per second; for example, 30 ms
                // after the last frame it sleeps 20 ms.
                long diff = 50 - (System.currentTimeMillis() - lastFrameTime);
                if (diff > 0) {
                    System.out.println("will sleep:" + diff);
                    try {
                        Thread.sleep(diff);
                    } catch (InterruptedException e) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                updateRotation();
                byte[] jpeg = ScreenCap.ECloudCapScreen(0, 0, quality);
                // The flag is cleared before writing, so one tap saves one frame; the saved bytes
                // are the same JPEG that is sent.
                if (penOverlay != null && penOverlay.isSaveRequested()) {
                    penOverlay.setSaveRequested(false);
                    try {
                        final String path = storageRoot + "/belnenex_image/screencap-" + System.currentTimeMillis() + ".jpg";
                        FileOutputStream out = new FileOutputStream(path);
                        try {
                            out.write(jpeg);
                        } finally {
                            out.close();
                        }
                        // The toast is posted to the main looper because this runs on the capture
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),path, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                frameTime = System.currentTimeMillis();
                if (jpeg != null) {
                    // count goes up even when a capture returns null, so a failed grab leaves a
                    // gap in frame numbers.
                    packetizer.packetize(captureFlags, frameTime, count, rotation, buffer, jpeg);
                }
                count++;
            }
            // A capture started since the stop has its own state, receiver and native session.
            synchronized (ScreenCapService.this) {
                if (captureThread != null)
                    return;
                stopped = true;
                try {
                    unregisterReceiver(wifiReceiver);
                } catch (Exception e) {
                }
                // The finish notice is delayed 400 ms, while notifications are cancelled at once.
                handler.sendEmptyMessageDelayed(5, 400);
                handler.sendEmptyMessage(4);
                // The native deinit runs under the lock, so a startCapture waiting on it calls
                // initCapture only after this.
                ScreenCap.ECloudEScreenDeinit();
            }
        }

    }

}
