/*
 * Gives each VK audio track in a VKAudioArray an image path or URL as its tag and publishes each
 * tagged track as progress. If a cache file named from the track's id and owner id already exists
 * in the AQuery cache directory, the track gets that local path, or a null tag when the file is
 * empty. Otherwise the artist's Last.fm info supplies an image URL through getExistImage. The
 * listener receives tracks one at a time through onProgress, and onComplete follows once the whole
 * list is done.
 */
package com.renrovan.tubik.tools.task;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.MusicApp;
import com.vk.sdk.api.model.VKApiAudio;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.io.File;

public class LastFMGetImagesForVKAudioListTask extends AsyncTask<VKAudioArray, VKApiAudio, Void> {
    private final AQuery aq;
    private final MusicApp mApp;
    OnResultListener onResultListener;

    public LastFMGetImagesForVKAudioListTask(AQuery aq, Context ctx) {
        this.aq = aq;
        mApp = (MusicApp) ctx.getApplicationContext();
    }

    @Override
    protected Void doInBackground(VKAudioArray... params) {
        VKAudioArray tracks = params[0];
        for (final VKApiAudio track : tracks) {
            // For example, track id 42 with owner_id 7 maps to "<cache dir>/42_7".
            final String cachePath = AQUtility.getCacheDir(mApp).getAbsolutePath() + File.separatorChar + track.getId() + "_" + track.owner_id;
            File cacheFile = new File(cachePath);
            if (cacheFile != null && cacheFile.exists()) {
                final String path = cacheFile.getAbsolutePath();
                // A zero-length cache file clears the tag, but the track is still published.
                if (cacheFile.length() == 0) {
                    track.setTag(null);
                } else if (path != null) {
                    track.setTag(path);
                }
                publishProgress(track);
            } else {
                // A Last.fm error is logged and the track is not published, so the listener never
                // sees it; the loop moves on to the next track.
                try {
                    Artist artist = Artist.getInfo(track.artist, "YOUR_LASTFM_API_KEY");
                    // When getInfo returns null the tag is left as it was, yet the track is still
                    // published.
                    if (artist != null) {
                        String imageUrl = getExistImage(artist);
                        track.setTag(imageUrl);
                    }
                    publishProgress(track);
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(VKApiAudio... values) {
        super.onProgressUpdate(values);
        // Only the first value is forwarded; both publishProgress calls send exactly one track.
        if (onResultListener != null)
            onResultListener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (onResultListener != null)
            onResultListener.onComplete();
    }

    /**
     * Tries LARGE, then MEDIUM, ORIGINAL and SMALL, and returns the first non-null URL, or an
     * empty string when all four are null. An artist with only a SMALL image yields that URL after
     * three null lookups.
     */
    public String getExistImage(Artist mArtist) {
        String imageUrl = mArtist.getImageURL(ImageSize.LARGE);
        if (imageUrl == null) {
            imageUrl = mArtist.getImageURL(ImageSize.MEDIUM);
            if (imageUrl == null) {
                imageUrl = mArtist.getImageURL(ImageSize.ORIGINAL);
                if (imageUrl == null) {
                    imageUrl = mArtist.getImageURL(ImageSize.SMALL);
                    if (imageUrl == null) {
                        imageUrl = "";
                    }
                }
            }
        }
        return imageUrl;
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    public interface OnResultListener {
        void onProgress(VKApiAudio track);

        void onComplete();
    }
}
