package com.renrovan.tubik.tools;

import com.vk.sdk.VKScope;

/**
 * Page sizes, the VK permission scope and the YouTube Data API v3 request formats.
 */
public class Const {
    /** VK page size: offset = page * VK_TOTAL_ITEMS. */
    public static final Integer VK_TOTAL_ITEMS = 50;

    /** VK permissions the app asks for: music, video, walls and news, friends, groups, photos, status broadcast. */
    public static final String[] VK_SCOPE = {
            VKScope.AUDIO, VKScope.VIDEO, VKScope.WALL, VKScope.FRIENDS,
            VKScope.GROUPS, VKScope.PHOTOS, VKScope.STATUS, VKScope.OFFLINE
    };

    public static final int LASTFM_TOTAL_ITEMS_30 = 30;
    public static final int RADIO_TOTAL_ITEMS_30 = 30;

    private static final String YOUTUBE_API = "https://www.googleapis.com/youtube/v3/";
    private static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";

    /** Arguments: encoded query, max results, types (e.g. "channel,video"). */
    public static final String YOUTUBE_BASE_SEARCH_BY_QUERY_URL =
            YOUTUBE_API + "search?part=snippet&q=%s&maxResults=%d&type=%s&key=" + YOUTUBE_KEY;
    /** Arguments: encoded query, max results, types, OAuth access token. */
    public static final String YOUTUBE_BASE_SEARCH_AUTH_BY_QUERY_URL =
            YOUTUBE_API + "search?part=snippet&q=%s&maxResults=%d&type=%s&access_token=%s";
    /** Arguments: channel id, max results. */
    public static final String YOUTUBE_BASE_SEARCH_BY_CHANNEL_URL =
            YOUTUBE_API + "search?part=snippet&channelId=%s&maxResults=%d&type=video&key=" + YOUTUBE_KEY;
    /** Arguments: video id, max results. */
    public static final String YOUTUBE_BASE_SEARCH_BY_RELATED_VIDEO_URL =
            YOUTUBE_API + "search?part=snippet&relatedToVideoId=%s&maxResults=%d&type=video&key=" + YOUTUBE_KEY;
    /** Argument: video id. */
    public static final String YOUTUBE_BASE_SEARCH_VIDEO_DETAILS_URL =
            YOUTUBE_API + "videos?part=snippet,contentDetails&id=%s&key=" + YOUTUBE_KEY;
}
