package com.tv.gazer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the copy of the file in the "saveFile" extra to the TV: its name and the progress the TV
 * reports on the control socket ("saveFileProgress", percent), until 100.
 */
public class CopyFileActivity extends Activity {
	private static final Pattern PROGRESS = Pattern.compile("saveFileProgress\r\n(\\d+)\r\n\r\n");
	private ProgressBar progressBar;
	private volatile boolean stopped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_file);
		TextView nameView = (TextView) findViewById(R.id.copy_name);
		nameView.setText(new File(String.valueOf(getIntent().getStringExtra("saveFile"))).getName());
		progressBar = (ProgressBar) findViewById(R.id.copy_progress);
		final Socket socket = ((ContextApp) getApplication()).getSocket();
		new Thread(new Runnable() {
			@Override
			public void run() {
				readProgress(socket);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	/** Reads progress lines until 100, the end of the connection or the screen closing. */
	private void readProgress(Socket socket) {
		if (socket == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[1024];
		int percent = 0;
		try {
			InputStream in = socket.getInputStream();
			while (!stopped && percent < 100) {
				int len;
				try {
					len = in.read(buffer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (len < 0) {
					return;
				}
				text.append(new String(buffer, 0, len, "UTF-8"));
				Matcher matcher = PROGRESS.matcher(text);
				int end = 0;
				while (matcher.find()) {
					percent = Integer.parseInt(matcher.group(1));
					end = matcher.end();
				}
				text.delete(0, end);
				final int shown = percent;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(shown);
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
