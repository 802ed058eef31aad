/*
 * Shows the user's Last.fm recent-play history as a paged, scrolling list and lets the user play,
 * love or download the listed tracks. Pages come from the Last.fm user.getrecenttracks web call
 * through AQuery. The scroll listener asks for the next page near the end of the list, and the
 * callback appends the tracks to the adapter. Local broadcasts from the player move through the
 * list only while this fragment is the app's current play fragment. Tracks without a usable link
 * are resolved by a SearchManager, and only one search runs at a time because each new search
 * stops the previous one.
 */
package com.renrovan.tubik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.adapters.PlayHistoryTrackListAdapter;
import com.renrovan.tubik.player.MusicService;
import com.renrovan.tubik.tasks.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SearchManager;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.Track;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.PlayHistory;

import de.umass.lastfm.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayHistoryFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private ListView lv;
    /**
     * Number of rows left below the visible ones at which the next page is requested; with 30
     * rows, 10 visible and the first visible at 15, 30 - 10 <= 15 + 5 triggers a load.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page number sent in the request URL; the scroll logic advances it and each response resets
     * it to the page the server returned.
     */
    private int mCurrentPage = 1;
    /**
     * Row count seen at the last completed load, so onScroll can tell that a requested page has
     * arrived because the row count grew.
     */
    private int mPreviousTotal = 0;
    /**
     * True while a page request is pending; it starts true so the first response, not a scroll,
     * clears it.
     */
    private boolean mLoading = true;
    /**
     * Once set, no more scroll-triggered loads happen.
     */
    private boolean mLastPage = false;
    private int mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30;
    /**
     * Total pages reported by the last response; it starts at 1 until the first page arrives.
     */
    private int mTotalPageCount = 1;
    private ProgressBar pbLoad;
    private PlayHistoryTrackListAdapter mAdapter;
    private AQuery aq;
    /**
     * Non-null only while multi-select is active; clicks then toggle selection instead of playing.
     */
    private ActionMode mActionMode;
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * The search currently resolving track links, kept so a new search can stop it first.
     */
    private SearchManager searchManager;
    private TextView tvNoHistory;

    public static Fragment newInstance() {
        return new PlayHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play_history, container, false);
        // inflate should not return null here, but the view lookups are guarded anyway.
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            tvNoHistory = (TextView) rootView.findViewById(R.id.nohistory);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scroll events drive paging, see onScroll.
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        aq = new AQuery(getActivity());
        pbLoad.setVisibility(View.VISIBLE);
        // Marks this fragment as the one the player's broadcasts control, so the receiver's
        // compareFragmentToPlay checks pass.
        mApp.setCurrentPlayFragment(this);
        // Receives "service" player commands and "update_link" results on the local broadcast bus;
        // it is registered before the adapter exists, which is why every branch checks mAdapter.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // The "status" extra selects the command: 1 or 2 advance to the next track, 3
                    // goes back, 4 pauses, and any other value, including the -1 default for a
                    // missing extra, is ignored.
                    if (action.compareTo("service") == 0) {
                        if (mAdapter != null) {
                            int status = intent.getIntExtra("status", -1);
                            switch (status) {
                                case 1:
                                case 2: {
                                    // Commands are ignored unless this fragment is the current
                                    // play fragment, so another list's player events do not move
                                    // this one.
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        if (mAdapter != null) {
                                            Track track = mAdapter.getNextTrack();
                                            if (track != null) {
                                                if (track.isDownloadAvailable()) {
                                                    mAdapter.play(track);
                                                } else {
                                                    // The next track has no download link yet, so its
                                                    // row shows a spinner while updateTrackLink searches
                                                    // for one; the search then plays it or skips ahead.
                                                    mAdapter.setProgressBar(mAdapter.getPosition(track));
                                                    updateTrackLink(track);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playPrevious();
                                    }
                                    break;
                                }
                                case 4: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.pause();
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    } else if (action.compareTo("update_link") == 0) {
                        // Only applies a link while the fragment is still attached with a view; an
                        // empty or missing URI leaves the selected track unchanged.
                        if (intent.hasExtra("track_uri") && mAdapter != null && getView() != null && isAdded()) {
                            Track track = mAdapter.getSelectedTrack();
                            if (track != null) {
                                String uri = intent.getStringExtra("track_uri");
                                if (uri != null && uri.length() > 0) {
                                    track.setURL(uri);
                                }
                            }
                        }
                    }
                }
            }
        };
        // Registration is undone in onDestroyView.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("update_link");
        mBroadcastManager.registerReceiver(mMessageReceiver, filter);
        mAdapter = new PlayHistoryTrackListAdapter(getActivity(),
                R.layout.row_history_play_item);
        lv.setAdapter(mAdapter);
        // Listeners must be attached before rows appear, and the first page is requested only
        // after the adapter is on the list so the callback can fill it.
        initTracksAdapterEvents();
        loadPlayHistory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastManager != null) {
            // Matches the registration in onActivityCreated, so broadcasts stop reaching a
            // fragment with no view.
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            // Takes back player control when returning, since another fragment may have claimed it
            // meanwhile.
            mApp.setCurrentPlayFragment(this);
        }
    }

    /**
     * Wires row clicks: a long click starts multi-select, and a plain click either plays the track
     * or, during selection, toggles its check.
     */
    private void initTracksAdapterEvents() {
        mAdapter.setOnItemClickListener(new PlayHistoryTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position, Track track) {
                if (mActionMode == null) {
                    // Selection mode only opens when hosted by PlayHistory; elsewhere a long click
                    // just vibrates.
                    if (getActivity() instanceof PlayHistory) {
                        mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                        Tools.vibrate(getActivity().getApplicationContext());
                        checkListViewActionItem(position);
                    } else {
                        Tools.vibrate(getActivity().getApplicationContext());
                    }
                }
            }

            @Override
            public void onItemClick(int position, Track track) {
                if (mActionMode == null) {
                    if (mAdapter != null) {
                        if (track.isDownloadAvailable()) {
                            mAdapter.play(track);
                        } else {
                            mAdapter.setProgressBar(position);
                            updateTrackLink(track);
                        }
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Flips the check on one row and keeps the action mode title in step with the number
            // of checked rows.
            private void checkListViewActionItem(int position) {
                boolean isCheckedInList = false;
                SparseBooleanArray checkList = lv.getCheckedItemPositions();
                if (checkList != null) {
                    // SparseBooleanArray.get returns false for positions never touched, so the
                    // first toggle checks the row.
                    isCheckedInList = !checkList.get(position);
                    lv.setItemChecked(position, isCheckedInList);
                    // Unchecked keys are removed so that checkList.size() counts only checked
                    // rows; otherwise a row checked then unchecked would still count.
                    if (!isCheckedInList) lv.getCheckedItemPositions().delete(position);
                    checkList = lv.getCheckedItemPositions();
                    // Unchecking the last row ends the mode, which runs onDestroyActionMode and
                    // clears the selection.
                    if (checkList.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checkList.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    /**
     * Context menu for the checked rows, offering love on Last.fm and download.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_play_history_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.action_download);
            if (menuItem != null) {
                // The download action shows only when the app allows downloading.
                menuItem.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.action_favorite: {
                    // Loving needs Last.fm sync and a live session; otherwise nothing is sent, but
                    // the mode still closes below.
                    if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
                        Session mLastFMSession = mApp.getLastFMSession();
                        if (mLastFMSession != null) {
                            SparseBooleanArray checkList = lv.getCheckedItemPositions();
                            if (checkList != null) {
                                // Walks every stored key and acts only on those still marked true.
                                for (int i = 0; i < checkList.size(); i++) {
                                    int key = checkList.keyAt(i);
                                    if (checkList.get(key)) {
                                        Object checkedItem = lv.getItemAtPosition(key);
                                        if (checkedItem != null) {
                                            Track track = (Track) checkedItem;
                                            if (track != null) {
                                                String artist = track.getArtist();
                                                String trackName = track.getName();
                                                if (artist != null && trackName != null) {
                                                    // One task per checked track; tracks missing artist
                                                    // or name are skipped.
                                                    LastFMLoveTrackTask task = new LastFMLoveTrackTask(mLastFMSession);
                                                    task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                        @Override
                                                        public void onSuccess(String title) {
                                                            // The result may arrive after the fragment has left
                                                            // the screen, so toasts show only while it is
                                                            // attached.
                                                            if (getView() != null && isAdded() && getActivity() != null) {
                                                                Toast.makeText(getActivity(),
                                                                        getString(R.string.track_was_loved, title),
                                                                        Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFail(Exception ex) {
                                                            if (getView() != null && isAdded() && getActivity() != null) {
                                                                // Failures without a message show nothing.
                                                                if (mApp.getApplicationContext() != null) {
                                                                    String message = ex.getMessage();
                                                                    if (message != null) {
                                                                        Toast.makeText(mApp.getApplicationContext(),
                                                                                message,
                                                                                Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                    task.execute(artist, trackName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Closing the mode right away clears the checks; the love tasks keep running
                    // on their own.
                    mode.finish();
                    break;
                }
                case R.id.action_download: {
                    // Gathers every checked row into one list so a single search handles them all.
                    SparseBooleanArray checkList = lv.getCheckedItemPositions();
                    if (checkList != null) {
                        Object checkedItem;
                        ArrayList<Track> target = new ArrayList<Track>();
                        for (int i = 0; i < checkList.size(); i++) {
                            int key = checkList.keyAt(i);
                            if (checkList.get(key)) {
                                checkedItem = lv.getItemAtPosition(key);
                                Track track = (Track) checkedItem;
                                target.add(track);
                            }
                        }
                        downloadTracks(target);
                    }
                    mode.finish();
                    break;
                }
                default: {
                    // Unknown items are reported as not handled.
                    result = false;
                    break;
                }
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks whichever way the mode ended, and notifyDataSetChanged redraws
            // rows without the checked look.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            // Reset so the next long click can start a new mode and plain clicks play again.
            mActionMode = null;
        }
    };

    /**
     * Stops any running search so two searches never drive the adapter at once.
     */
    private void clearSearchManager() {
        if (searchManager != null) {
            searchManager.stop();
        }
    }

    /**
     * Looks up a playable link for a track and plays it, or moves on to the next track when none
     * is found.
     */
    private void updateTrackLink(final Track track) {
        clearSearchManager();
        if (getActivity() != null) {
            // Searching needs sync to be on; if it is off and isSyncVK is also false, the user is
            // offered the settings screen instead.
            if (mApp.isSyncOn()) {
                searchManager = new SearchManager(getActivity());
                searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
                    // Set once any result arrives, so onStop can tell whether the search found
                    // anything.
                    boolean isFonded;

                    @Override
                    public void onStart() {
                        if (getActivity() != null) {
                            if (!Tools.isOnline(getActivity())) {
                                Toast.makeText(getActivity(), getString(R.string.no_connection),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Offline, only a toast is shown and the action bar progress stays
                                // hidden.
                                showActionBarProgress();
                            }
                        }
                    }

                    @Override
                    public void onStop() {
                        hideActionBarProgress();
                        if (getActivity() != null) {
                            // Adapter changes are posted to the UI thread so they happen there
                            // whichever thread calls onStop.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        mAdapter.clearProgressBar();
                                        // Nothing was found for this track, so playback skips to
                                        // the next one rather than stalling.
                                        if (!isFonded) {
                                            mAdapter.playNext();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(Track track) {
                        // Plays the resolved track as soon as it is found and redraws the rows.
                        mAdapter.play(track);
                        isFonded = true;
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        // On failure the spinner is cleared but, unlike onStop, the next track is
                        // not started.
                        hideActionBarProgress();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        mAdapter.clearProgressBar();
                                    }
                                }
                            });
                        }
                    }
                });
                // Runs the search for this one track; results come back through the callbacks
                // above.
                searchManager.run(track);
            } else if (!mApp.isSyncVK() && getActivity() != null) {
                // Neither sync option is on, so no search can run.
                confirmGoToVKSettings();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A pending load has finished once the row count exceeds the last recorded total. Example
        // with 3 pages: page 1 brings 30 rows, 30 > 0, the page becomes 2 and 3 > 3 is false, so
        // loading continues; after page 2 brings 60 rows the page becomes 3, 4 > 3 sets mLastPage,
        // and that final page is loaded here.
        if (mLoading && (totalItemCount > mPreviousTotal)) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage += 1;
            // The final page is fetched from this branch because mLastPage blocks the threshold
            // check below.
            if (mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                loadPlayHistory();
            }
        }
        // Request the next page once the list is scrolled near its end
        if (!mLastPage && !mLoading && ((totalItemCount - visibleItemCount)
                <= (firstVisibleItem + mVisibleThreshold))) {
            // mLoading is set so further scroll events wait until the new rows arrive.
            loadPlayHistory();
            mLoading = true;
        }
    }

    /**
     * Handles each page response: shows an error toast when no JSON came back, otherwise reads the
     * paging attributes and appends the tracks, then always updates the progress views and the
     * empty-history text.
     */
    private AjaxCallback<JSONObject> mPlayHistoryCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // A null object means the request or parsing failed; a toast is shown only if there is
            // a message and an activity.
            if (object == null) {
                if (status.getMessage() != null && getActivity() != null) {
                    // Network errors get a fixed text; other failures show the status message.
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try {
                    if (object.has("recenttracks")) {
                        JSONObject pageObject = object.getJSONObject("recenttracks")
                                .getJSONObject("@attr");
                        // Paging state follows what the server reports, so onScroll compares
                        // against the real total page count.
                        mCurrentPage = pageObject.getInt("page");
                        mTotalPageCount = pageObject.getInt("totalPages");
                        mTotalItemsCount = pageObject.getInt("total");
                        JSONArray recentArr = object.getJSONObject("recenttracks")
                                .getJSONArray("track");
                        if (recentArr.length() > 0) {
                            for (int i = 0; i < recentArr.length(); i++) {
                                JSONObject jsonRecentItem = recentArr.getJSONObject(i);
                                Track track = new Track("http://ws.audioscrobbler.com/2.0/?method=user.getrecenttracks" +
                                        "&user=%s&extended=%d&limit=%d&page=%d&" +
                                        "&api_key=YOUR_LASTFM_API_KEY&format=json", jsonRecentItem);
                                // Entries without a played time are not added to the list.
                                if (track.getPlayedWhen() != null) {
                                    mAdapter.add(track);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A malformed response is only logged; any tracks added before the error stay
                    // in the list.
                    Logger.debug(this, ex);
                }
            }
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);
            // The empty-history text shows only when no row has been added at all.
            if (mAdapter.getCount() > 0) {
                tvNoHistory.setVisibility(View.GONE);
            } else {
                tvNoHistory.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Requests one page of recent tracks for the signed-in Last.fm user; the answer goes to
     * mPlayHistoryCallback.
     */
    private void loadPlayHistory() {
        showActionBarProgress();
        // Sent as the extended flag of the request.
        int isExtended = 1;
        String url = String.format("http://ws.audioscrobbler.com/2.0/?method=user.getrecenttracks" +
                "&user=%s&extended=%d&limit=%d&page=%d&" +
                "&api_key=YOUR_LASTFM_API_KEY&format=json", mApp.getLastFMUsername(), isExtended,
                Const.LASTFM_TOTAL_ITEMS_30, mCurrentPage);
        // AQuery runs the request asynchronously, so this returns at once and paging state changes
        // only in the callback.
        aq.ajax(url, JSONObject.class, mPlayHistoryCallback);
    }

    /**
     * Resolves links for the selected tracks and hands each found one to MusicService to download.
     */
    private void downloadTracks(ArrayList<Track> list) {
        clearSearchManager();
        if (getActivity() != null) {
            if (mApp.isSyncOn()) {
                searchManager = new SearchManager(getActivity());
                searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
                    boolean isFonded;

                    @Override
                    public void onStart() {
                        if (getActivity() != null) {
                            if (!Tools.isOnline(getActivity())) {
                                Toast.makeText(getActivity(), getString(R.string.no_connection),
                                        Toast.LENGTH_LONG).show();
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
                    public void onProgress(Track track) {
                        // Set for each found track; this callback does not read it.
                        isFonded = true;
                        // The download itself is done by MusicService, started with the DOWNLOAD
                        // action; tracks that come back without a URL are skipped.
                        Intent intent = new Intent(mApp, MusicService.class);
                        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                        if (track != null) {
                            if (track.getURL() != null) {
                                intent.putExtra("track_uri", track.getURL());
                                intent.putExtra("track_name", track.getName());
                                intent.putExtra("track_artist", track.getArtist());
                                mApp.startService(intent);
                            }
                        }
                    }

                    // Failures are ignored here; the action bar progress is hidden only through
                    // onStop.
                    @Override
                    public void onFail(String error) {
                    }
                });
                // Searches the whole selection in one run.
                searchManager.run(list);
            } else if (!mApp.isSyncVK() && getActivity() != null) {
                confirmGoToVKSettings();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reports its section index only when hosted by MainActivity; other hosts get no notice.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onSectionAttached(5);
        }
    }
}
