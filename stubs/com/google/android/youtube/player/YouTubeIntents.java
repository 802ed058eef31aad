/*
 * Stand-in for the YouTube Android Player API's YouTubeIntents (com.google.android.youtube.player),
 * which builds intents for the YouTube app. Here the channel opens as a web page, in whatever app
 * views it. See README, Stand-ins.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    public static Intent createChannelIntent(Context context, String channelId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channelId));
    }
}
