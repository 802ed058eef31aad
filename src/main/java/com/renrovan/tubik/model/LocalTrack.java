/*
 * Describes a track file on the device, filling title, artist, duration and bitrate from the
 * file's embedded metadata through MediaMetadataRetriever. Each empty title or artist tag is
 * replaced by a value derived from the file name, split on its first dash after underscores and
 * known suffixes are stripped. File size in megabytes is computed on first request and cached.
 * Thumbnail and video flag are only set through setters, and the no-argument constructor leaves
 * every field empty.
 */
package com.renrovan.tubik.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;

import java.io.File;
import java.util.Locale;

public class LocalTrack {
	private String mPath;
	private String mName;
	
	private String mArtist;
	private String mDuration;
	private long mDurationLong;
	private long mBitrateLong;
	private float mSize;
	private String mSizeHuman;
	private boolean isVideo;
	private Bitmap thumb;
	
	public LocalTrack() {
		
	}
	
	@TargetApi(10)
	public LocalTrack(String trackPath) {
		setPath(trackPath);
		MediaMetadataRetriever mmr = null;
		try {
			mmr = new MediaMetadataRetriever();
			mmr.setDataSource(trackPath);
			setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			try {
				// Duration arrives in milliseconds and bitrate in bits per second, so both are
				// divided down to seconds and kbps; a missing tag makes parseLong throw, leaving
				// that value and any after it at zero.
				mDurationLong = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
				mBitrateLong = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
			} catch (Exception ex) {
				Logger.debug(this, ex);
			}
			// Runs even when parsing failed, so a track with no duration tag is formatted from
			// zero.
			setDuration(Tools.toHumanStringDuration(mDurationLong));	
		} catch (Exception ex) {
			Logger.debug(this, ex);
		} finally {
			if (mmr != null) {
				try {
					mmr.release();
				} catch (Exception ex) {
					Logger.debug(this, ex);
				}
			}
		}
		
		if (mName == null || mName.length() == 0) {
			mName = getTitleByFileName();
		}
		
		// The metadata title is cleaned only when the artist tag exists; a file-name title was
		// already cleaned inside getTitleByFileName.
		if (mArtist == null || mArtist.length() == 0) {
			mArtist = getArtistByFileName();
		} else {
			mName = cleanString(mName);
		}
		cleanInfoChars();

	}
	
	/**
	 * Example: a file named Band_X - Song.mp3 becomes Band X - Song, and the trimmed text after
	 * the first dash gives Song; a name without a dash is returned whole.
	 */
	public String getTitleByFileName() {
		String result = cleanString(getFile().getName());
		int pos = result.indexOf("-");
		if (pos != -1) {
			result = result.substring(pos + 1, result.length()).trim();
		}
		return result;
	}
	
	/**
	 * Same cleaning as above; the text before the first dash is the artist, so Band_X - Song.mp3
	 * gives Band X, and a name with no dash gives NoName.
	 */
	public String getArtistByFileName() {
		String result = cleanString(getFile().getName());
		int pos = result.indexOf("-");
		if (pos != -1) {
			result = result.substring(0, pos).trim();
		} else {
			result = "NoName";
		}
			
		return result;
	}
	
	private void cleanInfoChars() {
		if (mName != null)
			mName = mName.trim();
		if (mArtist != null)
			mArtist = mArtist.trim();
	}
	
	/**
	 * Replacements match anywhere in the string, so a .mp3 in the middle of a name is removed too.
	 */
	private String cleanString(String value) {
		String result = value;
		if (result != null) {
			result= result.replace("_", " ");
			result= result.replace(" (zaycev.net)", "");
			
			result = result.replace(".mp3", "");
		}
		return result;
	}
	
	public long getDurationLong() {
		return mDurationLong;
	}

	public String getDuration() {
		return mDuration;
	}
	
	public void setDuration(String mDuration) {
		this.mDuration = mDuration;
	}
	
	public String getTitle() {
		return mName;
	}
	
	public void setTitle(String mTitle) {
		this.mName = mTitle;
	}
	
	public String getArtist() {
		return mArtist;
	}
	
	public void setArtist(String mArtist) {
		this.mArtist = mArtist;
	}
	
	public String getBitrate() {
		return String.valueOf(mBitrateLong);
	}
	
	public String getPath() {
		return mPath;
	}
	
	public File getFile() {
		return new File(mPath);
	}
	
	public void setPath(String mPath) {
		this.mPath = mPath;
	}
	
	public String getSizeHumanString() {
		if (mSizeHuman == null || mSizeHuman.length() == 0) {
			 if (getFile() != null) {
				 // Byte count divided by 1,048,576, e.g. 5,242,880 bytes gives 5.00; the dot
				 // replacement keeps the decimal separator uniform in locales that print a comma.
				 // A missing file has length 0 and yields 0.00, which is then cached like any
				 // other result.
				 float size = getFile().length() / (float)(1024 * 1024);
				 setSizeHumanString(String.format(Locale.getDefault(), "%.2f", size).replace(",", "."));
			 }
		}
			
		return mSizeHuman;
	}
	
	public void setSizeHumanString(String value) {
		mSizeHuman = value;
	}
	
	public void setIsVideo(boolean value) {
		isVideo = value;
	}
	
	public boolean getIsVideo() {
		return isVideo;
	}
	
	public Bitmap getThumb() {
		return thumb;
	}
	
	public void setThumb(Bitmap value) {
		thumb = value;
	}
}
