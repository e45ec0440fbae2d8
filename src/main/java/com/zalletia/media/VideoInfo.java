package com.zalletia.media;

/** A video site: its name, start URL and icon resource. */
public class VideoInfo {
	private int id;
	private String name;
	private String url;
	private int icon;

	public VideoInfo() {
	}

	public VideoInfo(String name, String url, int icon) {
		this.name = name;
		this.url = url;
		this.icon = icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
