package com.renrovan.tubik.model;

/**
 * A stored favourite track, kept as one "artist;title;url" line (the url may be empty).
 */
public class FavoriteItem {
	private String artist;
	private String title;
	private String url;

	public FavoriteItem(String line) {
		String[] values = line.split(";", 3);
		artist = values[0];
		title = values.length > 1 ? values[1] : "";
		url = values.length > 2 && values[2].length() > 0 ? values[2] : null;
	}

	public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}

	public String getURL() {
		return url;
	}
}
