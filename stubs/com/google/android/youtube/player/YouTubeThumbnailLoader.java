/*
 * Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader
 * (com.google.android.youtube.player): a player service that needs the YouTube app on a device.
 * The stand-in YouTubeThumbnailView never hands out a loader (its initialization fails with
 * SERVICE_MISSING), so nothing implements this. See README, Stand-ins.
 */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void release();

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    /** Why a thumbnail failed; no loader exists here to fail one. */
    enum ErrorReason {
    }
}
