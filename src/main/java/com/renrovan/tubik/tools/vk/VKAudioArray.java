/*
 * A VKList of SDK audio models whose parse fills it from the reply with VKApiAudio as the item
 * class.
 */
package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKList;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAudioArray extends VKList<com.vk.sdk.api.model.VKApiAudio> {
    @Override
    public VKApiModel parse(JSONObject response) throws JSONException {
        fill(response, com.vk.sdk.api.model.VKApiAudio.class);
        return this;
    }
}
