/*
 * Keeps an HTTP file-sharing server alive while this service exists. onCreate starts it on
 * external storage and records its port in the application object. Bound clients can restart it on
 * another folder, stop it, or ask whether it runs and on which port. onDestroy stops it.
 */
package com.tv.gazer;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.zalletia.belnenex.aidl.RemoteService;
import com.zalletia.belnenex.server.HttpShareServer;

import java.io.File;

public class WebServer extends Service {

	private final HttpShareServer server = new HttpShareServer(this);
	private ContextApp appContext;

	private RemoteService.SharingCallback binder = new RemoteService.SharingCallback() {

		@Override
		public void startServer(String path) {
			// A running server is moved to the requested folder, on a new port.
			if (server.isRunning()) {
				server.stop();
			}
			final File root = new File(path);
			server.start(root);
			// Records the new port in the application object so that other screens can read it.
			appContext.setWebServerPort(server.getPort());

		}

		@Override
		public void stopServer() {
			if (server.isRunning()) {
				server.stop();
			}
		}

		@Override
		public boolean isServerRunning() {
			return server.isRunning();
		}

		@Override
		public int getServerPort() {
			// Reports 0 while stopped, so callers get no stale port.
			return server.isRunning() ? server.getPort() : 0;
		}

	};

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onCreate() {
		super.onCreate();
		appContext = (ContextApp) getApplication();

		// Shares the phone's storage, the root that the auth line names to the TV.
		if(!server.isRunning()) {
			final File root = Environment.getExternalStorageDirectory();
			server.start(root);
		}

		appContext.setWebServerPort(server.getPort());

	}

	public void onDestroy() {
		if (server.isRunning()) {
			server.stop();
		}

		super.onDestroy();
	}

}
