package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Holds the MediaProjection that MainActivity obtains for AndroidMirrorScreenCaptureService, and
 * whether that service is running with it.
 */
public class MirrorManager {
	private static MirrorManager instance;
	private MediaProjection mediaProjection;
	private boolean started;

	public static synchronized MirrorManager getInstance() {
		if (instance == null)
			instance = new MirrorManager();
		return instance;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized void setStarted(boolean started) {
		this.started = started;
	}

	public synchronized MediaProjection getMediaProjection() {
		return mediaProjection;
	}

	public synchronized void setMediaProjection(MediaProjection mediaProjection) {
		this.mediaProjection = mediaProjection;
	}
}
