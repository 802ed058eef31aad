/*
 * Models a track for display and playback, built from a last.fm library track, a name/artist pair,
 * a favorite item, or a JSON object from the last.fm web API. The JSON constructor picks which
 * extra fields to read by matching the request URL template the object was fetched with. Download
 * URL, bitrate, size, lyrics id and an arbitrary original object are attached later through
 * setters.
 */
package com.renrovan.tubik.model;

import com.renrovan.tubik.tools.Logger;

import de.umass.lastfm.ImageSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for a Last.fm track.
 */
public class Track {
	
	private de.umass.lastfm.Track mLastFMTrack;
	private String name;
	private String artist;
	private int duration;
	private int listeners;
	private int lyricsId;
	private Date playedWhen;
	private String URL;
	private boolean favorite;
	private String bitrate;
	private String size;
	private String imageSmall;
	private String imageMedium;
	private String imageLarge;
	private String imageExtra;
	private Object original;
	
	/**
	 * Keeps the library object so getImageURL can delegate to it; the other constructors leave it
	 * null.
	 */
	public Track(de.umass.lastfm.Track track) {
		mLastFMTrack = track;
		name = track.getName();
		artist = track.getArtist();
		duration = track.getDuration();
		listeners = track.getListeners();
		playedWhen = track.getPlayedWhen();
	}
	
	
	
	public Track(String name, String artist) {
		this.name = name;
		this.artist = artist;
	}

	public Track(FavoriteItem item) {
		this.name = item.getTitle();
		this.artist = item.getArtist();
		this.URL = item.getURL();
	}
	
	/**
	 * request must equal one of the two exact URL template strings below for images or the loved
	 * flag to be read; any other value fills only name, artist and date, and a null value fails in
	 * the switch.
	 */
	public Track(String request, JSONObject json) {
		try {
			if(json.has("name")) {
				this.name = json.getString("name");
			}
			if(json.has("artist")) {
				this.artist = json.getJSONObject("artist").getString("name");
			}
			if(json.has("date")) {
				// uts is in seconds despite the variable name, hence the multiplication; e.g. uts
				// 1,500,000,000 becomes 1,500,000,000,000 ms.
				long millis = json.getJSONObject("date").getLong("uts");
				playedWhen = new Date((millis * 1000));
			}
			
			switch (request) {
				case "http://ws.audioscrobbler.com/2.0/?method=user.getrecenttracks&user=%s&extended=%d&limit=%d&page=%d&&api_key=YOUR_LASTFM_API_KEY&format=json":
					if(json.has("artist")) {
						JSONObject object = json.getJSONObject("artist");
						
						if (object.has("image")) {
							// Expects at least four image entries in small, medium, large, extra
							// order, as in the loved-tracks branch; a shorter array throws
							// JSONException, caught below, leaving the remaining image fields null
							// and skipping the loved check.
							JSONArray images = object.getJSONArray("image");
							imageSmall = images.getJSONObject(0).getString("#text");
							imageMedium = images.getJSONObject(1).getString("#text");
							imageLarge = images.getJSONObject(2).getString("#text");
							imageExtra = images.getJSONObject(3).getString("#text");
						}
					}
					
					// check on loved
					if (json.has("loved")) {
						// Any value other than the string 0 counts as loved.
						favorite = json.getString("loved").compareTo("0") != 0;
					}
					break;
				case "http://ws.audioscrobbler.com/2.0/?method=user.getlovedtracks&user=%s&limit=%d&page=%d&api_key=YOUR_LASTFM_API_KEY&format=json":
					if (json.has("image")) {
						JSONArray images = json.getJSONArray("image");
						imageSmall = images.getJSONObject(0).getString("#text");
						imageMedium = images.getJSONObject(1).getString("#text");
						imageLarge = images.getJSONObject(2).getString("#text");
						imageExtra = images.getJSONObject(3).getString("#text");
					}
					
					break;
			}
			
		} catch (JSONException e) {
			Logger.debug(this, e);
		}
		
		
	}
	
	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		URL = url;
	}

	/** Returns the artist's name. **/
	public String getArtist() {
		return artist;
	}

	/** Returns the track's name. **/
	public String getName() {
		return name;
	}

	/** Same as getName(). **/
	public String getTitle() {
		return name;
	}
	
	/**
	 * Name comes first, e.g. Song - Band; without an artist only the name is returned.
	 */
	public String getFullTitle() {
		String result;
		if (artist == null || artist.length() == 0)
			result = name;
		else 
			result = name + " - " + artist;
			
		return result;
	}

	/** Returns the sound length. **/
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int value) {
		duration = value;
	}
	
	public boolean isDownloadAvailable() {
		return URL != null;
	}
	
	public int getListeners()
	{
		return listeners;
	}
	
	/**
	 * Returns null for tracks not built from a last.fm library object.
	 */
	public String getImageURL(ImageSize size){
		String result = null;
		if (mLastFMTrack != null)
			result = mLastFMTrack.getImageURL(size);
		
		return result;
	}
	
	public String getBitrate() {
		return bitrate;
	}
	
	public void setBitrate(String value) {
		bitrate = value;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Date getPlayedWhen() {
		return playedWhen;
	}
	
	public static Collection<Track> toCollection(Collection<de.umass.lastfm.Track> collection) {
		Collection<Track> result = new ArrayList<Track>();
		
		for(de.umass.lastfm.Track track : collection) {
			result.add(new Track(track));
		}
		return result;
	}
	
	
	public void setLyricsId (int id) {
		lyricsId = id;
	}
	
	public int getLyricsId() {
		return lyricsId;
	}

	/**
	 * Filled only by the JSON constructor; other tracks return null.
	 */
	public String getLargeImageURL() {
		return imageLarge;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	public void setFavorite(boolean value) {
		favorite = value;
	}
	
	public Object getOriginal() {
		return original;
	}
	
	public void setOriginal(Object value) {
		original = value;
	}
	
}
