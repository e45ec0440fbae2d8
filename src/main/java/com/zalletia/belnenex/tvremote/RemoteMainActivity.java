package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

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
		setContentView(R.layout.remote_mirror);
		startButton = (Button) findViewById(R.id.start_capture);
		startButton.setOnClickListener(this);
		findViewById(R.id.stop_capture).setOnClickListener(this);
		qualityBar = (SeekBar) findViewById(R.id.quality);
		qualityBar.setOnSeekBarChangeListener(this);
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
		// Start acts only on a stopped capture, Stop only on a running one.
		if (v == startButton && capture.isStopped())
			capture.startCapture();
		else if (v != startButton && !capture.isStopped())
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
