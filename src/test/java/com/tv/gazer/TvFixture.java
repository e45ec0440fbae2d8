package com.tv.gazer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnenex.util.MsgPassService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.TvReceiver;

/** Files under the emulated storage, the TV stand-in on 127.0.0.2 and MainActivity over them. */
public abstract class TvFixture {
	protected ContextApp app;
	protected TvReceiver tv;
	protected File root;
	protected MainActivity main;
	/** Services started other than MsgPassService, which runs at once. */
	protected final List<Intent> services = new ArrayList<Intent>();

	@Before
	public void setUpStorage() {
		app = (ContextApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		root = Environment.getExternalStorageDirectory();
	}

	@After
	public void stopTv() {
		if (tv != null) tv.stop();
	}

	protected File file(String path, int size) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/** Starts the stand-in and connects ContextApp to it with an auth line naming the web port. */
	protected void connect(int webPort) throws Exception {
		for (long end = System.currentTimeMillis() + 90000; tv == null; Thread.sleep(500)) {
			try { // other runs may hold the fixed UDP ports for a while
				tv = TvReceiver.start("--host", "127.0.0.2", "--port", "23012", "--discovery-port", "23013");
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		Socket s = new Socket("127.0.0.2", 23012);
		s.setSoTimeout(500);
		s.getOutputStream().write(("auth\r\n" + root + " " + webPort + " onelong\r\n\r\n").getBytes());
		app.setConnection(s, "127.0.0.2", "TV", 23012);
	}

	/**
	 * Connects ContextApp to a TV that has ended its side of the connection (the app reads its end
	 * of stream) but still reads what the app sends, which the returned text collects.
	 */
	protected StringBuffer connectToEndedTv() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
		final StringBuffer received = new StringBuffer();
		Thread peer = new Thread(() -> {
			try (ServerSocket listening = server; Socket s = server.accept()) {
				s.shutdownOutput();
				InputStream in = s.getInputStream();
				for (int c; (c = in.read()) != -1; ) received.append((char) c);
			} catch (Exception e) {
				// the app closed it
			}
		});
		peer.setDaemon(true);
		peer.start();
		Socket s = new Socket("127.0.0.2", server.getLocalPort());
		s.setSoTimeout(500);
		app.setConnection(s, "127.0.0.2", "TV", server.getLocalPort());
		return received;
	}

	/** Starts MainActivity, lets its scan finish and drops the activities it started (the finder). */
	protected void startMain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pause(600);
		while (shadowOf(main).getNextStartedActivity() != null) ;
	}

	/**
	 * Lets the app run for ms, the main looper handling each message as it comes (as on a device,
	 * where its thread is free), then runs the MsgPassService starts.
	 */
	protected void pause(long ms) throws Exception {
		ShadowPausedLooper looper = Shadow.extract(getMainLooper());
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			looper.poll(left);
			looper.idle();
		}
		looper.idleFor(Duration.ofMillis(ms));
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && MsgPassService.class.getName().equals(i.getComponent().getClassName())) {
				Robolectric.buildService(MsgPassService.class, i).create().startCommand(0, 1);
			} else {
				services.add(i);
			}
		}
	}

	protected void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end) pause(100);
		assertTrue(done.call());
	}

	/** Clicks after the fast-click guard's interval. */
	protected void click(View v) throws Exception {
		pause(600);
		v.performClick();
		pause(0);
	}

	protected void click(Activity on, int id) throws Exception {
		click(on.findViewById(id));
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.file_list);
	}

	void tap(AdapterView<?> view, File f) throws Exception {
		pause(600);
		for (int i = 0; i < view.getCount(); i++) {
			if (f.equals(view.getItemAtPosition(i))) {
				view.performItemClick(null, i, i);
				pause(0);
				return;
			}
		}
		fail(f + " not shown");
	}

	protected int printed(String text) {
		return (int) tv.lines().stream().filter(l -> l.contains(text)).count();
	}

	protected void seen(String text) throws Exception {
		waitFor(() -> printed(text) > 0);
	}
}
