/*
 * A VKList of SDK video models whose parse fills it from the reply with VKApiVideo as the item
 * class.
 */
package com.renrovan.tubik.tools.vk;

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
