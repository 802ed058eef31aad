package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiModel;

import java.util.Locale;

/**
 * Base of the app's VK method groups. The group is the class name after "VKApi", lower-cased:
 * VKApiVideo calls "video.*", VKApiAudio "audio.*", VKApiNewsfeed "newsfeed.*".
 */
public abstract class VKApiBase {
    protected String getMethodsGroup() {
        return getClass().getSimpleName().substring("VKApi".length()).toLowerCase(Locale.US);
    }

    protected VKRequest prepareRequest(String methodName, VKParameters params, VKRequest.HttpMethod httpMethod,
                                       Class<? extends VKApiModel> parseModel) {
        return new VKRequest(getMethodsGroup() + "." + methodName, params, httpMethod, parseModel);
    }
}
