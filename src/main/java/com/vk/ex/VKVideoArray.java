/*
 * Parses a video list response by passing the JSON to VKList.fill with the video model class, then
 * returns itself.
 */
package com.vk.ex;

import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKList;

import org.json.JSONException;
import org.json.JSONObject;

public class VKVideoArray extends VKList<com.vk.sdk.api.model.VKApiVideo> {

	@Override
	public VKApiModel parse(JSONObject response) throws JSONException {
		fill(response, com.vk.sdk.api.model.VKApiVideo.class);

		return this;
	}
}
