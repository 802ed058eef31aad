/*
 * Collects videos from a reply shaped as response.items, where only the items that carry a "video"
 * object count. Each such object goes to the SDK's fill with a parser that builds a VKApiVideo and
 * lets it parse its own JSON.
 */
package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKNewsVideoArray extends VKList<com.vk.sdk.api.model.VKApiVideo> {
    @Override
    public VKApiModel parse(JSONObject response) throws JSONException {
        // A missing "response" object makes getJSONObject throw JSONException, which fails the
        // whole parse.
        JSONObject responseBody = response.getJSONObject("response");

        // Without "items" the list is left as it was and returned.
        if (responseBody.has("items")) {
            JSONArray videoItems = responseBody.getJSONArray("items");

            for (int i = 0; i < videoItems.length(); i++) {
                JSONObject jsonItem = videoItems.getJSONObject(i);
                if (jsonItem.has("video")) {
                    JSONObject videoItem = jsonItem.getJSONObject("video");
                    // A new parser is created for each item. It only constructs a VKApiVideo and
                    // calls its parse on the source.
                    Parser<com.vk.sdk.api.model.VKApiVideo> p = new Parser<com.vk.sdk.api.model.VKApiVideo> () {
                        @Override
                        public com.vk.sdk.api.model.VKApiVideo parseObject(JSONObject source) throws Exception {
                            com.vk.sdk.api.model.VKApiVideo v = new com.vk.sdk.api.model.VKApiVideo();
                            v.parse(source);
                            return v;
                        }
                    };
                    fill(videoItem, p);
                }
            }
        }

        return this;
    }
}
