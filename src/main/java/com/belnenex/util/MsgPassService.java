package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tv.gazer.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes each start's "command" extra on ContextApp's socket, off the main thread and in order.
 */
public class MsgPassService extends Service {
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String command = intent != null ? intent.getStringExtra("command") : null;
		final Socket socket = ((ContextApp) getApplication()).getSocket();
		writer.execute(new Runnable() {
			@Override
			public void run() {
				if (command != null && socket != null) {
					try {
						OutputStream out = socket.getOutputStream();
						synchronized (socket) {
							out.write(command.getBytes("UTF-8"));
							out.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
