/*
 * The state field records which level is showing: onItemClick moves from categories to items, and
 * handleBack restores the category list kept in items. A tapped item is sent to the remote
 * connection for playback unless the status is 0 or more and its URL was the last one sent; either
 * way the player then opens. Runs of status -6 readings end in the device search screen.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tv.gazer.ContextApp;
import com.tv.gazer.FindDeviceActivity;
import com.tv.gazer.R;
import com.tv.gazer.VideoPlayerActivity;
import com.zalletia.online.OnlineVideoLoader;
import com.zalletia.media.ItemListAdapter;
import com.zalletia.media.OnlineVideoItem;
import com.zalletia.media.RemoteConnection;

import java.util.ArrayList;

/**
 * Two-level list: categories first, then the items of the chosen category. Tapping an item plays
 * it over the remote connection and opens VideoPlayerActivity in its online mode.
 */
public class OnlineVideoFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private ListView listView;
	private ArrayList<OnlineVideoItem> items;

	/**
	 * Static, so one empty list is the starting data of every adapter until setItems supplies real
	 * rows.
	 */
	private static final ArrayList<OnlineVideoItem> initialItems = new ArrayList<OnlineVideoItem>();

	private OnlineVideoFragment.OnlineVideoAdapter adapter;

	private final static int STATE_CATEGORY = 1;
	private final static int STATE_ALBUM = 2;

	private String lastPlayedUrl;
	private int state = STATE_CATEGORY;
	private int errorCount = 0;
	private ContextApp app;

	private RemoteConnection connection;

	/**
	 * Reads the connection status and returns it unchanged. The post-increment compares the old
	 * count, so readings one to four only count up, and the fifth consecutive -6 opens the device
	 * search screen and finishes the activity.
	 */
	private int handleConnectionError() {
		int res = connection.getStatus();
		if (res == -6) {
			if (errorCount++ > 3) {
				Intent intent = new Intent(getActivity(),
						FindDeviceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Toast.makeText(getActivity(), R.string.disconnect_server,
						Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		} else {
			errorCount = 0;
		}
		return res;
	}

	/**
	 * Returns true and changes nothing when the category level is already showing; from the item
	 * level it restores the kept categories, switches state and returns false.
	 */
	public boolean handleBack() {
		if (state != STATE_ALBUM)
			return true;
		adapter.setItems(items);
		listView.setAdapter(adapter);
		state = STATE_CATEGORY;
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_online,
				container, false);

		listView = (ListView) rootView.findViewById(R.id.list);

		listView.setOnItemClickListener(this);
		adapter = new OnlineVideoAdapter(getActivity());

		// items lives as long as this instance, so a recreated view reuses the loaded categories
		// instead of loading them again; the view always starts at the category level.
		if (items == null) {
			items = OnlineVideoLoader
					.loadCategories(getActivity());
		}
		state = STATE_CATEGORY;
		adapter.setItems(items);
		listView.setAdapter(adapter);

		app = (ContextApp) getActivity().getApplication();
		connection = new RemoteConnection(app);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final OnlineVideoItem item = adapter.getItem(position);
		switch (state) {
		case STATE_CATEGORY:
			state = STATE_ALBUM;
			if (item.category != null) {
				// Item rows replace the categories only inside the adapter; items still holds the
				// categories for handleBack.
				adapter.setItems(OnlineVideoLoader.loadItems(
						getActivity(), item.category));
				listView.setAdapter(adapter);
			}
			break;
		case STATE_ALBUM: {
			app.prepare();

			if (item.url == null)
				return;

			// handleConnectionError runs on every tap because it is the left operand, so the error
			// count updates even for a repeated URL.
			if (handleConnectionError() >= 0
					&& item.url.equals(lastPlayedUrl)) {
				// connected and already playing this url
			} else {
				try {
					int result = connection.play(
							item.url, "radio/*", item.title);
					// -6 or an exception aborts. Any other result opens the player.
					if (-6 == result)
						return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("needFinishPlay", false);
			intent.putExtra("online_video", true);
			intent.putExtra("Title", item.title);
			// Recorded only once the player is about to open, so an aborted play keeps the
			// previous URL.
			lastPlayedUrl = item.url;
			startActivityForResult(intent, 20);
			break;
		}
		}
	}

	private class OnlineVideoAdapter extends
			ItemListAdapter<OnlineVideoItem> {
		public OnlineVideoAdapter(Context context) {
			super(context, initialItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OnlineVideoItem item = getItem(position);

			if (convertView == null) {
				convertView = OnlineVideoFragment.this.getActivity().getLayoutInflater().inflate(
						R.layout.fragment_online_item, null);
			}

			final ImageView thumbnailView = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			// A thumbnail of 0 or less means none, and the image is cleared so a recycled row does
			// not keep the previous icon.
			if (item.thumbnail > 0) {
				thumbnailView.setImageResource(item.thumbnail);
			} else {
				thumbnailView.setImageDrawable(null);
			}

			final TextView titleView = (TextView) convertView
					.findViewById(R.id.title);
			titleView.setText(item.title);
			return convertView;
		}
	}
}
