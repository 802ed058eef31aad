/*
 * Describes a radio station (name, stream URL, image link, bitrate and country) plus live data for
 * the station on air: whether it plays, and the artist, title and artist image read from its
 * stream. Setters store values as given, except that the artist and title setters turn null into
 * an empty string.
 */
package com.renrovan.tubik.model;

/**
 * An internet radio station, and for the station that is on, its play state and the artist and
 * title that the stream reports now.
 */
public class RadioInfo {
	private String id;
	private String name = "";
	private String stationUrl = "";
	private String imageLink;
	private int speed = -1;
	private CountryItem country;
	/**
	 * Volatile because RadioService's stream-reader thread writes artist, title and image while
	 * other threads read them.
	 */
	private volatile boolean isPlaying;
	private volatile String artist = "";
	private volatile String title = "";
	private volatile String artistImage;

	public void setId(String value) {
		id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getStationUrl() {
		return stationUrl;
	}

	public void setStationUrl(String value) {
		stationUrl = value;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String value) {
		imageLink = value;
	}

	/**
	 * Bitrate in Kb/s, or -1 when unknown.
	 */
	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int value) {
		speed = value;
	}

	public CountryItem getCountry() {
		return country;
	}

	public void setCountry(CountryItem value) {
		country = value;
	}

	public boolean getIsPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean value) {
		isPlaying = value;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String value) {
		// Since both fields start as "" and their setters map null to "", getArtist and getTitle
		// never return null.
		artist = value == null ? "" : value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value == null ? "" : value;
	}

	public String getArtistImage() {
		return artistImage;
	}

	public void setArtistImage(String value) {
		artistImage = value;
	}
}
