/*
 * Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil
 * (com.google.android.youtube.player): a player service that needs the YouTube app on a device. It
 * answers that the service is missing, so the app's own fallback paths run. See README, Stand-ins.
 */
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
