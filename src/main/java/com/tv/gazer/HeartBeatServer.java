package com.tv.gazer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * While running, writes the heartbeat request on ContextApp's socket every 3 s from a worker
 * thread, so the TV keeps the connection. Stopping the service ends the thread.
 */
public class HeartBeatServer extends Service {
	private Thread worker;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							Thread.sleep(3000);
							Socket socket = ((ContextApp) getApplication()).getSocket();
							if (socket != null) {
								try {
									socket.getOutputStream().write("heartbeat\r\n\r\n".getBytes());
									socket.getOutputStream().flush();
								} catch (IOException e) {
									Log.d("HeartBeat", "write failed: " + e.getMessage());
								}
							}
						}
					} catch (InterruptedException e) {
						// stopped
					}
				}
			});
			worker.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
