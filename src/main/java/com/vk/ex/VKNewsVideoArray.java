/*
 * Collects videos from a feed-style response in which each entry of response.items may wrap a
 * video object under a video key.
 */
package com.vk.ex;

import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKNewsVideoArray extends VKList<com.vk.sdk.api.model.VKApiVideo> {

	@Override
	public VKApiModel parse(JSONObject response) throws JSONException {
		JSONObject responseBody = response.getJSONObject("response");
		
		// A missing items array leaves the list empty, and entries without a video key are
		// skipped. A missing response key throws JSONException.
		if (responseBody.has("items")) {
			JSONArray videoItems = responseBody.getJSONArray("items");
			
			for (int i = 0; i < videoItems.length(); ++i) {
				JSONObject jsonItem = videoItems.getJSONObject(i);
				
				if (jsonItem.has("video")) {
					
					JSONObject videoItem = jsonItem.getJSONObject("video");
					
		            // The parser builds a VKApiVideo and lets it parse its own JSON. fill receives
		            // the entry's video object together with this parser.
		            Parser<com.vk.sdk.api.model.VKApiVideo> p = new Parser<com.vk.sdk.api.model.VKApiVideo>() {
		                @Override
		                public com.vk.sdk.api.model.VKApiVideo parseObject(JSONObject source) throws Exception {
		                    com.vk.sdk.api.model.VKApiVideo c = new com.vk.sdk.api.model.VKApiVideo();
		                    c.parse(source);
		                    return c;
		                }
		            };
		            
		            fill(videoItem, p);
		            
				}
			}
		}

		return this;
	}
}
