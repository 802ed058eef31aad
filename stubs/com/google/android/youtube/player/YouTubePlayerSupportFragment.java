/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment
 * (com.google.android.youtube.player): a player service that needs the YouTube app on a device.
 * A support Fragment whose view is an empty frame; initialize reports SERVICE_MISSING, so the app
 * never gets a player and its own fallback paths run. See README, Stand-ins.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
    }
}
