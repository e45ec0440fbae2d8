package com.zalletia.escreen.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.tv.gazer.MimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's storage: its roots, folder listings, and the images, audio, video, documents and
 * apks found by a background scan of the roots, sorted by MIME type.
 */
public class FileManager {
	private static FileManager instance;
	private final Context context;
	private FileManagerListener listener;
	private volatile boolean scanning;
	private volatile boolean released;
	private List<File> imageFolders = new ArrayList<File>();
	private List<File> audios = new ArrayList<File>();
	private List<File> videos = new ArrayList<File>();
	private List<File> documents = new ArrayList<File>();
	private List<File> apks = new ArrayList<File>();

	/** Folders first, then files, each by name. */
	private static final Comparator<File> ORDER = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	/** Told on the main thread when a scan has finished. */
	public interface FileManagerListener {
		void onRefresh();
	}

	private FileManager(Context context) {
		this.context = context;
	}

	public static synchronized FileManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new FileManager(context.getApplicationContext());
		}
		return instance;
	}

	/** The primary storage, then any other mounted storage volume. */
	public ArrayList<File> getRoots() {
		ArrayList<File> roots = new ArrayList<File>();
		roots.add(Environment.getExternalStorageDirectory());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume volume : manager.getStorageVolumes()) {
				File dir = volume.getDirectory();
				if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())
						&& !roots.contains(dir)) {
					roots.add(dir);
				}
			}
		}
		return roots;
	}

	public boolean isRoot(File file) {
		return getRoots().contains(file);
	}

	/**
	 * The folder's visible entries, folders first. Below a root the first entry is the back row:
	 * a file named ".#" in the folder's parent.
	 */
	public List<File> listDirectory(File dir) {
		List<File> files = new ArrayList<File>();
		if (!isRoot(dir) && dir.getParentFile() != null) {
			files.add(new File(dir.getParentFile(), ".#"));
		}
		files.addAll(list(dir));
		return files;
	}

	/** The images in a folder, by name. */
	public List<File> listImages(File dir) {
		List<File> images = new ArrayList<File>();
		for (File file : list(dir)) {
			if (isImage(file)) {
				images.add(file);
			}
		}
		return images;
	}

	/** The folders that hold images. */
	public List<File> getImages() {
		return imageFolders;
	}

	public List<File> getAudios() {
		return audios;
	}

	public List<File> getVideos() {
		return videos;
	}

	public List<File> getDocuments() {
		return documents;
	}

	public List<File> getApks() {
		return apks;
	}

	public boolean isImage(File file) {
		return file.isFile() && MimeUtils.getMimeType(file.getName()).startsWith("image/");
	}

	/** Sets who is told of scan results and starts a scan unless one is running. */
	public void setListener(FileManagerListener listener) {
		this.listener = listener;
		if (!scanning) {
			scanning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					scan();
				}
			}).start();
		}
	}

	/** Drops the listener, ends a running scan and the instance. */
	public void release() {
		released = true;
		listener = null;
		synchronized (FileManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** Visible entries of a folder, sorted; empty when it can't be read. */
	private static List<File> list(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return new ArrayList<File>();
		}
		List<File> files = new ArrayList<File>();
		for (File child : children) {
			if (!child.isHidden()) {
				files.add(child);
			}
		}
		Collections.sort(files, ORDER);
		return files;
	}

	private void scan() {
		final List<File> folders = new ArrayList<File>();
		final List<File> audio = new ArrayList<File>();
		final List<File> video = new ArrayList<File>();
		final List<File> docs = new ArrayList<File>();
		final List<File> apk = new ArrayList<File>();
		List<File> pending = new ArrayList<File>(getRoots());
		while (!pending.isEmpty() && !released) {
			File dir = pending.remove(0);
			boolean hasImage = false;
			for (File file : list(dir)) {
				if (file.isDirectory()) {
					pending.add(file);
					continue;
				}
				String type = MimeUtils.getMimeType(file.getName());
				if (type.startsWith("image/")) {
					hasImage = true;
				} else if (type.startsWith("audio/")) {
					audio.add(file);
				} else if (type.startsWith("video/")) {
					video.add(file);
				} else if (type.equals("application/vnd.android.package-archive")) {
					apk.add(file);
				} else if (!type.equals("application/octet-stream")) {
					docs.add(file);
				}
			}
			if (hasImage) {
				folders.add(dir);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				imageFolders = folders;
				audios = audio;
				videos = video;
				documents = docs;
				apks = apk;
				scanning = false;
				if (listener != null) {
					listener.onRefresh();
				}
			}
		});
	}
}
