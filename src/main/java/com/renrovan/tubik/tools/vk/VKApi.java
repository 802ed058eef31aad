/*
 * Adds to the SDK's VKApi entry point static methods that each return a new VKApiAudio, VKApiVideo
 * or VKApiNewsfeed instance.
 */
package com.renrovan.tubik.tools.vk;

public class VKApi extends com.vk.sdk.api.VKApi{
    public static VKApiAudio audios () {
        return new VKApiAudio ();
    }
    public static VKApiVideo videos () {
        return new VKApiVideo ();
    }
    public static VKApiNewsfeed news () {
        return new VKApiNewsfeed ();
    }
}
