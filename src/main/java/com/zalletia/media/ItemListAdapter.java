package com.zalletia.media;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/** A list adapter over a replaceable list of items; subclasses draw the rows. */
public abstract class ItemListAdapter<T> extends BaseAdapter {
	protected final Context context;
	private ArrayList<T> items;

	public ItemListAdapter(Context context, ArrayList<T> items) {
		this.context = context;
		this.items = items;
	}

	/** Shows the given items instead of the current ones. */
	public void setItems(ArrayList<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
