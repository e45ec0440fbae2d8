package com.zalletia.ecloudbrowser;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tv.gazer.FindDeviceActivity;
import com.tv.gazer.R;
import com.tv.gazer.TvFixture;
import com.tv.gazer.VideoPlayerActivity;
import com.zalletia.bookmark.BookmarkDatabase;
import com.zalletia.bookmark.DbTables;
import com.zalletia.media.OnlineVideoItem;
import com.zalletia.media.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebVideoTest extends TvFixture {

	static WebVideoActivity home(int tabId) {
		WebVideoActivity home = Robolectric.buildActivity(WebVideoActivity.class).setup().get();
		home.findViewById(tabId).performClick();
		shadowOf(getMainLooper()).idle();
		return home;
	}

	/** Opens the dialog of the intent, types title and address and presses OK. */
	static addBookMarkDialog add(Intent intent, String title, String url) {
		addBookMarkDialog dialog = Robolectric.buildActivity(addBookMarkDialog.class, intent).setup().get();
		((EditText) dialog.findViewById(R.id.title)).setText(title);
		((EditText) dialog.findViewById(R.id.address)).setText(url);
		dialog.findViewById(R.id.OK).performClick();
		return dialog;
	}

	static View tile(ListAdapter sites, int position, int id) {
		return sites.getView(position, null, null).findViewById(id);
	}

	@Test
	public void sitesGridAddsEditsAndDeletesUserSites() {
		ActivityController<WebVideoActivity> controller = Robolectric.buildActivity(WebVideoActivity.class).setup();
		WebVideoActivity home = controller.get();
		ListAdapter sites = ((extendGridview) home.findViewById(R.id.sites_gridview)).getAdapter();
		assertEquals(2, sites.getCount());
		tile(sites, 1, R.id.webs_gridview_item_image).performClick();
		Intent addIntent = shadowOf(home).getNextStartedActivity();
		assertFalse(add(addIntent, "", "http://example.org/").isFinishing());
		assertTrue(add(addIntent, "Example", "http://example.org/").isFinishing());
		assertTrue(add(addIntent, "Again", "http://example.org/").isFinishing());
		controller.pause().resume();

		assertEquals(3, sites.getCount());
		assertEquals("Example", ((VideoInfo) sites.getItem(1)).getName());
		tile(sites, 0, R.id.webs_gridview_item_image).performLongClick();
		assertEquals(View.GONE, tile(sites, 0, R.id.delete).getVisibility());
		View delete = tile(sites, 1, R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(2, sites.getCount());
	}

	@Test
	public void browserBookmarkListsOpensAndDeletes() {
		Activity browser = Robolectric.buildActivity(EcloudBrowserActivity.class,
				new Intent().putExtra("URL", "http://example.org/page")).setup().get();
		browser.findViewById(R.id.add_bookmark).performClick();
		Intent addIntent = shadowOf(browser).getNextStartedActivity();
		assertEquals("http://example.org/page", addIntent.getStringExtra("weburl"));
		add(addIntent, "Page", "http://example.org/page");

		WebVideoActivity home = home(R.id.tab_bookmarks);
		ListView list = (ListView) home.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Page", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.webTitle)).getText());
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(EcloudBrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://example.org/page", open.getStringExtra("URL"));

		home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(0, list.getAdapter().getCount());
	}

	/** An online item plays in the video player's online mode, which closes when the stream ends. */
	@Test
	public void onlineCategoryListsItemsAndPlaysOnTv() throws Exception {
		connect(0);
		WebVideoActivity home = home(R.id.tab_online);
		ListView list = (ListView) home.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		assertEquals("Big Buck Bunny", ((OnlineVideoItem) list.getAdapter().getItem(0)).title);
		home.onBackPressed();
		assertEquals("Animation", ((OnlineVideoItem) list.getAdapter().getItem(0)).title);
		assertFalse(home.isFinishing());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		seen("Openfile https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4");
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		assertEquals("Big Buck Bunny", ((TextView) video.findViewById(R.id.videotitle)).getText().toString());
		click(video, R.id.ibutn_pause);
		seen("MediaControl pause");
		click(video, R.id.ibutn_volup);
		seen("KEYEVENT 24");
		SeekBar bar = (SeekBar) video.findViewById(R.id.sb_duration);
		waitFor(() -> bar.getMax() >= 60000);
		bar.setProgress(bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		seen("MediaControl seekTo " + bar.getMax());
		waitFor(video::isFinishing);
	}

	@Test
	public void fifthConnectionErrorInARowOpensFinder() {
		WebVideoActivity home = home(R.id.tab_online);
		ListView list = (ListView) home.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		for (int i = 0; i < 4; i++) {
			list.performItemClick(null, 0, 0);
		}
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());
		list.performItemClick(null, 0, 0);
		assertEquals(FindDeviceActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void parserKeepsEntryWithMissingChild() throws Exception {
		String xml = "<videoinfos><videoinfo id=\"1\"><name>A</name></videoinfo>"
				+ "<videoinfo id=\"2\"><name>B</name><weburl>http://b.example</weburl></videoinfo></videoinfos>";
		ArrayList<VideoInfo> list = new VideoXmlParser().parse(new ByteArrayInputStream(xml.getBytes()));
		assertEquals(2, list.size());
		assertEquals("A", list.get(0).getName());
		assertNull(list.get(0).getUrl());
		assertEquals("http://b.example", list.get(1).getUrl());
	}

	/** The table the extra names, or without one the bookmark table. */
	@Test
	public void dialogTableFollowsTableName() {
		addBookMarkDialog dialog = add(new Intent().putExtra("table_name", "BOOKMARK"), "Mark", "http://m.example");
		assertEquals(dialog.getString(R.string.add_bookmark),
				((TextView) dialog.findViewById(R.id.fake_title)).getText().toString());
		dialog = add(new Intent().putExtra("table_name", DbTables.WEB_URL_TABLE), "Site", "http://s.example");
		assertEquals(dialog.getString(R.string.add_web_url),
				((TextView) dialog.findViewById(R.id.fake_title)).getText().toString());
		dialog = add(new Intent(), "Plain", "http://p.example");
		assertEquals(dialog.getString(R.string.add_bookmark),
				((TextView) dialog.findViewById(R.id.fake_title)).getText().toString());
		BookmarkDatabase db = BookmarkDatabase.getInstance(dialog);
		assertTrue(db.containsUrl("http://m.example", DbTables.BOOKMARK_TABLE));
		assertTrue(db.containsUrl("http://s.example", DbTables.WEB_URL_TABLE));
		assertFalse(db.containsUrl("http://s.example", DbTables.BOOKMARK_TABLE));
		assertTrue(db.containsUrl("http://p.example", DbTables.BOOKMARK_TABLE));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsTheXmlSites() throws Exception {
		WebVideoActivity home = Robolectric.buildActivity(WebVideoActivity.class).setup().get();
		ListAdapter sites = ((extendGridview) home.findViewById(R.id.sites_gridview)).getAdapter();
		int builtIn = new VideoXmlParser().parse(home.getAssets().open("online_video.xml")).size();
		assertEquals(builtIn + 1, sites.getCount());
		assertEquals("iQIYI", ((VideoInfo) sites.getItem(0)).getName());
	}
}
