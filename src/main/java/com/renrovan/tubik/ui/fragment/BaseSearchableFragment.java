/*
 * Shared base for fragments that look tracks up through SearchManager and react to what it finds.
 * downloadTracks checks storage permissions and then runs a multi-track search whose hits become
 * DOWNLOAD intents for MusicService. updateTrackLink runs a single-track search and reports
 * through the overridable hooks onSearchFound, onSearchClearProgress and onSearchNext, using two
 * counters kept on the fragment. Each new search stops the one held in searchManager, and
 * onDestroyView stops it as well. addTracksToMyMusic sends one VK batch of audio add requests and
 * reports the outcome in a toast.
 */
package com.renrovan.tubik.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.greysonparrelli.permiso.Permiso;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SearchManager;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.vk.VKApi;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

public class BaseSearchableFragment extends BaseFragment {

    /**
     * Limit on failed searches for the same track while VK sync is on; with mSearchTryCount at 0
     * to 4 a failure only increments it, and at 5 the search moves on through searchNext.
     */
    private int MAX_SEARCH_TRY_COUNT = 5;
    protected int mSearchTryCount = 0;
    /**
     * Holds the last track whose link update was asked for while sync was off, for subclasses to
     * pick up later.
     */
    protected Track mNotUpdatedTrack;

    /**
     * From API 23 the read and write storage permissions are requested at runtime, and both must
     * be granted before downloading; a refusal only shows a toast. Earlier versions grant them at
     * install time, so they go straight to downloadTracksSafe.
     */
    protected void downloadTracks(final ArrayList<Track> tracks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    if (resultSet.areAllPermissionsGranted()) {
                        downloadTracksSafe(tracks);
                    } else {
                        Toast.makeText(mApp, R.string.access_denied_to_local_storage, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    // The callback is passed on so Permiso can resume the permission request after
                    // the user closes the rationale dialog.
                    Permiso.getInstance().showRationaleInDialog(
                            getString(R.string.permissions_required),
                            getString(R.string.please_allow_read),
                            null,
                            callback);
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            downloadTracksSafe(tracks);
        }
    }

    /**
     * Stops any earlier search first, then searches only if an activity is attached and sync is
     * on. When sync is on but no activity is attached, nothing happens. The VK settings prompt
     * appears only if VK sync is off and an activity is attached.
     */
    protected void downloadTracksSafe(final ArrayList<Track> tracks) {
        clearSearchManager();
        if (getActivity() != null && mApp.isSyncOn()) {
            searchManager = new SearchManager(getActivity());
            searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {

                public boolean isFonded;

                @Override
                public void onStart() {
                    if (getActivity() != null) {
                        // Offline, the user gets a toast and no progress indicator; online, the
                        // action bar progress is shown.
                        if (!Tools.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        } else {
                            showActionBarProgress();
                        }
                    }
                }

                @Override
                public void onStop() {
                    hideActionBarProgress();
                }

                @Override
                public void onFail(String error) {

                }

                @Override
                public void onProgress(Track tubikItem) {
                    isFonded = true;

                    // Each found track becomes a separate DOWNLOAD intent for MusicService
                    // carrying its URL, name and artist; a null track or one without a URL is
                    // skipped.
                    Intent downloadIntent = new Intent(mApp, MusicService.class);
                    downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                    if (tubikItem != null && tubikItem.getURL() != null) {
                        downloadIntent.putExtra("track_uri", tubikItem.getURL());
                        downloadIntent.putExtra("track_name", tubikItem.getName());
                        downloadIntent.putExtra("track_artist", tubikItem.getArtist());
                        mApp.startService(downloadIntent);
                    }
                }

            });
            searchManager.run(tracks);
        } else if (!mApp.isSyncVK() && getActivity() != null) {
            confirmGoToVKSettings();
        }
    }

    private SearchManager searchManager;

    /**
     * Stops the running search but keeps the reference; the next search assigns a new
     * SearchManager over it.
     */
    private void clearSearchManager() {
        if (searchManager != null) {
            searchManager.stop();
        }
    }

    /**
     * Number of times searchNext may advance to another track through onSearchNext before
     * mSearchTracksCount resets to 0.
     */
    private int MAX_SEARCH_TRACK_COUNT = 7;
    protected int mSearchTracksCount = 0;

