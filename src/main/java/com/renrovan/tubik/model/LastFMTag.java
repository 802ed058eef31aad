package com.renrovan.tubik.model;

import org.json.JSONObject;

/**
 * A Last.fm tag (genre): its code as Last.fm names it, a display name and its page URL.
 */
public class LastFMTag {
	private String code;
	private String name;
	private String url;
	private int index;

	public LastFMTag(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * Reads a tag item of a Last.fm JSON answer, for example {"name":"rock","url":"..."}.
	 */
	public LastFMTag(JSONObject json) {
		code = json.optString("name", "");
		name = code;
		url = json.optString("url", "");
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getUrl() {
		return url;
	}

	public void setIndex(int value) {
		index = value;
	}

	/**
	 * Spinner adapters show this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
