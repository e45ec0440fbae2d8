package com.tv.gazer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.escreen.util.FileManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Caches the images of the folder in the "dir" extra through ImageCache, on a worker thread:
 * action CACHE_1920X1080 at 1080p, CACHE_480X320 at 720p.
 */
public class ImageCacheService extends Service {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String dir = intent != null ? intent.getStringExtra("dir") : null;
		final boolean fullHd = intent != null
				&& "com.zalletia.belnenex.intent.CACHE_1920X1080".equals(intent.getAction());
		final FileManager fileManager = FileManager.getInstance(this);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (dir != null) {
					for (File image : fileManager.listImages(new File(dir))) {
						if (fullHd) {
							ImageCache.getInstance().saveCache1080p(image);
						} else {
							ImageCache.getInstance().saveCache720p(image);
						}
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