    /**
     * Searches for one track and hands a hit to onSearchFound. A search that ends without a hit
     * goes through the retry and next-track counters in onStop. The preconditions and the settings
     * fallback are the same as in downloadTracksSafe.
     */
    protected void updateTrackLink(final Track track) {
        clearSearchManager();
        if (getActivity() != null && mApp.isSyncOn()) {
            searchManager = new SearchManager(getActivity());
            searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {

                public boolean isFonded;

                @Override
                public void onStart() {
                    if (getActivity() != null) {
                        if (!Tools.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        } else {
                            showActionBarProgress();
                        }
                    }
                }

                @Override
                public void onStop() {
                    hideActionBarProgress();
                    if (getActivity() != null) {
                        // View hooks and toasts are posted to the UI thread's queue.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSearchClearProgress();
                                // Example with VK sync on: failures with mSearchTryCount at 0 to 4
                                // just raise it, and the failure at 5 calls searchNext. Without VK
                                // sync, every miss calls searchNext at once.
                                if (!isFonded) {
                                    if (mApp.isSyncVK()) {
                                        if (mSearchTryCount < MAX_SEARCH_TRY_COUNT) {
                                            mSearchTryCount++;
                                        } else {
                                            searchNext(track);
                                        }
                                    } else {
                                        searchNext(track);
                                    }
                                }
                            }

                            // The not-found toast depends on the show_track_not_found setting,
                            // which defaults to true. With mSearchTracksCount at 0 to 6 it clears
                            // the try counter, increments, and asks the subclass for the next
                            // track. At 7 it resets to 0 and stops, leaving mSearchTryCount
                            // unchanged.
                            private void searchNext(final Track track) {
                                if (getActivity() != null && SettingsManager.isValue(getActivity(), "show_track_not_found", true)) {
                                    Toast.makeText(mApp, String.format(getActivity().getString(R.string.track_not_found), track.getFullTitle()), Toast
                                            .LENGTH_LONG).show();
                                }
                                if (mSearchTracksCount < MAX_SEARCH_TRACK_COUNT) {
                                    mSearchTryCount = 0;
                                    mSearchTracksCount++;
                                    onSearchNext();
                                } else {
                                    mSearchTracksCount = 0;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFail(String error) {
                    // A failure only clears progress; no counter changes and no next track is
                    // requested.
                    hideActionBarProgress();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSearchClearProgress();
                            }
                        });
                    }
                }

                @Override
                public void onProgress(Track tubikItem) {
                    // Marks the search as found so onStop skips the not-found path.
                    isFonded = true;
                    onSearchFound(tubikItem);
                }

            });
            searchManager.run(track);
        } else if (!mApp.isSyncVK() && getActivity() != null) {
            // Remembers the latest track so it can be updated once VK sync is set up.
            mNotUpdatedTrack = track;
            confirmGoToVKSettings();
        }
    }

    /**
     * Hook that receives each track found by updateTrackLink; the default does nothing.
     */
    protected void onSearchFound(Track tubikItem) {

    }

    /**
     * Hook run on the UI thread when an updateTrackLink search stops or fails; the default does
     * nothing.
     */
    protected void onSearchClearProgress() {

    }

    /**
     * Hook asking the subclass to search for another track, at most MAX_SEARCH_TRACK_COUNT times
     * in a row; the default does nothing.
     */
    protected void onSearchNext() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any running search once the view is gone.
        clearSearchManager();
    }

    protected void addTracksToMyMusic(VKApiAudio... tracks) {
        try {
            // An empty argument list makes this index throw; the catch below logs the error and
            // nothing is sent.
            final VKApiAudio firstTrack = tracks[0];
            final ArrayList<VKRequest> requests = new ArrayList<>();
            for (VKApiAudio track : tracks) {
                // Each audio becomes an add request built from its audio_id and owner_id, and all
                // of them go out as one batch.
                VKParameters params = VKUtil.paramsFrom("audio_id", track.id);
                params.put("owner_id", track.owner_id);
                VKRequest request = VKApi.audios().add(params);
                requests.add(request);
            }

            // The array is sized to the list, so toArray fills it in place.
            final VKRequest[] vkApiRequests = new VKRequest[requests.size()];
            final VKBatchRequest itemsRequest = new VKBatchRequest(requests.toArray(vkApiRequests));

            itemsRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                @Override
                public void onError(VKError error) {
                    // The nested API error carries VK's code and message when present; otherwise
                    // the outer error is reported.
                    if (error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                @Override
                public void onComplete(VKResponse[] response) {
                    super.onComplete(response);
                    if (getActivity() == null) {
                        return;
                    }

                    // More than one response gives a generic toast, exactly one names the first
                    // track as "artist - title", and zero shows nothing.
                    if (response.length > 1) {
                        Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
                    } else if (response.length == 1) {
                        Toast.makeText(getActivity(), getString(R.string.vk_single_track_was_added_to_list, firstTrack.artist + " - " + firstTrack
                                .title), Toast.LENGTH_LONG).show();
                    }

                }

                private void parse(VKError apiError) {
                    // For example, error code 5 becomes "Error 5: " followed by VK's message text.
                    String message = String.format("Error %d: %s", apiError.errorCode, apiError.errorMessage);
                    // Error code 5: authorization failed, ask the user to log in again
                    if (apiError.errorCode == 5) {
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }
                    // The toast is shown only while the fragment still has both an activity and a
                    // view.
                    if (getActivity() != null && getView() != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {
            // Errors are logged only while an activity is attached.
            if (getActivity() != null) {
                Logger.error(getActivity(), ex);
            }
        }
    }

}
