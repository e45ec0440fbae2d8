package com.zalletia.media;

/**
 * One row of the online lists: a category (category set, url null) or a video of one (url set).
 * thumbnail is a drawable resource, 0 for none.
 */
public class OnlineVideoItem {
	public String category;
	public String url;
	public String title;
	public int thumbnail;
}
