package com.tv.gazer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.zalletia.belnenex.tvremote.RemoteControl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends TvFixture {
	File b, c;
	RemotePlayerBackward player;

	/** Taps the second song of the audio tab and opens the player MainActivity starts. */
	void openSong() throws Exception {
		connect(0);
		file("Music/a.mp3", 1);
		b = file("Music/b.mp3", 1);
		c = file("Music/c.mp3", 1);
		startMain();
		click(main, R.id.taudio);
		tap(list(), b);
		seen("Openfile " + b + " audio/mpeg");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("musicPosition", -1));
		player = Robolectric.buildActivity(RemotePlayerBackward.class, intent).setup().get();
	}

	/** A MediaControl request from another controller of the TV. */
	void tvControl(String request) throws Exception {
		Socket s = new Socket("127.0.0.2", 23012);
		s.getOutputStream().write(("MediaControl\r\n" + request + "\r\n\r\n").getBytes());
		s.close();
	}

	/** The files the stand-in was asked to open, in order. */
	List<String> opened() {
		List<String> o = new ArrayList<String>();
		for (String l : tv.lines()) if (l.startsWith("Openfile")) o.add(l.substring(0, l.indexOf(" audio")));
		return o;
	}

	SeekBar bar(int id) {
		return (SeekBar) player.findViewById(id);
	}

	void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void audioPlaysOnTvWithControlsAndPolledState() throws Exception {
		openSong();
		waitFor(() -> bar(R.id.volumn_progress).getMax() == 15 && bar(R.id.mediacontroller_progress).getMax() >= 60000
				&& ((TextView) player.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));
		click(player, R.id.pause);
		seen("MediaControl pause");
		click(player, R.id.play);
		seen("MediaControl play");
		drag(bar(R.id.mediacontroller_progress), 30000);
		seen("MediaControl seekTo 30000");
		drag(bar(R.id.volumn_progress), 3);
		seen("MediaControl setVolume 3");
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		seen("KEYEVENT 24");
		click(player, R.id.next);
		seen("Openfile " + c);
		click(player, R.id.prev);
		waitFor(() -> printed("Openfile " + b) == 2);
	}

	@Test
	public void previousPlaysInSingleMode() throws Exception {
		openSong();
		click(player, R.id.music_loop);
		click(player, R.id.music_loop);
		assertEquals(player.getString(R.string.keep), ShadowToast.getTextOfLatestToast());
		click(player, R.id.prev);
		waitFor(() -> printed("Openfile " + b) == 2);
	}

	/** Each song's end opens the next once, in order, then in repeat-one mode the same one once. */
	@Test
	public void songEndByModeAndIdleClose() throws Exception {
		openSong();
		File a = new File(b.getParent(), "a.mp3");
		for (File next : new File[]{c, a}) {
			tvControl("seekTo 999999");
			seen("Openfile " + next);
		}
		pause(2500);
		assertEquals(Arrays.asList("Openfile " + b, "Openfile " + c, "Openfile " + a), opened());
		click(player, R.id.music_loop);
		click(player, R.id.music_loop);
		tvControl("seekTo 999999");
		waitFor(() -> opened().size() == 4);
		pause(2500);
		assertEquals(Arrays.asList("Openfile " + b, "Openfile " + c, "Openfile " + a, "Openfile " + a), opened());
		tvControl("finish");
		pause(8000);
		assertFalse(player.isFinishing());
		waitFor(player::isFinishing);
		assertEquals(player.getString(R.string.checkout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPlaysOnTvWithControls() throws Exception {
		connect(0);
		File v1 = file("Movies/v1.mp4", 1), v2 = file("Movies/v2.mp4", 1);
		startMain();
		click(main, R.id.tvideo);
		tap(list(), v1);
		seen("Openfile " + v1 + " video/mp4");
		VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> ((SeekBar) video.findViewById(R.id.sb_duration)).getMax() >= 60000);
		click(video, R.id.ibutn_nextitem);
		seen("Openfile " + v2 + " video/mp4");
		click(video, R.id.ibutn_pause);
		seen("MediaControl pause");
		click(video, R.id.ibutn_volup);
		seen("KEYEVENT 24");
	}

	/** A video in the audio player has no playlist: its end leaves the screen up, playing nothing. */
	@Test
	public void videoEndInAudioPlayerWithoutPlaylist() throws Exception {
		connect(0);
		File v = file("Movies/v.mp4", 1);
		app.setCurrentFile(v);
		player = Robolectric.buildActivity(RemotePlayerBackward.class).setup().get();
		new RemoteControl(app).openFile(v);
		seen("Openfile " + v);
		tvControl("seekTo 999999");
		seen("CurrentPosition:-2");
		pause(1000);
		assertFalse(player.isFinishing());
		assertEquals(1, printed("Openfile"));
	}

	/** Both players get past the version query to their poll rounds once the TV ended the connection. */
	@Test
	public void playersPollAfterTheTvEndedTheConnection() throws Exception {
		app.setCurrentFile(file("Music/a.mp3", 1));
		StringBuffer audio = connectToEndedTv();
		player = Robolectric.buildActivity(RemotePlayerBackward.class).setup().get();
		waitFor(() -> audio.indexOf("getCurrentPosition") >= 0);
		player.finish();
		pause(1500);
		app.setCurrentFile(file("Movies/v.mp4", 1));
		StringBuffer video = connectToEndedTv();
		Robolectric.buildActivity(VideoPlayerActivity.class).setup();
		waitFor(() -> video.indexOf("getCurrentPosition") >= 0);
	}

	/** Destroyed without finish, as on rotation, a player stops polling and lets its Wi-Fi lock go. */
	@Test
	public void playersDestroyedWithoutFinishStopPolling() throws Exception {
		connect(0);
		app.setCurrentFile(file("Music/a.mp3", 1));
		destroyWhilePolling(Robolectric.buildActivity(RemotePlayerBackward.class).setup());
		app.setCurrentFile(file("Movies/v.mp4", 1));
		destroyWhilePolling(Robolectric.buildActivity(VideoPlayerActivity.class).setup());
	}

	void destroyWhilePolling(ActivityController<? extends Activity> screen) throws Exception {
		final int polls = printed("getCurrentPosition");
		waitFor(() -> printed("getCurrentPosition") > polls);
		screen.pause().stop().destroy();
		pause(1500);
		int last = printed("getCurrentPosition");
		pause(2000);
		assertEquals(last, printed("getCurrentPosition"));
		Field lock = screen.get().getClass().getDeclaredField("wifiLock");
		lock.setAccessible(true);
		assertFalse(((WifiManager.WifiLock) lock.get(screen.get())).isHeld());
	}
}
