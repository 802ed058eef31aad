package com.renrovan.tubik.model;

import android.content.Intent;

/**
 * What the home widget shows, read from the intent that MusicService builds for it. The status is
 * one of MusicService's STATUS_* values.
 */
public class WidgetData {
	private final int status;
	private final String name;
	private final String artist;
	private final String uri;

	public WidgetData(Intent intent) {
		status = intent.getIntExtra("status", -1);
		name = intent.getStringExtra("track_name");
		artist = intent.getStringExtra("track_artist");
		uri = intent.getStringExtra("track_uri");
	}

	public int getStatus() {
		return status;
	}

	public boolean isTitleExists() {
		return name != null && name.length() > 0;
	}

	/**
	 * "artist - name", or the name alone when the artist is unknown.
	 */
	public String getTitle() {
		return artist == null || artist.length() == 0 ? name : artist + " - " + name;
	}

	public String getURI() {
		return uri;
	}
}
