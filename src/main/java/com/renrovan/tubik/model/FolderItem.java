/*
 * Represents one row of a folder browser, holding a File, a LocalTrack or a root marker, each set
 * by its own constructor, plus a parent flag and a current path set afterwards.
 */
package com.renrovan.tubik.model;

import android.graphics.Bitmap;

import java.io.File;

public class FolderItem {
	
	private File mFile;
	private Bitmap thumb;
	private LocalTrack mTrack;
	private boolean mIsParent;
	private String mCurrentPath;
	private boolean mIsRoot;
	
	public FolderItem() {
		
	}
	
	public FolderItem(File f) {
		mFile = f;
	}
	
	public FolderItem(LocalTrack track) {
		mTrack = track;
	}
	
	public FolderItem(boolean isRootPath) {
		mIsRoot = isRootPath;
	}
	
	public boolean getIsRoot() {
		return mIsRoot;
	}
	
	
	public File get() {
		return mFile;
	}
	
	public LocalTrack getTrack() {
		return mTrack;
	}
	
	public void setIsParent(boolean value) {
		mIsParent = value;
	}
	
	public boolean getIsParent() {
		return mIsParent;
	}
	
	/**
	 * Joins the file name and the track text with a space; with neither set the result is an empty
	 * string, and with only a track it starts with a space.
	 */
	@Override
	public String toString() {
		String result = "";
		if (mFile != null)
			result = mFile.getName();
		if (mTrack != null)
			result += " " + mTrack.toString();
		return result;
	}
	
	public void setCurrentPath(String value) {
		mCurrentPath = value;
	}
	
	public String getCurrentPath() {
		return mCurrentPath;
	}
}
