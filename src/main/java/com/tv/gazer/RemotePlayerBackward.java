/*
 * Remote-controls a media player over a socket held by the application object, for one audio or
 * video file and, for audio, a playlist. User actions such as opening a file, play, pause, seek,
 * volume and key events become text commands ending in a blank line, handed to a service through
 * an Intent. A background thread polls the same socket about once a second for duration, position
 * and volume, keeps the results in shared fields and posts messages to the main-thread handler.
 * The handler updates the seek bars and time labels, and reacts to the player's status codes by
 * moving through the playlist or finishing. The finished flag stops the poller, and fileChanged
 * makes it query the volume again after a new file starts.
 */
package com.tv.gazer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.util.AppLog;
import com.belnenex.util.MsgPassService;
import com.belnenex.util.Toaster;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 播放视频和音频
 */


public class RemotePlayerBackward extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton backButton, playButton, pauseButton, rewButton, ffwdButton,  prevButton, nextButton,loopButton,randomButton,loopOneButton;
	private TextView titleView ,currentTimeView;
	/**
	 * Writes into timeBuilder; formatTime empties that builder before each use, so the two must
	 * stay paired.
	 */
	private Formatter formatter;
	private StringBuilder timeBuilder;
	private ContextApp contextApp;
	private ListView listView;
	private SeekBar progressSeekBar,volumeSeekBar;
	private PlaylistAdapter playlistAdapter;
	/**
	 * switchPlayMode cycles this 1→2→0→1, so the first press of a mode button selects random play.
	 */
	private int playMode = 1;//0单曲,1列表循环,2随机播放
	/**
	 * False while the user drags the progress bar, so the poller skips position queries and does
	 * not move the thumb under the finger.
	 */
	private boolean progressTracking = true; 
	/**
	 * -1 means no idle status is pending; the first -3 or -1 stores the time, and a positive
	 * position or an acted-on -2 or -4 clears it.
	 */
	private long idleStartTime = -1;
	/**
	 * The position and poll round of the last message 0. Each query of a round reports the
	 * player's status, so a status code that repeats one of the same round is the same event.
	 */
	private int lastPosition, lastRound;
	/** Counts the poller's rounds; message 0 carries it in its arg2. */
	private int pollRound;
	
	/**
	 * Set once by the poller before its loop: a version above 22 selects the queries whose one
	 * reply carries position, volume and duration together.
	 */
	private volatile boolean newerProtocol = true;
	/**
	 * 标识是否读取音量进度
	 */
	protected volatile boolean fileChanged;
	private Thread progressThread;
	
	

	/**
	 * Volatile because finish and onDestroy write it on the main thread while the poller's loop
	 * reads it.
	 */
	private volatile boolean finished;
	/**
	 * Taken from the "needCloseSocket" extra; it also decides where PlaylistAdapter gets its
	 * files.
	 */
	private boolean closeSocketOnFinish;
	
	/**
	 * 音量的最大值
	 */
	private int maxVolume;
	/**
	 * 当前音量位置
	 */
	private int volume;
	/**
	 * 音频的长度(毫秒)
	 */
	private int duration,lastDuration;
	/**
	 * 当前播放的音频文件索引
	 */
	private int currentIndex = 0;
	/**
	 * Runs on the main thread. what 0 applies the position in its arg1, 1 applies volume and
	 * maxVolume, 2 applies duration. Non-positive positions are status codes from the player: -2
	 * means playback finished, -4 means step back, and -3 or -1 mean idle. -2 and -4 act once per
	 * poll round, and only with a playlist.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			Log.i("SHY", "msg=" + msg.what);
			if (msg.what == 0) {
				int currentPosition = msg.arg1;
				// Example: in round 7, getMediaDuration posts -2 and then getCurrentPosition posts
				// -2, both tagged 7; the second counts as repeated and is skipped, but a -2 in
				// round 8 acts again.
				boolean repeated = currentPosition == lastPosition && msg.arg2 == lastRound;
				lastPosition = currentPosition;
				lastRound = msg.arg2;
				// Zero falls through to the last else and is ignored, and so is the 0 that a
				// failed older-protocol query returns.
				if (currentPosition > 0) {
					progressSeekBar.setProgress(currentPosition);
					currentTimeView = (TextView) findViewById(R.id.time_current);
					currentTimeView.setText(formatTime(currentPosition));
				} 
				//当前播放完毕时的处理(就是播放器所返回的值为-2的时候)
				else if(currentPosition == -2 && !repeated && playlistAdapter != null){
					if (playMode == 1) {
						playNext();
					} else if (playMode == 0|| playMode == 2) {
						// Mode 0 replays the file at currentIndex and mode 2 first picks a random
						// index; unlike playNext, this path leaves fileChanged unset.
						if (playMode == 2) {
							//如果是随机播放，则随机选择一首音讯来播放
							Random random = new Random();
							currentIndex = random.nextInt(playlistAdapter.files.size());
						}
						File file = (File) playlistAdapter.getItem(currentIndex);
						playFile(file);
						titleView.setText(file.getName());
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else if(currentPosition == -4 && !repeated && playlistAdapter != null){
					playPrev();
				}
				
				//-3或-1持续10秒以后finish
				else if (currentPosition == -3 || currentPosition == -1){
					if(idleStartTime==-1) idleStartTime = System.currentTimeMillis(); 
					// Idle reports come about once per round; the first one at least 10000 ms
					// after the stored start finishes the screen.
					if(System.currentTimeMillis() - idleStartTime >= 10000){
						// Only -1 shows a toast before closing; -3 closes without one.
						if(currentPosition == -1)Toaster.makeText(getApplicationContext(), getString(R.string.checkout), Toast.LENGTH_SHORT).show();
						finish();
					}
					// Returning here skips the reset below, so the idle clock keeps running across
					// consecutive idle reports.
					return;
				} else {
					// Zero, other negative codes, repeated -2 or -4, and -2 or -4 without a
					// playlist all land here and leave the idle clock as it is.
					return;
				}
				//重新置为-1
				idleStartTime = -1;
			} else if (msg.what == 1) {
				// The max is set before the progress because a SeekBar clamps its progress to its
				// current max.
				volumeSeekBar.setMax(maxVolume);
				volumeSeekBar.setProgress(volume);
			} else if (msg.what == 2) {
				// A zero duration, as set by playFile or returned by a failed query, leaves the
				// bar max and the total-time label unchanged.
				if (lastDuration != duration && duration > 0) {
					progressSeekBar.setMax(duration);
					TextView totalTime = (TextView) findViewById(R.id.time);
					totalTime.setText(formatTime(duration));
				}
			}
		}
	};

	/**
	 * Resets duration so the handler ignores it until the new file reports a positive length, and
	 * posts message 1 to reapply the current volume.
	 */
	private void playFile(File file) {
		duration =0 ;
		handler.sendEmptyMessage(1);
		String path = file.getAbsolutePath();
		String contentType = MimeUtils.getMimeType(path);
		
		// The command is "Openfile", then "Open <encoded path> <MIME type>", ended by a blank line
		// like every command here.
		sendCommand("Openfile\r\n" 
				+"Open " + PayloadEncoder.encode(path) + " " 
				+ contentType + "\r\n\r\n");
	}

	/**
	 * Each call starts MsgPassService with the text in the "command" extra; delivery is left to
	 * that service and no reply is read here.
	 */
	private void sendCommand(String command) {
		
		Intent intent= new Intent(RemotePlayerBackward.this,MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	/**
	 * 格式化音频时间
	 */
	private String formatTime(int timeMs) {
		// Example: 3725000 ms gives 3725 s, so 5 s, 2 min and 1 h, shown as "01:02:05"; 125000 ms
		// has no hours and shows "02:05".
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends to timeBuilder, so without clearing it each result would contain
		// all the earlier ones.
		timeBuilder.setLength(0);
		return hours > 0 ? formatter.format("%02d:%02d:%02d", hours,
				minutes, seconds).toString() : formatter.format("%02d:%02d",
				minutes, seconds).toString();
	}

	private void sendMediaControl(String command) {
		// Like the query commands, the control word is followed by a space before the terminating
		// blank line.
		sendCommand("MediaControl\r\n" + command + " " + "\r\n\r\n");
	}

	private void seekTo(int time) {
		// The time is in milliseconds and is sent as is, so a rewind near the start sends a
		// negative value.
		sendCommand("MediaControl\r\n" + "seekTo " + time + "\r\n\r\n");
	}

	/**
	 * Must run after contextApp is set in onCreate, because it starts the poller, which reads the
	 * socket from contextApp at once.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(this);
		timeBuilder = new StringBuilder();
		formatter = new Formatter(timeBuilder, Locale.getDefault());
		rewButton = (ImageButton) findViewById(R.id.rew);
		rewButton.setOnClickListener(this);
		ffwdButton = (ImageButton) findViewById(R.id.ffwd);
		ffwdButton.setOnClickListener(this);
		
		
		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		
		

		listView = (ListView) findViewById(R.id.listmusic);
		loopOneButton = (ImageButton)findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);
		loopButton = (ImageButton)findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);
		randomButton = (ImageButton)findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		
		//声音调节
		volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);
		//进度条
		progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);
		// Applies whatever volume and maxVolume are known one second after start, before any poll
		// reply may have arrived.
		handler.sendEmptyMessageDelayed(1, 1000);

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				// The volume goes out only when the drag ends, not on each step of the drag.
				setVolume(seekBar.getProgress());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks to the released position, then lets the poller update the bar again.
				seekTo(seekBar.getProgress());
				progressTracking = true;
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				progressTracking = false;
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		
		
		
		/*
		 * 专门用来获取当前播放媒体信息的线程
		 */
		progressThread = new Thread(new Runnable() {
			// Runs on its own thread: it shortens the read timeout, drains stale input, asks the
			// protocol version, restores the timeout and then polls until finished is set.
			public void run() {

				// Kept as 3000 only when there is no socket, in which case it is never applied.
				int timeout = 3000;
				
				if (contextApp.getSocket() != null) {
					try {
						// 初始判断版本的超时设置
						timeout = contextApp.getSocket().getSoTimeout();
						contextApp.getSocket().setSoTimeout(500);
						
						drainSocket();
						
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				
				// A failed or unparsable version reply yields 23, which also selects the newer
				// protocol.
				newerProtocol = getProtocolVersion() > 22;

				

				if (contextApp.getSocket() != null) {
					try {
						contextApp.getSocket().setSoTimeout(timeout); 
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				
				// Each round sleeps 950 ms, then queries duration, the position if the user is not
				// dragging, and the volume if needed.
				while (!finished) {
					try {
						Thread.sleep(950);
						// Incremented before the queries so that every message 0 posted in this
						// round carries the same round number.
						pollRound++;
						

						/*
						 * 如果抛出异常，意味着无法读取到协议返回值，直接进入下一轮循环。每一轮循环约1秒。
						 */
						if (newerProtocol) {
							try {
								// Besides returning the duration, getMediaDuration posts the
								// position and volume found in the same reply.
								duration = getMediaDuration();
								handler.sendEmptyMessage(2);
							} catch (Exception e) {
							}
						} else {
							try {
								duration = getDuration();
								handler.sendEmptyMessage(2);
							} catch (Exception e) {
							}
						}

						if (progressTracking) {
							if (newerProtocol) {
								try {
									// 如果是新型协议同时读取当前时间、媒体最大时长和音量大小等...
									handler.obtainMessage(0, getCurrentPosition(), pollRound).sendToTarget();
								} catch (Exception e) {
								}
							} else {
								try {
									handler.obtainMessage(0, getCurrentPos(), pollRound).sendToTarget();
								} catch (Exception e) {
								}
							}
						}

						// Volume is queried while the bar's max is below 10 or after a file
						// change; fileChanged is cleared only once a reply splits into two
						// integers.
						if (volumeSeekBar.getMax() < 10 || fileChanged) {
						
								if (newerProtocol) {
									try {
										// Example: a reply of "7/15" sets volume 7 and maxVolume
										// 15; a failed query returns "0/0", which also parses and
										// clears fileChanged.
										String[] volumes = getCurrentVolume().split("/");
										
										volume = Integer.valueOf(volumes[0]);
										maxVolume = Integer.valueOf(volumes[1]);
										handler.sendEmptyMessage(1);
										fileChanged = false;
									} catch (Exception e) {
									}
								} else {
									try {
										String[] volumes = getVolume().split("/");
										 volume = Integer.valueOf(volumes[0]);
										 maxVolume = Integer.valueOf(volumes[1]);
										 handler.sendEmptyMessage(1);
										 fileChanged = false;
									} catch (Exception e) {
									}
								}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});

		progressThread.start();

		handler.sendEmptyMessageDelayed(2, 1000);
	}

	private void setVolume(int volume) {
		sendCommand("MediaControl\r\n" + "setVolume " + volume + "\r\n\r\n");
	}

	/**
	 * Makes one read of up to 1024 bytes and searches it for "version:NN". A failed read, the
	 * connection's end included, gives 23.
	 */
	private int getProtocolVersion() {
		if (contextApp.getSocket() != null) {
			try {
				// Written directly by the poller thread, unlike commands, which pass through
				// sendCommand.
				contextApp.getSocket().getOutputStream().write(("serverinfo\r\nserverinfo " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				String json = new String(buffer, 0, len);

				// Example: a reply containing "version:25" gives 25 and selects the newer
				// protocol; a reply without the field gives 23.
				Matcher matcher = Pattern.compile("version:(\\d+)").matcher(json);
				if (matcher.find()) {
					return Integer.valueOf(matcher.group(1));
				}
			} catch (Exception e) {
			}
		}
		return 23;
	}

	/**
	 * For the older protocol: the whole reply, read into at most 10 bytes, must be a bare integer
	 * such as "-2"; any other text makes valueOf throw and 0 is returned.
	 */
	private int getCurrentPos() {
		if (contextApp.getSocket() != null) {
			try {
				
				contextApp.getSocket().getOutputStream().write(("MediaControl\r\ngetCurrentPos " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				String result = new String(buffer, 0, len);
				return Integer.valueOf(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * One reply may carry position, volume and duration; each field is optional, and volume and
	 * duration are stored and posted from here. Returns 0 when no position field is found.
	 */
	private int getCurrentPosition() {
		int pos = 0;
		if (contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getOutputStream().write(("MediaControl\r\ngetCurrentPosition " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[512];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				String json = new String(buffer, 0, len);

				// The optional minus sign lets status codes through, e.g. "CurrentPosition:-2"
				// yields -2.
				Matcher matcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(json);
				if (matcher.find()) {
					pos = Integer.valueOf(matcher.group(1));
				}

				// Example: "CurrentVolume:7/15" sets volume 7 and maxVolume 15.
				matcher = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(json);
				if (matcher.find()) {
					volume = Integer.valueOf(matcher.group(1));
					maxVolume = Integer.valueOf(matcher.group(2));
					handler.sendEmptyMessage(1);
				}

				matcher = Pattern.compile("MediaDuration:(\\d+)").matcher(json);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pos;
	}

	/**
	 * Same bare-integer reply rule and 10-byte read as getCurrentPos, with 0 on failure.
	 */
	private int getDuration() {
		if (contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getOutputStream().write(("MediaControl\r\ngetDuration " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				String result = new String(buffer, 0, len);
				return Integer.valueOf(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Posts the position itself, tagged with pollRound, so a round can deliver the same status
	 * code twice; the handler's repeat check absorbs this. Returns 0 when the reply has no
	 * MediaDuration field.
	 */
	private int getMediaDuration() {
		if (contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getOutputStream().write(("MediaControl\r\ngetMediaDuration " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				String json = new String(buffer, 0, len);
				Matcher matcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(json);
				int pos;
				if (matcher.find()) {
					pos = Integer.valueOf(matcher.group(1));
					handler.obtainMessage(0, pos, pollRound).sendToTarget();
				}
				
				matcher = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(json);
				if (matcher.find()) {
					volume = Integer.valueOf(matcher.group(1));
					maxVolume = Integer.valueOf(matcher.group(2));
					handler.sendEmptyMessage(1);
				}
				
				matcher = Pattern.compile("MediaDuration:(\\d+)").matcher(json);
				if (matcher.find()) {
					return Integer.valueOf(matcher.group(1));
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Advances the mode by one with wrap from 2 to 0, swaps the loop and random icons and shows a
	 * toast naming the new mode.
	 */
	private void switchPlayMode() {
		//设置播放模式
		playMode++;
		if (playMode > 2) {    
			playMode = 0;
		}
		switch (playMode) {
		case 0:
			randomButton.setImageResource(R.drawable.button_random_off);
			loopButton.setImageResource(R.drawable.button_single_on);
			Toaster.makeText(getApplicationContext(), getString(R.string.keep), Toast.LENGTH_SHORT).show();
			break;
		case 1:
			loopButton.setImageResource(R.drawable.button_order_on);
			Toaster.makeText(getApplicationContext(), getString(R.string.goon), Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toaster.makeText(getApplicationContext(), getString(R.string.random), Toast.LENGTH_SHORT).show();
			loopButton.setImageResource(R.drawable.button_order_off);
			randomButton.setImageResource(R.drawable.button_random_on);
			break;
		}
	}
	/**
	 * Mode 0 keeps the index and mode 2 picks any index, possibly the same one. Mode 1 wraps from
	 * the last file to the first, e.g. with 5 files 4→0 and 2→3. It then plays the file, retitles,
	 * redraws the list and sets fileChanged.
	 */
	private void playNext() {
		//下一首
		if (playMode == 0) {
			//单曲循环
			currentIndex = currentIndex;
		} else if (playMode == 2) {
			//随机播放
			Random random = new Random();
			currentIndex = random.nextInt(playlistAdapter.files.size()) ;
		} else if(currentIndex == playlistAdapter.files.size()-1){
			//列表循环
			currentIndex = 0;
		} else if (currentIndex < playlistAdapter.files.size()-1 && currentIndex >= 0) {
			currentIndex = currentIndex + 1;
		}
		File file = (File) playlistAdapter.getItem(currentIndex);
		playFile(file);
		titleView.setText(file.getName());
		playlistAdapter.notifyDataSetChanged();
		fileChanged = true;
	}
	/**
	 * Every mode plays the chosen file, as playNext does. In list mode at index 0 a toast is shown
	 * and there is no wrap to the end.
	 */
	private void playPrev() {
		//上一首
		if (playMode == 0) {
			//单曲循环
			currentIndex = currentIndex;
		} else if (playMode == 2) {
			//随机播放
			Random random = new Random();
			currentIndex = random.nextInt(playlistAdapter.files.size()) ;
		} else if (currentIndex > playlistAdapter.files.size()-1 || currentIndex < 1) {
			// In list mode at the first file, nothing is played and currentIndex is unchanged.
			Toaster.makeText(getApplicationContext(), getString(R.string.firstplay), Toast.LENGTH_SHORT).show();
			return;
		} else {
			currentIndex = currentIndex - 1;
		}
		File file = (File) playlistAdapter.getItem(currentIndex);
		playFile(file);
		titleView.setText(file.getName());
		playlistAdapter.notifyDataSetChanged();
		fileChanged = true;
	}
	
	/**
	 * Reads and discards data until a 500 ms read times out, any other IOException occurs or the
	 * connection has ended. This keeps old replies from being read as the version reply. The
	 * socket is left with a 500 ms timeout.
	 */
	void drainSocket() {
		if (contextApp.getSocket() != null) {
			while (true) {
				byte[] buffer = new byte[1024];
				try {
					contextApp.getSocket().setSoTimeout(500);
					if (contextApp.getSocket().getInputStream().read(buffer) < 0) {
						break;
					}
				} catch (IOException e) {
					break;
				}
			}
		}
	}
	/**
	 * Sends the Android key code number, e.g. 24 for volume up and 25 for volume down.
	 */
	public void sendKeyEvent(int keyCode) {
		sendCommand("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
	}

	/**
	 * Older protocol: returns the raw reply of at most 10 bytes, expected as "volume/max", or
	 * "0/0" when there is no socket or the query fails.
	 */
	public String getVolume() {
		String result = "0/0";
		if (contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getOutputStream().write(("MediaControl\r\ngetVolume " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				return new String(buffer, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取当前音量
	 */
	public String getCurrentVolume() {
		String result ="0/0" ;
		if (contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getOutputStream().write(("MediaControl\r\ngetCurrentVolume " + "\r\n\r\n").getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				int len = contextApp.getSocket().getInputStream().read(buffer);
				String json = new String(buffer, 0, len);
				result = json;
				Matcher matcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(json);
				int pos;
				if (matcher.find()) {
					pos = Integer.valueOf(matcher.group(1));
					handler.obtainMessage(0, pos, pollRound).sendToTarget();
				}
				
				matcher = Pattern.compile("MediaDuration:(\\d+)").matcher(json);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					handler.sendEmptyMessage(2);
				}
				
				matcher = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(json);
				if (matcher.find()) {
					// Example: "CurrentVolume:7/15" becomes "7/15".
					result =  matcher.group(0).replace("CurrentVolume:", "");
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	// ==============
	// activitys
	// ==============
	private WifiManager.WifiLock wifiLock;

	/**
	 * Releases the Wi-Fi lock, ignoring any exception, then sends "finish" twice 200 ms apart
	 * while blocking the main thread, and sets finished so the poller stops after its current
	 * round.
	 */
	@Override
	public void finish() {
		
		try{
		wifiLock.release();
		}catch(Exception e){}
		
		sendMediaControl("finish");
		finished = true;

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		sendMediaControl("finish");
		finished = true;

		super.finish();

		// The socket is closed only when the launching Intent asked for it; otherwise it stays
		// open for the application.
		if (closeSocketOnFinish && contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getInputStream().close();
				contextApp.getSocket().getOutputStream().close();
				contextApp.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.play:
			// The play and pause buttons swap visibility at once, without waiting for any reply.
			sendMediaControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
		case R.id.pause:
			sendMediaControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
		case R.id.rew:
			// The seek is 5000 ms relative to the last position the poller showed; the main thread
			// does no socket I/O.
			seekTo(progressSeekBar.getProgress() - 5000);
			break;
		case R.id.ffwd:
			seekTo(progressSeekBar.getProgress() + 5000);
			break;
		// All three mode buttons share one cyclic mode, so each press advances it a single step.
		case R.id.music_loop_one:
		case R.id.music_loop:
		case R.id.music_random:
			switchPlayMode();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.prev:
			playPrev();
			break;
		}
	}
	/**
	 * Read from the "hasmedia" extra; together with closeSocketOnFinish it makes the playlist use
	 * MainActivity.mediaList.
	 */
	private boolean hasMedia = false;
	/**
	 * Row to scroll the playlist to, used only when hasMedia is set.
	 */
	private int musicPosition = 0;
	/**
	 * The Wi-Fi lock is held from here until finish or destroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiLock = manager.createWifiLock("remote player");
		wifiLock.acquire();

		setContentView(R.layout.remoteplayer);

		// Assigned before initViews because the poller started there reads the socket through it.
		contextApp = (ContextApp) getApplication();
		
		File currentFile  = contextApp.getCurrentFile();
		
        closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		
		hasMedia = this.getIntent().getBooleanExtra("hasmedia", false);
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		AppLog.log("music position is "+musicPosition);
        
		titleView = (TextView) findViewById(R.id.musictitle);
		if (currentFile != null) {
			titleView.setText(currentFile.getName());
		}

		initViews();

		// Only audio files get a playlist; currentIndex becomes the file's position in it, or 0 if
		// it is not found. Without a playlist the handler ignores -2 and -4.
		if (currentFile != null && MimeUtils.getMimeType(currentFile.getName()).contains("audio")) {
			playlistAdapter = new PlaylistAdapter(this);
			listView.setAdapter(playlistAdapter);
			
			if(hasMedia)listView.setSelection(musicPosition);
			
			currentIndex = playlistAdapter.indexOf(currentFile);
		}

		// Video files hide the playlist and all navigation and mode buttons.
		if(currentFile != null && MimeUtils.getMimeType(currentFile.getName()).contains("video")){
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}
	}

	
	/** A screen destroyed without finish, e.g. on rotation, ends its poller and lock too. */
	@Override
	protected void onDestroy() {
		finished = true;
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		super.onDestroy();
	}

	/**
	 * The tapped row's position is used directly as the index into files.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentIndex = position;
		File file = (File) playlistAdapter.getItem(position);
		playlistAdapter.notifyDataSetChanged();
		playFile(file);
		titleView.setText(file.getName());
		fileChanged = true;
	}
	
	/**
	 * Builds its files once: MainActivity.mediaList when hasMedia is set and the socket is kept
	 * open, else the audio files in the current file's folder, else the current file alone.
	 */
	class PlaylistAdapter extends BaseAdapter {
	
		private LayoutInflater inflater;
		private List<File> files = new ArrayList<File>();
	
		public PlaylistAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			
			File targetFile = contextApp.getCurrentFile();
			if(targetFile != null){
				
				if( hasMedia && !closeSocketOnFinish ){
					 files.addAll(MainActivity.mediaList);
				}else if(targetFile.getParentFile().listFiles() != null && targetFile.getParentFile().listFiles().length>0){
					for(File file:targetFile.getParentFile().listFiles()){
						if(MimeUtils.getMimeType(file.getAbsolutePath()).contains("audio")){
							files.add(file);
						}
						
					}
				}else{
					//文件夹中没有东西，则直接将这东西添加到列表中
					files.add(targetFile);
				}
			}
		}
	
		/**
		 * Uses File.equals, i.e. path comparison; a null or absent file gives 0, not -1.
		 */
		public int indexOf(File file) {
			if (file == null) {
				return 0;
			}
			for (int i = 0; i < files.size(); i++) {
				if (file.equals(files.get(i))) {
					return i;
				}
			}
	
			return 0;
		}
	
		public int getCount() {
			return files.size();
		}
	
		public Object getItem(int position) {
			return files.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		class ViewHolder {
			TextView name;
			ImageView icon,playingIcon;
		}
	
		/**
		 * Reuses rows through the ViewHolder tag; the playing icon appears only on the row whose
		 * position equals currentIndex, which is why every index change calls
		 * notifyDataSetChanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.play_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.playicon);
				holder.name = (TextView) convertView.findViewById(R.id.playname);
				convertView.setTag(holder);
				
				holder.playingIcon = (ImageView) convertView.findViewById(R.id.playing_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//是否设置播放状态标志
			if(currentIndex == position){
				holder.playingIcon.setVisibility(View.VISIBLE);
			}else{
				holder.playingIcon.setVisibility(View.GONE);
			}
			
			// Only audio names get the play icon; every other file gets resource id 0.
			int iconId = 0;
			if(MimeUtils.getMimeType(files.get(position).getName().toLowerCase()).contains("audio")){
				iconId = R.drawable.button_play_normal;
			}
			holder.name.setText(files.get(position).getName());
			holder.icon.setImageResource(iconId);
			
			
			holder.playingIcon.setId(R.id.playing_icon);
			return convertView;
		}
	
	}

	/**
	 * Volume keys adjust the local value, clamped to between 0 and maxVolume (e.g. 15 stays 15 at
	 * max 15), forward the key to the player and consume the event; other keys get default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volume -= 1;
			if (volume <= 0) {
				volume = 0;
			}
			volumeSeekBar.setProgress(volume);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volume += 1;
			if (volume > maxVolume) {
				volume = maxVolume;
			}
			volumeSeekBar.setProgress(volume);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
