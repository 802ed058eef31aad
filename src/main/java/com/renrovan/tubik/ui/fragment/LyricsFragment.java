/*
 * Looks up a track's lyrics through the VK API in two requests and shows the text, or else a
 * not-found label. searchLyrics runs an audio search, findLyricsId takes the first positive lyrics
 * id among the hits, and loadLyrics fetches that text and shows it. The search starts in
 * onActivityCreated when VK sync is on, and runs again from onInitVK. Failures end in
 * showNotFound, which touches the views only while the fragment's view exists.
 */
package com.renrovan.tubik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;

import org.json.JSONObject;

/**
 * Shows the lyrics of a track: VK audio.search for "artist - name" among audios with lyrics,
 * then audio.getLyrics for the first hit.
 */
public class LyricsFragment extends BaseFragment {
    /**
     * Track name and artist from the arguments; either may be null.
     */
    private String mTrackName;
    private String mTrackArtist;
    private TextView tvLyrics;
    private TextView tvNotFound;
    private ProgressBar pbLoad;

    public static Fragment newInstance(String trackName, String trackArtist) {
        Fragment fragment = new LyricsFragment();
        Bundle args = new Bundle();
        args.putString("track_name", trackName);
        args.putString("track_artist", trackArtist);
        fragment.setArguments(args);
        return fragment;
    }

    public LyricsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lyrics, container, false);
        if (rootView != null) {
            tvLyrics = (TextView) rootView.findViewById(R.id.tvLyrics);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            mTrackName = getArguments().getString("track_name");
            mTrackArtist = getArguments().getString("track_artist");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lyrics come from VK, so without VK sync the user is offered to turn it on.
        if (mApp.isSyncVK()) {
            searchLyrics();
        } else {
            showNotFound();
            confirmGoToVKSettings();
        }
    }

    /**
     * Runs the search once BaseFragment reports that VK has been initialised.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        searchLyrics();
    }

    private void searchLyrics() {
        // The search needs the views; without a view it starts nothing.
        if (getView() == null) {
            return;
        }
        tvNotFound.setVisibility(View.GONE);
        pbLoad.setVisibility(View.VISIBLE);
        VKParameters params = new VKParameters();
        // Builds "artist - name" and leaves out a null part: artist "A" with name "B" gives "A -
        // B", a null artist gives "B", and both null give an empty query.
        params.put("q", (mTrackArtist == null ? "" : mTrackArtist + " - ") + (mTrackName == null ? "" : mTrackName));
        // lyrics=1 keeps only audios that have lyrics, and count caps the hits at ten.
        params.put("lyrics", 1);
        params.put("auto_complete", 1);
        params.put("count", 10);
        try {
            VKRequest request = VKApi.audios().search(params);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    int lyricsId = findLyricsId(response);
                    if (lyricsId > 0) {
                        loadLyrics(lyricsId);
                    } else {
                        showNotFound();
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // The API error carries the server's own message when present; otherwise the
                    // outer error is used.
                    showError(error.apiError == null ? error : error.apiError);
                }
            });
        } catch (Exception ex) {
            // Building or sending the request failed, so the progress bar is hidden and not-found
            // is shown.
            Logger.debug(this, ex);
            showNotFound();
        }
    }

    /**
     * Returns the first positive lyrics_id among the hits, or 0 when none has one or the response
     * cannot be parsed.
     */
    private int findLyricsId(VKResponse response) {
        try {
            VKAudioArray audios;
            // The response may already be parsed into a VKAudioArray; otherwise its raw JSON is
            // parsed here.
            if (response.parsedModel instanceof VKAudioArray) {
                audios = (VKAudioArray) response.parsedModel;
            } else {
                audios = new VKAudioArray();
                audios.parse(response.json);
            }
            for (VKApiAudio audio : audios) {
                if (audio.lyrics_id > 0) {
                    return audio.lyrics_id;
                }
            }
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
        return 0;
    }

    private void loadLyrics(int lyricsId) {
        VKParameters params = new VKParameters();
        params.put("lyrics_id", lyricsId);
        VKRequest request = VKApi.audio().getLyrics(params);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // Reads response.text; a missing object or text gives null, which leads to
                // not-found.
                JSONObject lyrics = response.json == null ? null : response.json.optJSONObject("response");
                String text = lyrics == null ? null : lyrics.optString("text", null);
                if (text == null || text.length() == 0) {
                    showNotFound();
                } else if (getView() != null) {
                    pbLoad.setVisibility(View.GONE);
                    tvLyrics.setText(text);
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                showError(error.apiError == null ? error : error.apiError);
            }
        });
    }

    /**
     * Shows not-found, plus a toast with the error's message when it has one and the fragment
     * still has an activity.
     */
    private void showError(VKError error) {
        showNotFound();
        if (getActivity() != null && error.errorMessage != null) {
            Toast.makeText(getActivity(), error.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing once the view is gone, because the view fields would point at detached views.
     */
    private void showNotFound() {
        if (getView() != null) {
            pbLoad.setVisibility(View.GONE);
            tvNotFound.setVisibility(View.VISIBLE);
        }
    }
}
