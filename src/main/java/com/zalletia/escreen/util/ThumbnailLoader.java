package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tv.gazer.ImageCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes image thumbnails off the main thread and shows them in their views.
 */
public class ThumbnailLoader {
	private static ThumbnailLoader instance;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	public static synchronized ThumbnailLoader getInstance() {
		if (instance == null) {
			instance = new ThumbnailLoader();
		}
		return instance;
	}

	/**
	 * Shows the image in the view once decoded; a view rebound to another image meanwhile keeps
	 * the newer one. The uri is Uri.parse of the file's path, so its text is the path.
	 */
	public void loadThumbnail(final ImageView view, final Uri uri) {
		view.setTag(uri);
		view.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageCache.getInstance().decodeSampled(uri.toString());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (uri.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
