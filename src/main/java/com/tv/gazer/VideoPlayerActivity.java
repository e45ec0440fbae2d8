/*
 * Remote-controls a video playing on another device. Commands such as open, play, pause, seek, key
 * events and finish go as text in an intent extra to a messaging service. A background poller
 * queries duration, position and volume over a socket held by the application object and posts
 * message codes to a main-thread handler that redraws the seek bar and time labels. The poller
 * first drains stale input and probes the server version to choose tagged replies or bare-number
 * replies. Previous and next wrap around a list shared with the main screen, and finish stops the
 * poller and may close the socket.
 */
package com.tv.gazer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayerActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set on the UI thread after a track change and cleared by the poller only once a volume reply
	 * parses, so a failed parse is retried on the next pass; volatile so the poll thread sees the
	 * write.
	 */
	protected volatile boolean needVolumeRefresh;
	private ContextApp appContext;
	/**
	 * Cleared while the user drags the seek bar so poll results do not move the thumb under the
	 * finger.
	 */
	private boolean updateProgress = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton volUpButton;
	private ImageButton volDownButton;
	private ImageButton lastItemButton;
	private ImageButton nextItemButton;
	private ImageButton backButton;
	private LinearLayout backLayout;
	private WifiManager.WifiLock wifiLock;
	private TextView titleView;
	private TextView playInBackgroundView;
	/**
	 * Decided once by the poller: true when the probed server version is above 22, which includes
	 * the probe's fallback of 23.
	 */
	private volatile boolean useNewProtocol = true;
	/**
	 * Read from the intent extra "needCloseSocket"; when true, finish closes both socket streams
	 * and the socket after super.finish.
	 */
	private boolean closeSocketOnFinish;
	private SeekBar seekBar;
	/**
	 * Position in milliseconds written by the poll thread; the handler treats values at or below 0
	 * as status: -4 is ignored, -1 and -3 finish the screen, and any other value just skips the
	 * redraw.
	 */
	private int currentPosition;
	private Thread pollThread;
	private Vibrator vibrator;
	private TextView currentTimeView;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	/**
	 * When the current file is not in the list, indexOf yields -1, so the first next goes to 0 and
	 * the first previous wraps to the last entry.
	 */
	private int playIndex;
	private int maxVolume;
	private int currentVolume;
	private TextView maxTimeView;
	private int duration;
	private int lastDuration;
	/**
	 * Same list object as MainActivity.mediaList; set to null for online videos so previous and
	 * next return false.
	 */
	private List<File> playlist = null;
	/**
	 * Loop flag of the poller, which exits only after finishing its current sleep and requests.
	 */
	private volatile boolean stopRequested;
	private boolean isOnlineVideo = false;

	/**
	 * Set by the background-play view; when true, finish skips the "finish" media command so the
	 * remote keeps playing.
	 */
	private boolean playInBackground = false;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the activity, the main thread; codes are 0 for position, 1 for volume (no UI
	 * change) and 2 for duration.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (currentPosition <= 0) {
					if (currentPosition == -4)
						return;
					if (currentPosition == -1 || currentPosition == -3)
						finish();
					return;
				}
				// E.g. 65000 moves the thumb to 65000 and shows "01:05"; bar progress and max are
				// both in milliseconds.
				seekBar.setProgress(currentPosition);
				currentTimeView.setText(formatTime(currentPosition));
			} else if (msg.what == 1) {
				return;
			} else if (msg.what == 2) {
				if (lastDuration == duration)
					return;
				// Duration is 0 until the poller reads one, for instance right after playFile
				// resets it, so the old max and label stay.
				if (duration <= 0) {
					return;
				}
				seekBar.setMax(duration);
				maxTimeView.setText(formatTime(duration));
			}
		}
	};

	/**
	 * Resetting duration makes the handler ignore the length until the poller reads the new one;
	 * the command names the encoded absolute path and its MIME type on one line and ends with a
	 * blank line like every other command.
	 */
	private void playFile(File file) {
		duration = 0;
		handler.sendEmptyMessage(1);
		String absolutePath = file.getAbsolutePath();
		StringBuffer command = new StringBuffer();
		command.append("Openfile\r\n");
		command.append("Open " + PayloadEncoder.encode(absolutePath) + " "
				+ MimeUtils.getMimeType(absolutePath) + "\r\n\r\n");
		sendCommand(command.toString());
	}

	/**
	 * Commands leave through startService with a "command" extra, not through the socket; the
	 * socket is used only by the poller's queries.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	/**
	 * Volume is never sent as a number, only as Android volume key codes for the remote to apply.
	 */
	private void adjustVolume(boolean up) {

		sendKeyEvent(up ? KeyEvent.KEYCODE_VOLUME_UP
				: KeyEvent.KEYCODE_VOLUME_DOWN);

	}

	/**
	 * E.g. 3725000 ms gives 1 h 2 min 5 s and "01:02:05"; 65000 ms gives "01:05". The formatter
	 * appends to the shared timeBuilder, so clearing it first keeps earlier text out of the
	 * result.
	 */
	private String formatTime(int millis) {

		int seconds = (millis / 1000) % 60;
		int minutes = (millis / 1000 / 60) % 60;
		int hours = millis / 1000 / 60 / 60;

		timeBuilder.setLength(0);

		return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours,
				minutes, seconds).toString() : timeFormatter.format("%02d:%02d",
				minutes, seconds).toString();
	}

	/**
	 * E.g. "pause" becomes "MediaControl\r\npause \r\n\r\n"; the action is followed by a space
	 * before the line break.
	 */
	private void sendMediaControl(String action) {
		StringBuffer command = new StringBuffer();
		command.append("MediaControl\r\n");
		command.append(action + " \r\n\r\n");
		sendCommand(command.toString());
	}

	/**
	 * The position is the seek bar progress in milliseconds, sent without the trailing space that
	 * sendMediaControl adds.
	 */
	private void seekTo(int position) {
		StringBuilder command = new StringBuilder();
		command.append("MediaControl\r\n");
		command.append("seekTo " + position + "\r\n\r\n");
		sendCommand(command.toString());
	}

	/**
	 * Must run after setContentView, since it looks up views, and after appContext is set, since
	 * the poller it starts reads the socket from it.
	 */
	private void initViews() {

		pauseButton = (ImageButton) this.findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) this.findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);

		// 时间进度显示方式
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		lastItemButton = (ImageButton) this.findViewById(R.id.ibutn_lastitem);
		lastItemButton.setOnClickListener(this);
		nextItemButton = (ImageButton) this.findViewById(R.id.ibutn_nextitem);
		nextItemButton.setOnClickListener(this);

		volUpButton = (ImageButton) this.findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);
		volDownButton = (ImageButton) this.findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.video_back);
		backButton.setOnClickListener(this);
		backLayout =(LinearLayout) findViewById(R.id.ll_videoback);
		backLayout.setOnClickListener(this);
		
		playInBackgroundView = (TextView) findViewById(R.id.playinbackground);
		playInBackgroundView.setOnClickListener(this);

		currentTimeView = (TextView) findViewById(R.id.tv_current);
		maxTimeView = (TextView) findViewById(R.id.tv_max);
		seekBar = (SeekBar) findViewById(R.id.sb_duration);
		seekBar.setProgress(0);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateProgress = false;
			}

			// Releasing the thumb seeks and always resumes playback, so the pause button is shown
			// whatever the earlier state was.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekTo(seekBar.getProgress());
				updateProgress = true;
				sendMediaControl("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}
		});

		// A 500 ms timeout and a drain clear stale replies so that the version probe reads its own
		// answer; the earlier timeout is then restored. It stays 3000 when getSoTimeout throws.
		pollThread = new Thread(new Runnable() {
			public void run() {

				int oldSoTimeout = 3000;
				
				if (VideoPlayerActivity.this.appContext.getSocket() != null) {
					try {
						oldSoTimeout = VideoPlayerActivity.this.appContext.getSocket()
								.getSoTimeout();
						VideoPlayerActivity.this.appContext.getSocket().setSoTimeout(
								500);
						VideoPlayerActivity.this.drainSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

				useNewProtocol = (getServerVersion() > 22);
				if (VideoPlayerActivity.this.appContext.getSocket() != null) {
					try {
						VideoPlayerActivity.this.appContext.getSocket().setSoTimeout(
								oldSoTimeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

				// 判断手机是否获取当前的播放状态
				while (!stopRequested) {
					try {
						Thread.sleep(950L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}

					try {
						// With the new protocol, the duration reply also carries position and
						// volume, which getMediaDuration stores and posts as well.
						if (useNewProtocol) {
							duration = getMediaDuration();
							handler.sendEmptyMessage(2);
						} else {
							duration = getDuration();
							handler.sendEmptyMessage(2);
						}
					} catch (Exception e) {
					}

					// 获取播放进度
					if (updateProgress) {
						try {
							if (useNewProtocol) {
								currentPosition = getPlaybackPosition();
								handler.sendEmptyMessage(0);

							} else {
								currentPosition = getCurrentPos();
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e1) {
						}
					}

					// 这个语句的主要功能是当手机点击上一个或下一个时启动,重新改变获取当前和最大音量
					if (needVolumeRefresh) {
						try {
							if (useNewProtocol) {
								String[] volumes = getCurrentVolume().split("/");
								currentVolume = Integer
										.valueOf(volumes[0])
										.intValue();
								maxVolume = Integer.valueOf(volumes[1])
										.intValue();
								handler.sendEmptyMessage(1);
								needVolumeRefresh = false;
							} else {
								String[] volumes = getVolume().split("/");
								currentVolume = Integer
										.valueOf(volumes[0])
										.intValue();
								maxVolume = Integer.valueOf(volumes[1])
										.intValue();
								handler.sendEmptyMessage(1);
								needVolumeRefresh = false;
							}
						} catch (Exception e) {
						}
					}
				}

			}
		});
		pollThread.start();
		// Posts a duration redraw one second after start, by which time the poller may have read a
		// length.
		handler.sendEmptyMessageDelayed(2, 1000L);
	}

	/**
	 * Sends a "serverinfo" query and takes the first "version:N" found in a single read of up to
	 * 1024 bytes; text without that tag keeps 23.
	 */
	private int getServerVersion() {
		int version = 23;
		if (this.appContext.getSocket() != null)
			try {
				this.appContext.getSocket().getOutputStream()
						.write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				this.appContext.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				String text = new String(buffer, 0, count);
				Pattern pattern = Pattern.compile("version:(\\d+)");
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					version = Integer.valueOf(matcher.group(1));
				}
			} catch (Exception ex) {
				// a failed read, the connection's end included, keeps 23
			}
		return version;
	}

	/**
	 * Older protocol: the reply is a bare decimal read into 10 bytes; text that does not parse
	 * lands in the catch and yields 0, which the handler ignores.
	 */
	private int getCurrentPos() {
		if (this.appContext.getSocket() != null)
			try {
				this.appContext.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentPos \r\n\r\n".getBytes());
				this.appContext.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				return Integer.valueOf(new String(buffer, 0, count))
						.intValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return 0;
	}

	/**
	 * Newer protocol: one tagged reply may also carry volume and duration, which are stored and
	 * posted as side effects; a missing position tag returns 0, and negative values pass through
	 * as status codes.
	 */
	private int getPlaybackPosition() {
		int playtime = 0;
		String text;
		if (this.appContext.getSocket() != null)
			try {
				// getCurrentPosition
				this.appContext
						.getSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetCurrentPosition \r\n\r\n".getBytes());
				this.appContext.getSocket().getOutputStream().flush();

				byte[] buffer = new byte[512];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				text = new String(buffer, 0, count);

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					playtime = Integer.valueOf(matcher.group(1));
				}

				// get current_volume
				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(text);
				if (matcher.find()) {
					currentVolume = Integer.valueOf(matcher.group(1));
					maxVolume = Integer.valueOf(matcher.group(2));
					this.handler.sendEmptyMessage(1);
				}

				// getMediaDuration
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(text);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					this.handler.sendEmptyMessage(2);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		return playtime;
	}

	/**
	 * Older protocol counterpart of getMediaDuration: a bare number, or 0 on any failure, which
	 * the handler leaves undrawn.
	 */
	private int getDuration() {
		if (this.appContext.getSocket() != null)
			try {
				this.appContext.getSocket().getOutputStream()
						.write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
				this.appContext.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				return Integer.valueOf(new String(buffer, 0, count))
						.intValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return 0;
	}

	/**
	 * E.g. a reply holding "MediaDuration:5400000" returns 5400000, shown as "01:30:00"; position
	 * and volume from the same reply are stored and posted.
	 */
	private int getMediaDuration() {
		String text;
		if (this.appContext.getSocket() != null)
			try {
				this.appContext
						.getSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetMediaDuration \r\n\r\n".getBytes());
				this.appContext.getSocket().getOutputStream().flush();

				byte[] buffer = new byte[1024];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				text = new String(buffer, 0, count);

				// getCurrentPosition
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					currentPosition = Integer.valueOf(matcher.group(1));
					this.handler.sendEmptyMessage(0);
				}

				// getCurrentVolume
				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(text);
				if (matcher.find()) {
					currentVolume = Integer.valueOf(matcher.group(1));
					maxVolume = Integer.valueOf(matcher.group(2));
					this.handler.sendEmptyMessage(1);
				}

				// getMediaDuration
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(text);
				if (matcher.find()) {
					return Integer.valueOf(matcher.group(1));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return 0;
	}

	/**
	 * Returns false for a null or empty list; otherwise steps forward, going from the last index
	 * back to 0, opens that file and resets the labels and bar.
	 */
	private boolean playNext() {
		if (playlist != null) {
			if (playlist.size() <= 0) {
				return false;
			} else {
				playIndex++;
				if (playIndex >= playlist.size()) {
					playIndex = 0;
				}
			}
		} else {
			return false;
		}

		File file = playlist.get(playIndex);
		playFile(file);
		titleView.setText(file.getName());
		currentTimeView.setText("00:00");
		maxTimeView.setText("00:00");
		seekBar.setProgress(0);
		needVolumeRefresh = true;
		return true;
	}

	/**
	 * Mirror of playNext: stepping back from index 0 wraps to size - 1.
	 */
	private boolean playPrevious() {
		if (playlist != null) {
			if (playlist.size() <= 0) {
				return false;
			} else {
				playIndex--;
				if (playIndex < 0) {
					playIndex = playlist.size() - 1;
				}
			}
		} else {
			return false;
		}
		File file = playlist.get(playIndex);
		playFile(file);
		titleView.setText(file.getName());
		currentTimeView.setText("00:00");
		maxTimeView.setText("00:00");
		seekBar.setProgress(0);
		needVolumeRefresh = true;
		return true;
	}

	// Reads and discards pending input until the short read timeout or the connection's end ends
	// the loop
	void drainSocket() {
		// The timeout set here stays in force after the loop, so callers must restore their own.
		if (this.appContext.getSocket() != null) {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					this.appContext.getSocket().setSoTimeout(500);
					if (this.appContext.getSocket().getInputStream()
							.read(buffer, 0, buffer.length) < 0)
						break;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The key code is written as a decimal number on the line after "KEYEVENT".
	 */
	public void sendKeyEvent(int keyCode) {
		StringBuilder command = new StringBuilder();
		command.append("KEYEVENT\r\n");
		command.append(keyCode + "\r\n\r\n");
		sendCommand(command.toString());
	}

	/**
	 * Older protocol: returns the raw reply of up to 10 bytes as is, or "0/0" with no socket or on
	 * failure; the poller splits it on "/".
	 */
	public String getVolume() {
		String volume = "0/0";
		if (this.appContext.getSocket() != null)
			try {
				this.appContext.getSocket().getOutputStream()
						.write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
				this.appContext.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				volume = new String(buffer, 0, count);
				return volume;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return volume;
	}

	/**
	 * Newer protocol: e.g. a reply containing "CurrentVolume:7/15" returns "7/15", and position
	 * and duration from the same reply are stored; without the tag, the whole reply text is
	 * returned.
	 */
	public String getCurrentVolume() {
		String reply = "0/0";
		if (this.appContext.getSocket() != null) {
			try {
				this.appContext
						.getSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetCurrentVolume \r\n\r\n"
								.getBytes());
				this.appContext.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				int count = this.appContext.getSocket().getInputStream()
						.read(buffer, 0, buffer.length);
				reply = new String(buffer, 0, count);

				// getCurrentPosition
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(reply);
				if (matcher.find()) {
					currentPosition = Integer.valueOf(matcher.group(1));
					this.handler.sendEmptyMessage(0);
				}

				// get duration
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(reply);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					this.handler.sendEmptyMessage(2);
				}

				// getCurrentVolume
				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(reply);
				if (matcher.find()) {
					return matcher.group(0).replace("CurrentVolume:", "");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return reply;
	}

	/**
	 * Releasing in a try lets finish go on when the lock was already released; the socket is
	 * closed only after super.finish, and a poller still in its loop then has its requests fail
	 * into their catch blocks.
	 */
	@Override
	public void finish() {
		try {
			wifiLock.release();
		} catch (Exception e) {
		}
		if (!playInBackground) {
			sendMediaControl("finish");
		}
		stopRequested = true;
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!playInBackground) {
			sendMediaControl("finish");
		}
		stopRequested = true;
		super.finish();
		if ((this.closeSocketOnFinish)
				&& (this.appContext.getSocket() != null)) {
			try {
				this.appContext.getSocket().getInputStream().close();
				this.appContext.getSocket().getOutputStream().close();
				this.appContext.getSocket().close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The back views and background play return before the vibration, as do unknown ids; play
		// and pause swap the buttons at once, without waiting for a reply.
		switch (view.getId()) {
		case R.id.ll_videoback:
		case R.id.video_back:
			finish();
			return;
		case R.id.ibutn_voldown:
			adjustVolume(false);
			break;
		case R.id.ibutn_volup:
			adjustVolume(true);
			break;
		case R.id.ibutn_nextitem:
			playNext();
			break;
		case R.id.ibutn_lastitem:
			playPrevious();
			break;
		case R.id.playinbackground:
			playInBackground = true;
			Log.e("RemotePlayer", "click playi background.........");
			finish();
			return;
		case R.id.ibutn_play:
			sendMediaControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
		case R.id.ibutn_pause:
			sendMediaControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
		default:
			return;
		}

		vibrator.vibrate(100L);
	}

	/**
	 * Order matters: the lock is acquired, the layout is set before any view lookup, and
	 * appContext is set before initViews starts the poller. For online videos, the title comes
	 * from the "Title" extra and the list is dropped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		wifiLock = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock("remote player video");
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		wifiLock.acquire();
		setContentView(R.layout.remoteplayer_video);
		this.appContext = (ContextApp) this.getApplication();

		File file = this.appContext.getCurrentFile();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket",
				false);
		titleView = (TextView) findViewById(R.id.videotitle);

		if (file != null) {
			titleView.setText(file.getName());
		}
		initViews();
		playlist = MainActivity.mediaList;
		if (playlist != null) {
			playIndex = playlist.indexOf(file);
		}

		isOnlineVideo = getIntent().getBooleanExtra("online_video", false);
		if (isOnlineVideo) {
			String videoTitle = getIntent().getStringExtra("Title");
			titleView.setText(videoTitle);
			playlist = null;
		}
	}

	// A screen destroyed without finish, e.g. on rotation, ends its poller and lock too
	@Override
	protected void onDestroy() {
		stopRequested = true;
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Hardware volume keys are forwarded to the remote and consumed, so the phone's own volume
		// does not change.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
