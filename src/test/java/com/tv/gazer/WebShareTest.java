package com.tv.gazer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.zalletia.belnenex.aidl.RemoteService;
import com.zalletia.belnenex.server.HttpShareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebShareTest {

	/** A raw HTTP/1.0 GET on loopback: the status line, headers and body. */
	static String get(int port, String path) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
		String response = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		s.close();
		return response;
	}

	static File write(File dir, String name, String text) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
		return f;
	}

	/**
	 * Robolectric hosts no services, so the test plays the system: it creates WebServer and hands
	 * its binder to MainActivity's bindService, and ends it once MainActivity has let it go.
	 */
	@Test
	public void mainActivitySharesStorageUntilFinish() throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ServiceController<WebServer> service = Robolectric.buildService(WebServer.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
				service.get().onBind(null));
		int port = app.getWebPort();
		write(new File(Environment.getExternalStorageDirectory(), "Movies"), "clip.mp4", "clip bytes");
		// The storage is shared, and only the storage.
		String secret = write(app.getFilesDir(), "secret.txt", "secret").getPath();

		assertTrue(get(port, "/Movies/clip.mp4").matches("(?s)HTTP/1.1 200 .*video/mp4.*\r\n\r\nclip bytes"));
		assertTrue(get(port, "/Movies").contains("<a href=\"/Movies/clip.mp4\">clip.mp4</a>"));
		assertTrue(get(port, "/Movies/none.mp4").startsWith("HTTP/1.1 404"));
		assertTrue(get(port, secret).startsWith("HTTP/1.1 404"));
		RemoteService remote = RemoteService.Stub.asInterface(service.get().onBind(null));
		assertEquals(port, remote.getServerPort());
		assertTrue(remote.isServerRunning());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.ll_file_share).performClick();
		Intent upload = shadowOf(main).getNextStartedActivity();
		UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
		TextView address = (TextView) screen.findViewById(R.id.upload_address);
		assertEquals("http://127.0.0.1:" + port + "/", address.getText().toString());

		main.finish();
		Intent stopped;
		do {
			stopped = shadowOf(app).getNextStoppedService();
		} while (!stopped.getComponent().getClassName().equals(WebServer.class.getName()));
		service.destroy();
		try {
			get(port, "/");
			fail("port still answers");
		} catch (IOException expected) {
		}
	}

	@Test
	public void pathOutsideRootIsRefused() throws Exception {
		File base = RuntimeEnvironment.getApplication().getCacheDir();
		write(base, "secret.txt", "secret");
		HttpShareServer server = new HttpShareServer(RuntimeEnvironment.getApplication());
		server.start(new File(base, "share"));
		try {
			assertTrue(get(server.getPort(), "/../secret.txt").startsWith("HTTP/1.1 403"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void portIsReportedOnlyWhileRunning() throws Exception {
		RemoteService remote = RemoteService.Stub.asInterface(
				Robolectric.buildService(WebServer.class).create().get().onBind(null));
		remote.stopServer();
		assertFalse(remote.isServerRunning());
		assertEquals(0, remote.getServerPort());
		remote.startServer(StoragePaths.externalStoragePath);
		assertTrue(remote.getServerPort() > 0);
		// Asked for a folder while it runs, it serves that folder.
		File dir = new File(StoragePaths.externalStoragePath, "Shared");
		write(dir, "a.txt", "a");
		remote.startServer(dir.getPath());
		assertTrue(get(remote.getServerPort(), "/a.txt").startsWith("HTTP/1.1 200"));
		remote.stopServer();
	}
}
