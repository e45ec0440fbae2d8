package com.tv.gazer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The image grid: a folder cell (icon and name) or an image's thumbnail.
 */
public class FileGridAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<File> files = new ArrayList<File>();

	public FileGridAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setFiles(List<File> fileList) {
		files.clear();
		files.addAll(fileList);
		notifyDataSetChanged();
	}

	public ArrayList<File> getFiles() {
		return files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		File file = files.get(position);
		if (file.isDirectory()) {
			icon.setTag(null);
			icon.setImageResource(R.drawable.folder);
			name.setText(file.getName());
			name.setVisibility(View.VISIBLE);
		} else {
			ThumbnailLoader.getInstance().loadThumbnail(icon, Uri.parse(file.getAbsolutePath()));
			name.setVisibility(View.GONE);
		}
		return convertView;
	}
}
