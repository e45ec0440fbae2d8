package com.tv.gazer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.ThumbnailLoader;

import java.io.File;

/**
 * The image grid: FileListAdapter's list, shown as a folder cell (icon and name) or an image's
 * thumbnail.
 */
public class FileGridAdapter extends FileListAdapter {
	private final LayoutInflater inflater;

	public FileGridAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		File file = getFiles().get(position);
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
