/*
 * Builds VKRequest objects for the audio method group and runs none of them. VKApiBase takes the
 * "audio" prefix from this class name, so renaming the class changes every method name that is
 * sent. Every method here uses GET.
 */
package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/**
 * The audio.* methods. Lists are parsed as VKAudioArray; add, delete and setBroadcast keep the
 * plain response.
 */
public class VKApiAudio extends VKApiBase {
    /**
     * The name is joined to the group as "audio.get", and params are handed on unchanged.
     */
    public VKRequest get(VKParameters params) {
        return prepareRequest("get", params, VKRequest.HttpMethod.GET, VKAudioArray.class);
    }

    public VKRequest search(VKParameters params) {
        return prepareRequest("search", params, VKRequest.HttpMethod.GET, VKAudioArray.class);
    }

    public VKRequest getPopular(VKParameters params) {
        return prepareRequest("getPopular", params, VKRequest.HttpMethod.GET, VKAudioArray.class);
    }

    public VKRequest getRecommendations(VKParameters params) {
        return prepareRequest("getRecommendations", params, VKRequest.HttpMethod.GET, VKAudioArray.class);
    }

    public VKRequest add(VKParameters params) {
        return prepareRequest("add", params, VKRequest.HttpMethod.GET, null);
    }

    public VKRequest delete(VKParameters params) {
        return prepareRequest("delete", params, VKRequest.HttpMethod.GET, null);
    }

    public VKRequest setBroadcast(VKParameters params) {
        return prepareRequest("setBroadcast", params, VKRequest.HttpMethod.GET, null);
    }
}
