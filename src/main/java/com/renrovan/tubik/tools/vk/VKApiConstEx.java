/*
 * Adds names and codes to the SDK's VKApiConst. The string constants are request parameter keys,
 * such as video and audio ids, lyrics and the next_from and start_from paging cursors. The integer
 * codes are error codes that VKDirectAuthTask puts into the VKError it reports.
 */
package com.renrovan.tubik.tools.vk;

import com.vk.sdk.api.VKApiConst;

public class VKApiConstEx extends VKApiConst {
    public final static String VIDEOS = "videos";
    public final static String AUDIO = "audio";
    public final static String VIDEO_ID = "video_id";
    public final static String AUDIO_ID = "audio_id";
    public final static String AUDIO_IDS = "audio_ids";
    public final static String AUDIO_LYRICS = "lyrics";
    public final static String AUDIO_LYRICS_ID = "lyrics_id";

    public final static String NEXT_FROM = "next_from";
    public final static String START_FROM = "start_from";

    /**
     * VKDirectAuthTask uses 333 for an error reply or a caught exception and 335 for an empty
     * reply.
     */
    public static int ERROR_DIRECT_AUTH = 333;
    public static int ERROR_DIRECT_TOKEN_EXPIRED = 334;
    public static int ERROR_DIRECT_AUTH_EMPTY_RESPONSE = 335;

    public static String FILTERS = "filters";
    public static String FILTER = "filter";
}
