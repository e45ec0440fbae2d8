package com.tv.gazer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends TvFixture {

	List<File> shown() {
		return ((FileListAdapter) list().getAdapter()).getFiles();
	}

	GridView grid() {
		return (GridView) main.findViewById(R.id.gridview);
	}

	void back() throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pause(0);
	}

	@Test
	public void startAsksToDrawOverApps() throws Exception {
		startMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.eshar_tv_per_request_allow).performClick();
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
				shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void foldersOpenGoUpAndDoubleBackLeaves() throws Exception {
		File docs = new File(root, "Docs"), sub = new File(docs, "sub");
		sub.mkdirs();
		File gone = file("Docs/gone.txt", 1);
		startMain();
		// the start asked the cache service for the camera folder
		assertTrue(services.stream().anyMatch(i -> "com.zalletia.belnenex.intent.CACHE_480X320".equals(i.getAction())
				&& i.getStringExtra("dir").endsWith("/dcim/camera")));
		assertEquals(docs, list().getItemAtPosition(0));
		tap(list(), docs);
		assertEquals(new File(root, ".#"), list().getItemAtPosition(0));
		tap(list(), sub);
		assertEquals(new File(docs, ".#"), list().getItemAtPosition(0));
		back();
		assertEquals(sub, list().getItemAtPosition(1));
		gone.delete();
		tap(list(), gone);
		assertNull(shadowOf(main).getNextStartedActivity());
		tap(list(), new File(root, ".#"));
		assertEquals(docs, list().getItemAtPosition(0));
		back();
		assertEquals(main.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void imageGridAndCacheServiceBoundsImages() throws Exception {
		BufferedImage noise = new BufferedImage(1300, 800, BufferedImage.TYPE_BYTE_GRAY);
		Random random = new Random(1);
		for (int y = 0; y < 800; y++) for (int x = 0; x < 1300; x++) noise.setRGB(x, y, random.nextInt());
		File pics = new File(root, "Pics"), big = new File(pics, "big.png");
		pics.mkdirs();
		ImageIO.write(noise, "png", big);
		file("Pics/small.png", 10);
		new File(root, "Empty").mkdirs();
		startMain();
		click(main, R.id.timage);
		assertEquals(Arrays.asList(pics), ((FileGridAdapter) grid().getAdapter()).getFiles());
		tap(grid(), pics);
		assertEquals(3, grid().getNumColumns());
		assertEquals(2, grid().getCount());
		Intent cache = services.get(services.size() - 1);
		assertEquals(pics.getAbsolutePath(), cache.getStringExtra("dir"));
		Robolectric.buildService(ImageCacheService.class, cache).create().startCommand(0, 1);
		Field cacheRoot = ImageCache.class.getDeclaredField("cacheRoot");
		cacheRoot.setAccessible(true);
		final File cached = new File(cacheRoot.get(null) + "/.esharecache/720p/" + big.getAbsolutePath().replace("/", "$"));
		waitFor(() -> cached.length() > 0);
		pause(500);
		// 1300x800 over a 1280x720 bound decodes at half size, not at full size
		assertEquals(650, ImageIO.read(cached).getWidth());
		back();
		assertEquals(2, grid().getNumColumns());
	}

	@Test
	public void tabsRetrySetupUntilLoadedThenListByType() throws Exception {
		startMain();
		click(main, R.id.taudio);
		// nothing listed yet: the tab set the file manager up again and shows the storage
		assertTrue(main.findViewById(R.id.layout_directory).isSelected());
		File song = file("Music/a.mp3", 1), clip = file("Movies/v.mp4", 1), doc = file("Docs/d.txt", 1);
		file("Pics/i.jpg", 1);
		file("x.apk", 1);
		file("u.xyz", 1);
		click(main, R.id.tdiretory);
		click(main, R.id.taudio);
		assertEquals(Arrays.asList(song), shown());
		click(main, R.id.tvideo);
		assertEquals(Arrays.asList(clip), shown());
		click(main, R.id.tdocument);
		assertEquals(Arrays.asList(doc), shown());
		assertEquals(View.GONE, main.findViewById(R.id.layout_apk).getVisibility());
	}

	@Test
	public void imageOpensOnPhoneAndTv() throws Exception {
		connect(0);
		File p1 = file("Pics/p1.jpg", 10);
		file("Pics/p2.jpg", 10);
		startMain();
		tap(list(), p1.getParentFile());
		tap(list(), p1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageControl.class.getName(), intent.getComponent().getClassName());
		ImageControl control = Robolectric.buildActivity(ImageControl.class, intent).setup().get();
		seen("OpenImages 2 images, current 0, dir " + p1.getParent());
		click(control, R.id.next_image);
		seen("current 1");
	}

	@Test
	public void longPressCopiesToTvUntil100() throws Exception {
		File doc = file("Docs/report.txt", 300000);
		ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
		connect(app.getWebPort());
		startMain();
		tap(list(), doc.getParentFile());
		main.onItemLongClick(list(), null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(doc.getPath(), intent.getStringExtra("saveFile"));
		final CopyFileActivity copy = Robolectric.buildActivity(CopyFileActivity.class, intent).setup().get();
		waitFor(copy::isFinishing);
		seen("fetched 300000 bytes");
		web.destroy();
	}

	@Test
	public void mimeTypeByExtension() {
		assertEquals("audio/mpeg", MimeUtils.getMimeType("/a.b/Song.MP3"));
		assertEquals("application/octet-stream", MimeUtils.getMimeType("/a.mp3/noext"));
	}
}
