/*
 * Decodes images at reduced size and writes downscaled JPEG copies into per-resolution folders
 * under the external storage root. Each decode first reads only the bounds, derives a sample size
 * from the ratio of image size to a target box, and then decodes again with that size. The save
 * methods map each source path to a flat cache name and skip files already cached. One shared
 * instance is handed out by getInstance.
 */
package com.tv.gazer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.escreen.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ImageCache {
	private static ImageCache instance = null;
	/**
	 * Read once when the class initializes; the folders .esharecache/720p and .esharecache/1080p
	 * sit directly beneath it.
	 */
	final private static String cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	private ImageCache() {

	}

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * Targets a fixed box 480 wide and 320 high and samples whatever the file size.
	 */
	public Bitmap decodeSampled(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(filePath, options);
		// The ratios round up, so a height of 1000 gives 1000/320 -> 4. The larger ratio wins: a
		// 4000x1000 image gives 9 and 4, so the sample size is 9.
		int sampleHeight = (int) Math.ceil(options.outHeight / 320.0);
		int sampleWidth = (int) Math.ceil(options.outWidth / 480.0);
		int sampleSize = 1;
		if (sampleHeight > 1 || sampleWidth > 1) {
			if (sampleHeight > sampleWidth) {
				sampleSize = sampleHeight;
			} else {
				sampleSize = sampleWidth;
			}
		}

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * A width or height of zero makes its ratio below infinite, so the sample size is the largest
	 * int.
	 */
	public Bitmap decodeSampledBounded(String filePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(filePath, options);
		// Same ratio rule with a caller-given box: a 4000x3000 image bounded by 1920x1080 gives
		// ceil(3000/1080) = 3 and ceil(4000/1920) = 3, so the sample size is 3.
		int sampleHeight = (int) Math.ceil((double) options.outHeight / height);
		int sampleWidth = (int) Math.ceil((double) options.outWidth / width);
		int sampleSize = 1;
		if (sampleHeight > 1 || sampleWidth > 1) {
			if (sampleHeight > sampleWidth) {
				sampleSize = sampleHeight;
			} else {
				sampleSize = sampleWidth;
			}
		}

		final File file = new File(filePath);

		// Files up to 640 KB are decoded whole, without sampling
		if (file == null || file.length() <= (640 * 1024)) return BitmapFactory.decodeFile(filePath);

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	public void saveCache720p(final File image) {
		final File dir = new File(cacheRoot + "/.esharecache/720p/");
		if (!dir.exists()) dir.mkdirs();

		// Slashes in the absolute path become "$", so /sdcard/DCIM/a.jpg is cached as
		// $sdcard$DCIM$a.jpg and every source path gets its own flat name; an existing entry is
		// kept without looking at the source again.
		final File target = new File(cacheRoot + "/.esharecache/720p/" + image.getAbsolutePath().replace("/", "$"));
		if (target.exists()) return;

		try {
			Bitmap bitmap = decodeSampledBounded(image.getAbsolutePath(), 1280, 720);
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			String name = image.getName().toLowerCase(Locale.ENGLISH);

			if (bitmap != null && format != null) {
				FileOutputStream out = new FileOutputStream(target);
				// Written as JPEG at quality 85 whatever the source format. Exceptions are only
				// logged, and a partly written entry is deleted so that a later pass writes it.
				try {
					bitmap.compress(format, 85, out);
					out.flush();
				} finally {
					out.close();
				}
			}
			// Recycled once written, since the bitmap serves only this copy.
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
			AppLog.log("compress finish--------");
		} catch (Exception e) {
			target.delete();
			e.printStackTrace();
		}
	}

	public void saveCache1080p(final File image) {
		final File dir = new File(cacheRoot + "/.esharecache/1080p/");
		if (!dir.exists()) dir.mkdirs();

		final File target = new File(cacheRoot + "/.esharecache/1080p/" + image.getAbsolutePath().replace("/", "$"));
		if (target.exists()) return;

		try {
			Bitmap bitmap = decodeSampledBounded(image.getAbsolutePath(), 1920, 1080);
			Bitmap.CompressFormat format = null;
			String name = image.getName().toLowerCase();
			// Only names ending in jpg, jpeg or png get a format; for any other file the format
			// stays null and nothing is written, though the bitmap is still decoded and recycled.
			if (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png")) {
				format = Bitmap.CompressFormat.JPEG;
			}

			if (bitmap != null && format != null) {
				FileOutputStream out = new FileOutputStream(target);
				try {
					bitmap.compress(format, 85, out);
					out.flush();
				} finally {
					out.close();
				}
			}
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		} catch (Exception e) {
			target.delete();
			e.printStackTrace();
		}
	}
}
