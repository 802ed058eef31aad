/*
 * Parses an audio list response by handing the whole JSON object to VKList.fill with the audio
 * model class, then returns itself.
 */
package com.vk.ex;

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
