/*
 * Builds a grid of video sites: default entries from online_video.xml, then the user's saved web
 * URLs, then a trailing add tile. onCreateView fills the name-to-icon table, wires the grid and
 * calls loadSites, which sets defaultSites and attaches the adapter. onResume then calls
 * refreshSites, which rebuilds allSites as defaults followed by bookmarks. A long press on a tile
 * enters edit mode and shows delete buttons on user entries only; a tap on a tile or on empty grid
 * space leaves it, and a tap outside edit mode opens the browser activity on the tile's URL.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.bookmark.Bookmark;
import com.zalletia.bookmark.BookmarkDatabase;
import com.zalletia.bookmark.DbTables;
import com.zalletia.media.VideoInfo;
import com.zalletia.escreen.util.AppLog;
import com.tv.gazer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SiteChooserFragment extends Fragment {

	private View rootView;
	private Button leftButton = null;
	private Button rightButton = null;
	/**
	 * Name-to-icon table used by loadSites, so onCreateView fills it before calling loadSites.
	 */
	private List<SiteInfo> siteInfos = new ArrayList<SiteInfo>();
	private extendGridview gridView = null;
	private SiteGridAdapter gridAdapter;
	/**
	 * True while delete buttons may show; each change is followed by notifyDataSetChanged so every
	 * visible tile redraws.
	 */
	private boolean editMode;
	/**
	 * Entries parsed from the XML file, or only YouTube outside Chinese locales; always the front
	 * part of allSites.
	 */
	private List<VideoInfo> defaultSites = new ArrayList<VideoInfo>();
	/**
	 * Entries from the web URL table; they follow defaultSites in allSites, which is what marks
	 * them deletable.
	 */
	private List<VideoInfo> userBookmarks = new ArrayList<VideoInfo>();
	private List<VideoInfo> allSites = new ArrayList<VideoInfo>();
	private String currentUrl = null;

    /**
     * The adapter is created with the fragment, so it is ready when loadSites attaches it and
     * refreshSites notifies it.
     */
    public SiteChooserFragment() {
        this.gridAdapter = new SiteGridAdapter();
    }

    /**
     * Compares only the language code of the current configuration locale, so any Chinese region,
     * such as zh_CN or zh_TW, counts.
     */
    private boolean isChineseLocale() {
        String language = getResources().getConfiguration().locale.getLanguage();
        if(language.endsWith("zh"))
            return true;
        return false;
    }

    public void loadSites() {
        VideoXmlParser parser = new VideoXmlParser();
        ArrayList<VideoInfo> videoInfoArrayList;
        InputStream inputStream = null;
        try {
            // A copy in the app's files directory takes precedence over the bundled asset of the
            // same name; both are parsed the same way.
            File file = new File(getActivity().getFilesDir(), "online_video.xml");
            if (file.exists()) {
                AppLog.log("if xml path is "+ file.getAbsolutePath());
                inputStream = new FileInputStream(file);
                videoInfoArrayList = parser.parse(inputStream);
            } else {
                AppLog.log("else xml path is "+ file.getAbsolutePath());
                inputStream = getResources().getAssets().open("online_video.xml");
                videoInfoArrayList = parser.parse(inputStream);
            }
            if (videoInfoArrayList != null) {
                // Names are compared ignoring case against the localized names in siteInfos; when
                // several entries match, the last match sets the icon.
                for (VideoInfo vi: videoInfoArrayList) {
                    for (SiteInfo si: siteInfos) {
                        if (vi.getName().equalsIgnoreCase(si.name)) {
                            vi.setIcon(si.iconRes);
                        }
                    }
                }
            }

            defaultSites.clear();

            // Chinese locales use every parsed entry; other locales get a single YouTube entry
            // instead, so the icon matching above only affects Chinese locales.
            if (isChineseLocale())
                defaultSites.addAll(videoInfoArrayList);
            else {
                String youtube = getString(R.string.text_youtube);
                defaultSites.add(new VideoInfo(youtube, "http://www.youtube.com", R.drawable.youtube));
            }

            gridView.setAdapter(gridAdapter);
            AppLog.log("init data");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whichever branch opened it, and an error while closing is
            // ignored.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * user bookmarks db, have changed
     * so use this function refresh data to grid view
     */
    public void refreshSites() {
        // Both lists are rebuilt from scratch, so repeated calls never duplicate entries;
        // defaultSites is reused as loadSites left it.
        allSites.clear();
        userBookmarks.clear();
        List<Bookmark> bookmarks = BookmarkDatabase.getInstance(getActivity()).getBookmarks(DbTables.WEB_URL_TABLE);
        for (Bookmark bk : bookmarks) {
            userBookmarks.add(new VideoInfo(bk.getTitle(), bk.getUrl(), R.drawable.webvideo_default));
        }
        allSites.addAll(defaultSites);
        // Defaults go first, so getView can treat every position at or above defaultSites.size()
        // as a user entry.
        allSites.addAll(userBookmarks);
        gridAdapter.notifyDataSetChanged();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.choose, container, false);
		Resources resources = getResources();
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_iqiyi), "http://www.iqiyi.com", R.drawable.qiyi));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_youku), "http://www.youku.com", R.drawable.youku));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_tudou), "http://www.tudou.com", R.drawable.tudou));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_fengxing), "http://www.funshion.com", R.drawable.fengxing));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_pptv), "http://v.pptv.com", R.drawable.pptv));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_tencent), "http://v.qq.com", R.drawable.tengxun));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_sohu), "http://tv.sohu.com", R.drawable.sohu));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_baidu), "http://video.baidu.com", R.drawable.baidu));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_sina), "http://video.sina.com.cn", R.drawable.sina));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_m1905), "http://www.m1905.com", R.drawable.dianyingwang));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_56), "http://www.56.com", R.drawable.v56));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_letv), "http://www.letv.com", R.drawable.leshi));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_kumi), "http://ipad.kumi.cn", R.drawable.kumi));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_bilibili), "http://bilibili.smgbb.cn", R.drawable.bilibili));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_yinyuetai), "http://www.yinyuetai.com", R.drawable.yinyuetai));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_ifeng), "http://v.ifeng.com", R.drawable.ifeng));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_ku6), "http://www.ku6.com", R.drawable.ku6));

		siteInfos.add(new SiteInfo(resources.getString(R.string.text_163), "http://open.163.com", R.drawable.open163));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_soku), "http://www.soku.com/channel/index______1.html", R.drawable.soku));
		siteInfos.add(new SiteInfo(resources.getString(R.string.text_youtube), "http://www.youtube.com", R.drawable.youtube));
        // setupGrid must run before loadSites, because loadSites attaches the adapter to gridView.
        setupGrid();
        loadSites();

		return rootView;
	}


	/**
	 * Pairs a localized site name with its icon resource and address, for the name-to-icon lookup
	 * in loadSites.
	 */
	class SiteInfo {
		int iconRes;
		String name;
		String url;
		public SiteInfo(String name, String url, int iconRes) {
			this.iconRes = iconRes;
			this.name = name;
			this.url = url;
		}
	}

	public class SiteGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One more than the entries, for the add tile at the last position. Example: 3
			// defaults and 2 bookmarks give 6 tiles, with positions 3 and 4 deletable in edit mode
			// and position 5 the add tile.
			return allSites.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the add tile position, which the tile click checks for.
			if(position<allSites.size()){
				return allSites.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class SiteViewHolder{
			ImageView icon;
			TextView titleView;
			ImageButton deleteButton;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
            SiteViewHolder holder;
            if (convertView == null) { // if it's not recycled, initialize some attributes
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	convertView = inflater.inflate(R.layout.flyplay_gridview, null);
                holder = new SiteViewHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.webs_gridview_item_image);
                holder.titleView = (TextView) convertView.findViewById(R.id.webs_gridview_item_text);
                holder.deleteButton = (ImageButton)convertView.findViewById(R.id.delete);
            } else {
            	holder = (SiteViewHolder)convertView.getTag();
            }

			// Add tile. It opens the dialog on WEB_URL_TABLE, and onResume refreshes the grid so the
			// new entry appears.
			if(position == allSites.size()){ //the last one to set addImage
				// The add tile hides the delete button and clears the text, so a recycled view
				// does not show an earlier site's.
				holder.icon.setImageResource(R.drawable.addpic);
				holder.deleteButton.setVisibility(View.GONE);
				holder.titleView.setText("");
				holder.icon.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						Intent intent = new Intent(getActivity(), addBookMarkDialog.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("table_name", DbTables.WEB_URL_TABLE);
						startActivity(intent);
					}
                });
            }
			else {
				final VideoInfo item = allSites.get(position);
				holder.icon.setImageResource(item.getIcon());
                holder.titleView.setText(item.getName());

				if (editMode) {
                    // Only user entries get a delete button; defaults, at positions below
                    // defaultSites.size(), never do.
                    if (position >= defaultSites.size()) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
				} else {
					holder.deleteButton.setVisibility(View.GONE);
				}

				// The tag carries the current item, so the delete listener reads the tile's
				// present entry even after the view is recycled for another position.
				holder.deleteButton.setTag(item);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VideoInfo videoInfo = (VideoInfo)v.getTag();
						// Deletes by URL from the web URL table, then refreshSites rebuilds both
						// lists and redraws; edit mode stays on.
						BookmarkDatabase.getInstance(getActivity()).deleteBookmark(videoInfo.getUrl(), DbTables.WEB_URL_TABLE);
						refreshSites();
					}
				});

				holder.icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In edit mode a tap only leaves edit mode and opens nothing.
						if(editMode){
                            editMode = false;
							gridAdapter.notifyDataSetChanged();
						}
						else {
							// Looks the entry up through the grid's adapter at the captured
							// position; a null entry opens nothing.
							VideoInfo vi = (VideoInfo) gridView.getAdapter().getItem(position);
							if (vi != null) {
								Intent intent = new Intent(getActivity(), EcloudBrowserActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("URL", vi.getUrl());
								startActivity(intent);
							}
						}
					}
				});

				holder.icon.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						AppLog.log("the grid view is long click");
						if(!editMode){
                            editMode = true;
							gridAdapter.notifyDataSetChanged();
						}
						// Returning true consumes the long press, so the same press does not also
						// fire the click listener.
						return true;
					}
				});
			}
			
			return convertView;
		}
	}
	public void setupGrid(){
		gridView = (extendGridview) rootView.findViewById(R.id.sites_gridview);

        // A touch that lifts over empty grid space leaves edit mode; returning true reports the
        // touch as handled.
        gridView.setOnTouchBlankPositionListener(new extendGridview.OnBlankTouchListener() {
			@Override
			public boolean onBlankTouch() {
				AppLog.log("this is blank positon");
                if(editMode){
                    editMode = false;
					gridAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
	}

   @Override
	public void onResume() {
		super.onResume();
        // Refreshes on every resume, so entries added through the dialog appear.
        refreshSites();
	}
}
