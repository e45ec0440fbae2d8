package com.zalletia.online;

import android.content.Context;
import android.util.Log;

import com.zalletia.media.OnlineVideoItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Reads the online lists from the bundled asset online_videos.json:
 * {"categories": [{"name": ..., "items": [{"title": ..., "url": ...}, ...]}, ...]}.
 */
public class OnlineVideoLoader {

	/** One item per category, with category and title set to its name. */
	public static ArrayList<OnlineVideoItem> loadCategories(Context context) {
		ArrayList<OnlineVideoItem> list = new ArrayList<OnlineVideoItem>();
		JSONArray categories = read(context);
		for (int i = 0; i < categories.length(); i++) {
			OnlineVideoItem item = new OnlineVideoItem();
			item.category = categories.optJSONObject(i).optString("name");
			item.title = item.category;
			list.add(item);
		}
		return list;
	}

	/** The videos of the named category; empty when there is no such category. */
	public static ArrayList<OnlineVideoItem> loadItems(Context context, String category) {
		ArrayList<OnlineVideoItem> list = new ArrayList<OnlineVideoItem>();
		JSONArray categories = read(context);
		for (int i = 0; i < categories.length(); i++) {
			JSONObject categoryObject = categories.optJSONObject(i);
			if (!category.equals(categoryObject.optString("name"))) {
				continue;
			}
			JSONArray items = categoryObject.optJSONArray("items");
			for (int j = 0; items != null && j < items.length(); j++) {
				OnlineVideoItem item = new OnlineVideoItem();
				item.title = items.optJSONObject(j).optString("title");
				item.url = items.optJSONObject(j).optString("url");
				list.add(item);
			}
		}
		return list;
	}

	private static JSONArray read(Context context) {
		try {
			InputStream in = context.getAssets().open("online_videos.json");
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return new JSONObject(text).getJSONArray("categories");
		} catch (Exception e) {
			Log.e("OnlineVideoLoader", "online_videos.json: " + e.getMessage());
			return new JSONArray();
		}
	}
}
