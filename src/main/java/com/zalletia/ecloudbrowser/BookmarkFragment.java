/*
 * Shows the saved bookmarks of the bookmark table in a list and opens the browser activity on the
 * tapped URL. The list is read from the database into the bookmarks field in onCreateView, and
 * read again in onResume and after a context-menu delete. The inner adapter reads that field
 * directly, so replacing it and then calling notifyDataSetChanged is how each reload reaches the
 * screen. List positions index straight into that field for clicks, deletes and row binding.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.bookmark.Bookmark;
import com.zalletia.bookmark.BookmarkDatabase;
import com.zalletia.bookmark.DbTables;
import com.tv.gazer.R;

import java.util.ArrayList;

public class BookmarkFragment extends Fragment {

	private ListView bookmarkList;
	/**
	 * Replaced, not edited in place, on every reload; the adapter and both listeners always read
	 * whichever list is current.
	 */
	private ArrayList<Bookmark> bookmarks;
	private BookmarkDatabase database;
	private BookmarkAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_online,
				container, false);

		bookmarkList = (ListView) rootView.findViewById(R.id.list);
        database = BookmarkDatabase.getInstance(getActivity());
        bookmarks = database.getBookmarks(DbTables.BOOKMARK_TABLE);
		adapter = new BookmarkAdapter(getActivity());
		bookmarkList.setAdapter(adapter);
		bookmarkList
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(final ContextMenu menu,
							final View v, final ContextMenu.ContextMenuInfo menuInfo) {
						menu.setHeaderTitle(BookmarkFragment.this.getString(R.string.tips));
						// This is the only entry, with id 0. onContextItemSelected does not check the item id.
						menu.add(0, 0, 0,
								BookmarkFragment.this.getString(R.string.delete));
					}

				});
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes bookmarks directly because the adapter shows rows in
				// list order; the extras carry a DEVID of 0 and that row's URL.
				Intent intent = new Intent(getActivity(),
						EcloudBrowserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("DEVID", 0);
				intent.putExtra("URL", bookmarks.get(position).getUrl());
				startActivity(intent);
			}
		});
		return rootView;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Deletes by the URL of the long-pressed row, then reloads the whole list so positions
		// match the database again before the redraw.
		database.deleteBookmark(bookmarks.get(menuInfo.position).getUrl(), DbTables.BOOKMARK_TABLE);

		bookmarks = database.getBookmarks(DbTables.BOOKMARK_TABLE);
		adapter.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on each resume, so bookmarks saved by the add dialog, whose default table is the
		// bookmark table, appear when this fragment returns.
		bookmarks = database.getBookmarks(DbTables.BOOKMARK_TABLE);
		adapter.notifyDataSetChanged();
	}

	public class BookmarkAdapter extends BaseAdapter {
		private Context context;

		public BookmarkAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The row count follows the current bookmarks field; getItem returns null, so rows are
			// reached by position instead.
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows carry their holder as the view tag, so findViewById runs only when a
			// row is first inflated.
			BookmarkViewHolder holder;
			if (convertView == null) {
				holder = new BookmarkViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.bookmark_item, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.webTitle);
				holder.urlView = (TextView) convertView
						.findViewById(R.id.weburl);
				convertView.setTag(holder);
			} else {
				holder = (BookmarkViewHolder) convertView.getTag();
			}
			holder.titleView.setText(bookmarks.get(position).getTitle());
			holder.urlView.setText(bookmarks.get(position).getUrl());
			return convertView;
		}

		class BookmarkViewHolder {
			TextView urlView;
			TextView titleView;
		}
	}
}
