package com.zalletia.bookmark;

/** The two tables of BookmarkDatabase: browser bookmarks and the user's sites. */
public class DbTables {
	public static final String BOOKMARK_TABLE = "bookmark";
	public static final String WEB_URL_TABLE = "weburl";
}
