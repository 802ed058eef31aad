package com.renrovan.tubik.model;

import java.util.Date;

/**
 * One played track of the local play history.
 */
public class HistoryItem {
	public Date CreationDate;
	private String artist;
	private String name;
	private int duration;

	public HistoryItem() {
		CreationDate = new Date();
	}

	public HistoryItem(Date creationDate) {
		CreationDate = creationDate;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String value) {
		artist = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public void setDuration(int value) {
		duration = value;
	}

	/**
	 * Takes the play time as epoch milliseconds in text, for example "1428432229973".
	 */
	public void setDate(String millis) {
		CreationDate = new Date(Long.parseLong(millis.trim()));
	}
}
