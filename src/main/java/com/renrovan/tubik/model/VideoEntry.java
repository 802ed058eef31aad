package com.renrovan.tubik.model;

import org.json.JSONObject;

/**
 * A YouTube video or channel from a YouTube Data API v3 list answer. total is the channel's item
 * count, newTotal the change of that count since the channel was last opened.
 */
public class VideoEntry {
	public String id;
	public long total;
	public long newTotal;
	private String title;
	private String thumbUrl;
	private boolean channel;

	public VideoEntry() {
	}

	public VideoEntry(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a search item, whose id is {kind, videoId | channelId}, or an item whose id is the
	 * video id itself.
	 */
	public VideoEntry(JSONObject json) {
		JSONObject jsonId = json.optJSONObject("id");
		if (jsonId == null) {
			id = json.optString("id", null);
		} else if (jsonId.has("channelId")) {
			channel = true;
			id = jsonId.optString("channelId", null);
		} else {
			id = jsonId.optString("videoId", null);
		}
		readSnippet(json);
	}

	/**
	 * Reads an item of the videos list (chart=mostPopular).
	 */
	public void parsePopular(JSONObject json) {
		channel = false;
		id = json.optString("id", null);
		readSnippet(json);
	}

	/**
	 * Reads an item of the subscriptions list: the channel is snippet.resourceId.channelId and
	 * its item count contentDetails.totalItemCount.
	 */
	public void parseChannel(JSONObject json) {
		channel = true;
		JSONObject snippet = json.optJSONObject("snippet");
		JSONObject resourceId = snippet == null ? null : snippet.optJSONObject("resourceId");
		if (resourceId != null) {
			id = resourceId.optString("channelId", null);
		}
		readSnippet(json);
		JSONObject details = json.optJSONObject("contentDetails");
		if (details != null) {
			total = details.optLong("totalItemCount", 0);
		}
	}

	private void readSnippet(JSONObject json) {
		JSONObject snippet = json.optJSONObject("snippet");
		if (snippet != null) {
			title = snippet.optString("title", "");
			JSONObject thumbnails = snippet.optJSONObject("thumbnails");
			if (thumbnails != null) {
				for (String size : new String[]{"medium", "high", "default"}) {
					JSONObject thumb = thumbnails.optJSONObject(size);
					if (thumb != null && thumb.has("url")) {
						thumbUrl = thumb.optString("url");
						break;
					}
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public boolean isChannel() {
		return channel;
	}
}
