/*
 * Builds video API requests. Each method passes a method name, the caller's parameters and HTTP
 * GET to VKApiBase.prepareRequest, with VKVideoArray as the class that parses the reply.
 */
package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiVideo extends VKApiBase {
    public VKRequest search (VKParameters params) {
        return prepareRequest (
                "search",
                params,
                VKRequest.HttpMethod.GET,
                VKVideoArray.class
        );
    }
    public VKRequest get (VKParameters params) {
        return prepareRequest (
                "get",
                params,
                VKRequest.HttpMethod.GET,
                VKVideoArray.class
        );
    }

    /**
     * delete and add use GET and VKVideoArray as the reply model, just like the read calls.
     */
    public VKRequest delete (VKParameters params) {
        return prepareRequest(
                "delete",
                params,
                VKRequest.HttpMethod.GET,
                VKVideoArray.class
        );
    }

    public VKRequest add (VKParameters params) {
        return prepareRequest("add", params, VKRequest.HttpMethod.GET, VKVideoArray.class);
    }
}
