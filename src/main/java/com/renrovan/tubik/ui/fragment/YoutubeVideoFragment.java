package com.renrovan.tubik.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.BaseSearchYoutubeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Youtube video player fragment.
 *
 */
public final class YoutubeVideoFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    private VideoEntry video;
    private AQuery aq;

    private long mLoadVideoTime;

    private boolean mIsFullScreen;
    OnYoutubeVideoListener onYoutubeVideoListener;

    public static YoutubeVideoFragment newInstance() {
        return new YoutubeVideoFragment();
    }

    private YouTubePlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize("YOUR_YOUTUBE_API_KEY", this);
        aq = new AQuery(getContext());
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public void setCurrentFullscreenState(boolean state) {
        mIsFullScreen = state;
    }

    public void toggleFullscreen() {
        // The flag flips even when there is no player, so it can go out of step with the player's
        // real state. setCurrentFullscreenState can set it back in step.
        mIsFullScreen = !mIsFullScreen;
        if (player != null) {
            player.setFullscreen(mIsFullScreen);
        }
    }

    public void setVideo(VideoEntry entry) {
        if (entry != null) {
            String videoId = entry.getId();
            // Nothing is reloaded when the same video id is set again. If the player is not ready
            // yet, the entry is only stored, and onInitializationSuccess cues it later.
            if (video == null || !videoId.equals(video.getId())) {
                video = entry;
                if (player != null) {
                    initEvents();
                    // Records when loading began, so that a stop very soon afterwards can be
                    // treated as a possible restriction.
                    mLoadVideoTime = SystemClock.elapsedRealtime();
                    player.loadVideo(videoId);
                }
            }
        }
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    public void initEvents() {
        if (player != null) {
            player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {

                @Override
                public void onPlaying() {

                    if (onYoutubeVideoListener != null) {
                        onYoutubeVideoListener.onPlaying(video);
                    }
                    ImageButton btnPlay = (ImageButton) YoutubeVideoFragment.this.getActivity().findViewById(R.id.btnPlay);
                    ImageButton btnPause = (ImageButton) YoutubeVideoFragment.this.getActivity().findViewById(R.id.btnPause);
                    if (btnPlay != null && btnPause != null) {
                        btnPause.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBuffering(boolean b) {

                }

                @Override
                public void onPaused() {
                    if (onYoutubeVideoListener != null) {
                        onYoutubeVideoListener.onPaused(video);
                    }
                    ImageButton btnPlay = (ImageButton) YoutubeVideoFragment.this.getActivity().findViewById(R.id.btnPlay);
                    ImageButton btnPause = (ImageButton) YoutubeVideoFragment.this.getActivity().findViewById(R.id.btnPause);
                    if (btnPlay != null && btnPause != null) {
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onStopped() {
                    checkTimeDiffAndVideoRestrictions();
                    ImageButton btnPlay = (ImageButton) YoutubeVideoFragment.this.getActivity().findViewById(R.id.btnPlay);
                    ImageButton btnPause = (ImageButton) YoutubeVideoFragment.this.getActivity().findViewById(R.id.btnPause);
                    if (btnPlay != null && btnPause != null) {
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSeekTo(int i) {

                }
            });
        }
    }

    private void checkTimeDiffAndVideoRestrictions() {
        // A stop within one second of loading is taken as a sign the video may be blocked. In that
        // case the details of the video are fetched to check for a regional block.
        if (SystemClock.elapsedRealtime() - mLoadVideoTime < 1000) {
            if (video != null) {
                String url = String.format(Const.YOUTUBE_BASE_SEARCH_VIDEO_DETAILS_URL, video.getId());
                aq.ajax(url, JSONObject.class, mLookVideoRestrictionsCallback);
                Logger.debug(this, url);
            }
        } else {
            // Any later stop moves on to the next video only when playback has reached the full
            // duration, so a stop partway through does nothing here.
            if (player.getCurrentTimeMillis() == player.getDurationMillis()) {
                Logger.debug(this, "Youtube video play stop. Trying play next!");
                if (onYoutubeVideoListener != null) {
                    onYoutubeVideoListener.onStop();
                }
                if (onYoutubeVideoListener != null) {
                    onYoutubeVideoListener.onPlayNext();
                }
            }
        }
    }

    private AjaxCallback<JSONObject> mLookVideoRestrictionsCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            if (json == null) {
                if (status.getMessage() != null && getActivity() != null) {
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Logger.debug(getActivity(), getString(R.string.network_error));
                    } else {
                        Logger.debug(getActivity(), status.getMessage());
                    }
                }
            } else {
                try {
                    Logger.debug(getContext(), json.toString(4));
                    if (json.has("items")) {
                        JSONArray jsonItemsArray = json.getJSONArray("items");
                        for (int i = 0; i < jsonItemsArray.length(); i++) {
                            JSONObject jsonItem = jsonItemsArray.getJSONObject(i);
                            if (jsonItem.has("id")) {
                                String id = jsonItem.getString("id");
                                // Only the details of the current video count, since the response
                                // could refer to another id. The first block found ends the scan.
                                if (id.compareTo(video.getId()) == 0 && jsonItem.has("contentDetails")) {
                                    JSONObject jsonDetails = jsonItem.getJSONObject("contentDetails");
                                    if (jsonDetails.has("regionRestriction")) {
                                        if (jsonDetails.getJSONObject("regionRestriction").has("blocked")) {
                                            // The listener in the list fragment then decides
                                            // whether to try another video or give up.
                                            tryPlayNextAfterRestricted(video);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
        }
    };

    private void tryPlayNextAfterRestricted(VideoEntry video) {
        Logger.debug(this, "Youtube video restricted. Trying play next!");
        if (onYoutubeVideoListener != null) {
            onYoutubeVideoListener.onPlayNextAfterRestricted(video);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        this.player = player;
        // With the custom layout flag, the hosting activity lays itself out for fullscreen through
        // the listener set below, instead of the player doing it.
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        player.setShowFullscreenButton(true);
        if (getActivity() instanceof BaseSearchYoutubeActivity) {
            player.setOnFullscreenListener((BaseSearchYoutubeActivity) getActivity());
        }
        // A restored player keeps its own state, so a video is cued only on a fresh start. Cueing
        // loads the video without starting playback.
        if (!restored && video != null) {
            initEvents();
            player.cueVideo(video.getId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // When initialization fails, player stays null, so the calls that check it do nothing.
        player = null;
    }

    public VideoEntry getVideo() {
        return this.video;
    }

    public void clearVideo() {
        video = null;
    }

    public boolean isPlayerExists() {
        return this.player != null;
    }

    public String getVideoId() {
        // Returns an empty string when no video is set.
        return this.video != null ? video.getId() : "";
    }

    public void setYoutubeVideoListener(OnYoutubeVideoListener onYoutubeVideoListener) {
        this.onYoutubeVideoListener = onYoutubeVideoListener;
    }

    public interface OnYoutubeVideoListener {

        void onPlayNextAfterRestricted(VideoEntry video);

        void onPlayNext();

        void onPaused(VideoEntry video);

        void onPlaying(VideoEntry video);

        void onStop();
    }
}
