/*
 * Holds the data of one found video: title, page URL, description, preview image URL, the proxy
 * page URL that leads to the file, and the file's name and size. Every field starts null and is
 * set through a plain setter with no checks.
 */
package com.renrovan.tubik.model;

/**
 * A video found on spaces.ru: its page, the proxy page that leads to the file, and the file's
 * description.
 */
public class Video {
	private String title;
	private String URL;
	private String description;
	private String imageUrl;
	private String proxyUrl;
	/**
	 * The size is kept as display text and is never parsed here.
	 */
	private String fileSizeString;
	private String fileName;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String value) {
		URL = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String value) {
		imageUrl = value;
	}

	public String getProxyUrl() {
		return proxyUrl;
	}

	public void setProxyUrl(String value) {
		proxyUrl = value;
	}

	public String getFileSizeString() {
		return fileSizeString;
	}

	public void setFileSizeString(String value) {
		fileSizeString = value;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String value) {
		fileName = value;
	}
}
