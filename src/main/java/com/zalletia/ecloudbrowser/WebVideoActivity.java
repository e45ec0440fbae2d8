package com.zalletia.ecloudbrowser;

import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tv.gazer.R;

/**
 * The web-video home: three tab buttons over one container that shows the sites grid, the
 * bookmarks or the online lists.
 */
public class WebVideoActivity extends FragmentActivity {
	private final h[] fragments = {new SiteChooserFragment(), new BookmarkFragment(),
			new OnlineVideoFragment()};
	private int containerId;
	private int current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout tabs = new LinearLayout(this);
		for (int i = 0; i < fragments.length; i++) {
			final int tab = i;
			Button button = new Button(this);
			button.setText(getResources().getStringArray(R.array.web_video_tabs)[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					show(tab);
				}
			});
			tabs.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		FrameLayout container = new FrameLayout(this);
		containerId = ViewCompat.generateViewId();
		container.setId(containerId);
		root.addView(tabs);
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		show(0);
	}

	/** Shows the fragment of the given tab in the container. */
	private void show(int tab) {
		current = tab;
		getSupportFragmentManager().beginTransaction().replace(containerId, fragments[tab]).commit();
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
