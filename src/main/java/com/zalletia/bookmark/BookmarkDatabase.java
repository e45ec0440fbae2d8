package com.zalletia.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores bookmarks (title, url) in the tables of DbTables. A table name other than
 * BOOKMARK_TABLE (in any letter case) selects WEB_URL_TABLE.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {
	private static BookmarkDatabase instance;
	private final Context appContext;

	private BookmarkDatabase(Context context) {
		super(context, "bookmarks.db", null, 1);
		appContext = context;
	}

	/** One instance per application. */
	public static synchronized BookmarkDatabase getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			instance = new BookmarkDatabase(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DbTables.BOOKMARK_TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, url TEXT)");
		db.execSQL("CREATE TABLE " + DbTables.WEB_URL_TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String table(String name) {
		return DbTables.BOOKMARK_TABLE.equalsIgnoreCase(name) ? DbTables.BOOKMARK_TABLE : DbTables.WEB_URL_TABLE;
	}

	/** The table's entries in the order they were added. */
	public ArrayList<Bookmark> getBookmarks(String tableName) {
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Cursor cursor = getReadableDatabase().query(table(tableName), new String[] {"title", "url"},
				null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			bookmarks.add(new Bookmark(cursor.getString(0), cursor.getString(1)));
		}
		cursor.close();
		return bookmarks;
	}

	public void addBookmark(Bookmark bookmark, String tableName) {
		ContentValues values = new ContentValues();
		values.put("title", bookmark.getTitle());
		values.put("url", bookmark.getUrl());
		getWritableDatabase().insert(table(tableName), null, values);
	}

	public void deleteBookmark(String url, String tableName) {
		getWritableDatabase().delete(table(tableName), "url = ?", new String[] {url});
	}

	public boolean containsUrl(String url, String tableName) {
		Cursor cursor = getReadableDatabase().query(table(tableName), new String[] {"_id"}, "url = ?",
				new String[] {url}, null, null, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
}
