package com.tv.gazer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.util.FileManager;
import com.zalletia.escreen.util.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image on the phone and on the TV, stepping through MainActivity.mediaList when "hasmedia"
 * is set, else through the images of its folder.
 */
public class ImageControl extends Activity implements View.OnClickListener {
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final List<File> images = new ArrayList<File>();
	private int index;
	private ContextApp app;
	private ImageView imageView;
	private ImageButton prevButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (ContextApp) getApplication();
		File file = app.getCurrentFile();
		if (file == null) {
			finish();
			return;
		}
		if (getIntent().getBooleanExtra("hasmedia", false)) {
			images.addAll(MainActivity.mediaList);
		} else {
			images.addAll(FileManager.getInstance(this).listImages(file.getParentFile()));
		}
		index = images.indexOf(file);
		if (index < 0) {
			images.add(0, file);
			index = 0;
		}
		setContentView(R.layout.image_control);
		imageView = (ImageView) findViewById(R.id.image);
		prevButton = (ImageButton) findViewById(R.id.prev_image);
		prevButton.setOnClickListener(this);
		findViewById(R.id.next_image).setOnClickListener(this);
		show();
	}

	/** Previous or next image; nothing past either end. */
	@Override
	public void onClick(View v) {
		int next = v == prevButton ? index - 1 : index + 1;
		if (next >= 0 && next < images.size()) {
			index = next;
			show();
		}
	}

	private void show() {
		File file = images.get(index);
		app.setCurrentFile(file);
		ThumbnailLoader.getInstance().loadThumbnail(imageView, Uri.parse(file.getAbsolutePath()));
		final List<String> names = new ArrayList<String>();
		for (File image : images) {
			names.add(image.getName());
		}
		final String dir = file.getParent();
		final int current = index;
		writer.execute(new Runnable() {
			@Override
			public void run() {
				EMyLiveProActivity.sendOpenImages(app, dir, names, current);
			}
		});
	}
}
