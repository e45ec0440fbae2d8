package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tv.gazer.R;
import com.zalletia.escreen.ScreenCapService;
import com.zalletia.escreen.ServiceBinder;

/**
 * The mirror remote: binds ScreenCapService (started, so the capture outlives this screen) and
 * starts or stops its screen capture and sets its JPEG quality. With the extra startMirror the
 * capture starts as soon as the service is bound.
 */
public class RemoteMainActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private ServiceBinder.CaptureCallback capture;
	private Button startButton;
	private SeekBar qualityBar;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			capture = (ServiceBinder.CaptureCallback) service;
			qualityBar.setProgress(capture.getQuality());
			if (getIntent().getBooleanExtra("startMirror", false) && capture.isStopped())
				capture.startCapture();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			capture = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(R.string.escreen);
		layout.addView(title);
		startButton = new Button(this);
		startButton.setText(R.string.start);
		startButton.setOnClickListener(this);
		layout.addView(startButton);
		Button stopButton = new Button(this);
		stopButton.setText(R.string.stop);
		stopButton.setOnClickListener(this);
		layout.addView(stopButton);
		qualityBar = new SeekBar(this);
		qualityBar.setMax(100);
		qualityBar.setOnSeekBarChangeListener(this);
		layout.addView(qualityBar);
		setContentView(layout);
		Intent intent = new Intent(this, ScreenCapService.class);
		startService(intent);
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (capture == null)
			return;
		if (v == startButton)
			capture.startCapture();
		else
			capture.stopCapture();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (capture != null)
			capture.setQuality(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
