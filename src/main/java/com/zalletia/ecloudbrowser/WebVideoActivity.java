package com.zalletia.ecloudbrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.tv.gazer.R;

/**
 * The web-video home: three tab buttons over one container that shows the sites grid, the
 * bookmarks or the online lists.
 */
public class WebVideoActivity extends FragmentActivity {
	private final Fragment[] fragments = {new SiteChooserFragment(), new BookmarkFragment(),
			new OnlineVideoFragment()};
	/** The tab buttons, in the order of the fragments. */
	private static final int[] TABS = {R.id.tab_sites, R.id.tab_bookmarks, R.id.tab_online};
	private int current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_video);
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					show(tab);
				}
			});
		}
		show(0);
	}

	/** Shows the fragment of the given tab in the container. */
	private void show(int tab) {
		current = tab;
		getSupportFragmentManager().beginTransaction().replace(R.id.web_video_container, fragments[tab]).commit();
	}

	/** In the online lists, Back first returns from a category's items to the categories. */
	@Override
	public void onBackPressed() {
		if (current == 2 && !((OnlineVideoFragment) fragments[2]).handleBack()) {
			return;
		}
		super.onBackPressed();
	}
}
