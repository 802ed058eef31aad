package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKPostArray;

/**
 * The newsfeed.get method, read either as posts (VKPostArray) or as the videos of the news
 * items (VKNewsVideoArray); the caller's "filters" parameter picks the kind of news.
 */
public class VKApiNewsfeed extends VKApiBase {
    public VKRequest get(VKParameters params) {
        return prepareRequest("get", params, VKRequest.HttpMethod.GET, VKPostArray.class);
    }

    public VKRequest getVideoList(VKParameters params) {
        return prepareRequest("get", params, VKRequest.HttpMethod.GET, VKNewsVideoArray.class);
    }
}
