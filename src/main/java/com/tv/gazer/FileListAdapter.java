/*
 * Backs a file-browser list: setFiles copies a list of File objects into the adapter and refreshes
 * the view, and getView binds each row's name and icon. Rows reuse inflated views through a
 * FileViewHolder kept as the view's tag. Position 0 may be shown as a back entry. Directories get
 * the folder icon and dimmer text, image files get a thumbnail from the shared ThumbnailLoader,
 * and other files get an icon that getIconResource picks from MIME type and name ending.
 */
package com.tv.gazer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.FileManager;
import com.zalletia.escreen.util.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  /**
   * Owned by the adapter: setFiles replaces its contents, not the reference, so the list that
   * getFiles returned stays the one being shown.
   */
  private ArrayList<File> files = new ArrayList<File>();
  private Context context;
  private FileManager fileHelper;
  private ThumbnailLoader thumbnailLoader;

  public FileListAdapter(Context context) {
    this.context = context;
    inflater = LayoutInflater.from(context);

    this.fileHelper = FileManager.getInstance(context);
    thumbnailLoader = ThumbnailLoader.getInstance();
  }

  class FileViewHolder {
    TextView nameLabel;
    ImageView icon;
  }


  /**
   * Audio and video are tested first, by MIME type, and then the name's ending is tested
   * case-sensitively, so "a.PDF" gets the unknown icon; each pair such as .htm and .html shares
   * one icon.
   */
  private int getIconResource(String filePath) {
    int resourceId = R.drawable.unknownfile;
    if (MimeUtils.getMimeType(filePath).contains("audio")) {
      resourceId = R.drawable.button_play_normal;

    } else if (MimeUtils.getMimeType(filePath).contains("video")) {
      resourceId = R.drawable.video_x_generic_v;
    } else if (filePath.endsWith(".apk")) {
      resourceId = R.drawable.apk;
    } else if (filePath.endsWith(".c")) {
      resourceId = R.drawable.c;
    } else if (filePath.endsWith(".cpp")) {
      resourceId = R.drawable.cpp;
    } else if (filePath.endsWith(".cs")) {
      resourceId = R.drawable.cs;
    } else if (filePath.endsWith(".htm")||filePath.endsWith(".html")) {
      resourceId = R.drawable.html;
    } else if (filePath.endsWith(".txt")) {
      resourceId = R.drawable.txt;
    } else if (filePath.endsWith(".epub")) {
      resourceId = R.drawable.epub;
    } else if (filePath.endsWith(".pdf")) {
      resourceId = R.drawable.pdf;
    } else if (filePath.endsWith(".zip") || filePath.endsWith(".rar")) {
      resourceId = R.drawable.zip;
    } else if (filePath.endsWith(".doc") || filePath.endsWith(".docx")) {
      resourceId = R.drawable.doc;
    } else if (filePath.endsWith(".ppt") || filePath.endsWith(".pptx")) {
      resourceId = R.drawable.ppt;
    } else if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
      resourceId = R.drawable.xls;
    } else {
      resourceId = R.drawable.unknownfile;
    }

    return resourceId;
  }

  /**
   * Returns the live list, so changing it directly skips notifyDataSetChanged and the list view is
   * not told.
   */
  public ArrayList<File> getFiles() {
    return files;
  }

  /**
   * Copies the entries, so later changes to fileList do not reach the adapter.
   */
  public void setFiles(List<File> fileList) {
    this.files.clear();
    this.files.addAll(fileList);
    notifyDataSetChanged();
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
    // The position doubles as the id, so ids shift whenever setFiles changes the order.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    FileViewHolder holder = null;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.file_item, null);
      holder = new FileViewHolder();
      holder.nameLabel = (TextView) convertView.findViewById(R.id.name);
      holder.nameLabel.setTextColor(Color.parseColor("#B3FFFFFF"));
      holder.icon = (ImageView) convertView.findViewById(R.id.icon);
      convertView.setTag(holder);
    } else {
      holder = (FileViewHolder) convertView.getTag();
    }

    // A recycled row may still carry another row's state, such as the directory colour, so
    // visibility and text colour are reset on every bind; B3 is about 70% opaque white, against
    // 59, about 35%, for directories.
    holder.nameLabel.setVisibility(View.VISIBLE);
    holder.nameLabel.setTextColor(Color.parseColor("#B3FFFFFF"));
    File file = files.get(position);
    // Only an entry at position 0 whose name ends in ".#" becomes the back entry with the back
    // string and icon; the same name at any other position is shown as a plain file.
    if (position == 0 && file.getName().endsWith(".#")) {
      holder.nameLabel.setText(context.getResources().getString(R.string.back));
      holder.icon.setImageResource(R.drawable.icon_button_back_normal);
    } else {
      String fileName = file.getName();
      int resourceId = R.drawable.folder;
      if (file.isDirectory()) {
        holder.nameLabel.setTextColor(Color.parseColor("#59FFFFFF"));
      } else {
        resourceId = getIconResource(fileName);
      }

      holder.nameLabel.setText(fileName);

      // The image test comes after the icon choice, so an image file shows its thumbnail instead
      // of that icon.
      if (fileHelper.isImage(file)) {
        thumbnailLoader.loadThumbnail(holder.icon, Uri.parse(file.getAbsolutePath()));
      } else {
        holder.icon.setImageResource(resourceId);
      }
    }
    return convertView;
  }
}
