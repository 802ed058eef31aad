/*
 * Describes a saved playlist file classified by its extension: a local one takes its title from
 * the file name, while a remote one carries image URL, artist and title on its first lines. Flags
 * for VK sources are set by callers after construction.
 */
package com.renrovan.tubik.model;

import com.renrovan.tubik.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class PlaylistItem {
	private String title;
	private String imageURL;
	private String artist;
	
	private String name;
	private String path;
	
	private boolean isLocal;
	private boolean isVK;
	private boolean isVKVideo;
	private boolean isVKNews;
	
	public PlaylistItem() {
		
	}
	
	public PlaylistItem(File remoteFile) {
		setPath(remoteFile.getAbsolutePath());
		setName(remoteFile.getName());
		
		String extension = Tools.getFileExtension(remoteFile);
		// Without an extension the item keeps only path and name, and isLocal stays false, so
		// isRemote reports true.
		if (extension == null) {
			return;
		}
		
		if (extension.compareTo("local") == 0) {
			setTitle(name.replace(".local", ""));
			isLocal = true;
		} 
		if (extension.compareTo("remote") == 0) {
			// StoreList.load drops blank and repeated lines, so the positions read below shift
			// when, for example, the image line is empty; with only two lines the artist doubles
			// as title.
			StoreList playlistStore = new StoreList();
			ArrayList<String> list = playlistStore.load(remoteFile.getAbsolutePath());
			if (list.size() > 0) {
				setImageURL(list.get(0));
			
				if (list.size() > 1)
					setArtist(list.get(1));
				
				setTitle(list.size() > 2 ? list.get(2) : getArtist());
			}
		}
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	
	public boolean isLocal() {
		return isLocal;
	}
	
	/**
	 * Simply the negation of isLocal, so items with any non-local extension or none at all also
	 * count as remote.
	 */
	public boolean isRemote() {
		return !isLocal;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public boolean isVK() {
		return isVK;
	}
	
	public void setVK(boolean value) {
		isVK = value;
	}
	
	public void setLocal(boolean value) {
		isLocal = value;
	}
	
	public boolean isVKVideo() {
		return isVKVideo;
	}
	
	public void setVKVideo(boolean value) {
		isVKVideo = value;
	}
	
	public boolean isVKNews() {
		return isVKNews;
	}
	
	public void setVKNews(boolean value) {
		isVKNews = value;
	}
	
}
