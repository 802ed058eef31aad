package com.renrovan.tubik.model;

import org.json.JSONObject;

/**
 * Paging data of a YouTube Data API list answer: the next page token and pageInfo.totalResults.
 */
public class YoutubePageInfo {
	public String nextPageToken;
	private int total;

	public YoutubePageInfo(JSONObject response) {
		if (response.has("nextPageToken")) {
			nextPageToken = response.optString("nextPageToken", null);
		}
		JSONObject pageInfo = response.optJSONObject("pageInfo");
		if (pageInfo != null) {
			total = pageInfo.optInt("totalResults", 0);
		}
	}

	public int getTotal() {
		return total;
	}
}
