/*
 * Shows the user's Last.fm recently played tracks in a paged list. Each time the user scrolls near
 * the end it fetches one JSON page with AQuery, and every entry that yields a play time becomes a
 * Track added to the adapter. Playback commands arrive as local broadcasts: "service" carries a
 * status code and "update_link" carries a URI. Both are acted on only while the application
 * reports this fragment as the current player, which onActivityCreated and onResume set.
 * Long-pressing a row inside PlayHistory opens an action mode whose checked rows can be loved on
 * Last.fm or passed to downloadTracks. onScroll and the JSON callback share the paging fields, and
 * the callback overwrites the page counters from each response.
 */
package com.renrovan.tubik.ui.fragment;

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
import android.view.MenuInflater;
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
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.PlayHistory;
import com.renrovan.tubik.ui.adapter.PlayHistoryTrackListAdapter;

import de.umass.lastfm.Session;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayHistoryFragment extends BaseSearchableFragment
        implements AbsListView.OnScrollListener {
    private AQuery aq;
    private ListView lv;
    private ProgressBar pbLoad;
    private TextView tvNoHistory;
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mMessageReceiver;
    private PlayHistoryTrackListAdapter mAdapter;
    /**
     * Rows from the end within which the next page is requested. For example, with 30 rows, 10
     * visible and the first visible at 16, 30 - 10 = 20 <= 5 + 16 = 21, so a load starts.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page number put into the next request URL. It starts at 1, onScroll advances it after each
     * batch arrives, and the callback resets it from the response's "page" attribute.
     */
    private int mCurrentPage = 1;
    /**
     * Item count of the list when the last batch arrived; onScroll treats a larger count as the
     * end of the pending request.
     */
    private int mPreviousTotal = 0;
    /**
     * True while a request is outstanding. It starts true because onActivityCreated issues the
     * first load itself, so onScroll must not start another one.
     */
    private boolean mLoading = true;
    /**
     * Once set, the threshold check in onScroll stops asking for more pages.
     */
    private boolean mLastPage = false;
    private int mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30;
    /**
     * Server-reported page count; it stays 1 until the first response arrives.
     */
    private int mTotalPageCount = 1;
    /**
     * Non-null while the selection action mode is shown. Row clicks then toggle selection instead
     * of playing.
     */
    private ActionMode mActionMode;
    public static Fragment newInstance() {
        return new PlayHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play_history, container, false);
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
        // Sets the listener to the listview.
        // Remember this listener does not have a onItemClick() method.
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs the HTTP requests and delivers their callbacks in the context of the hosting
        // activity.
        aq = new AQuery(getActivity());

        // The spinner stays visible until the first callback hides it, whether that request
        // succeeds or fails.
        pbLoad.setVisibility(View.VISIBLE);

        // The broadcast handlers below only react while this fragment is the one the application
        // reports as playing.
        mApp.setCurrentPlayFragment(this);

        // Receiver for messages sent by other components of the application
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // Status 1 and 2 both advance to the next track, 3 goes back one, and 4
                    // pauses. Any other value, including the -1 default, is ignored.
                    if (action.compareTo("service") == 0) {
                        if (mAdapter != null) {
                            int status = intent.getIntExtra("status", -1);
                            switch (status) {
                                case 1:
                                case 2:
                                    // Broadcasts are ignored while another fragment is registered
                                    // as the player.
                                    if (mApp.compareFragmentToPlay(getFragmentName())
                                            && mAdapter != null) {
                                        Track track = mAdapter.getNextTrack();
                                        if (track != null) {
                                            // A track with a download available plays at once.
                                            // Otherwise its row shows progress and updateTrackLink
                                            // is called; the "update_link" branch below stores a
                                            // URI received later on the adapter's selected track.
                                            if (track.isDownloadAvailable()) {
                                                mAdapter.play(track);
                                            } else {
                                                mAdapter.setProgressBar(mAdapter.getPosition(track));
                                                updateTrackLink(track);
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playPrevious();
                                    }
                                    break;
                                case 4:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.pause();
                                    }
                                    break;
                            }
                        }
                    } else if (action.compareTo("update_link") == 0) {
                        // Ignored once the view is gone or the fragment is detached. A null or
                        // empty URI leaves the track's URL untouched.
                        if (intent.hasExtra("track_uri")
                                && mAdapter != null
                                && getView() != null
                                && isAdded()) {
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

        // Registered here and unregistered in onDestroyView, so a new view registers a fresh
        // receiver.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("update_link");
        mBroadcastManager.registerReceiver(mMessageReceiver, filter);

        // The adapter must exist before loadPlayHistory runs, because the callback adds rows to it
        // and reads its count.
        mAdapter = new PlayHistoryTrackListAdapter(getActivity(), R.layout.row_history_play_item);
        lv.setAdapter(mAdapter);
        initTracksAdapterEvents();
        loadPlayHistory();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guarded because registration only happens in onActivityCreated.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            // Claims the player role again on return, since another fragment may have set itself
            // as current meanwhile.
            mApp.setCurrentPlayFragment(this);
        }
    }

    /**
     * Sets up click and long-click handling for the adapter's items.
     */
    private void initTracksAdapterEvents() {
        mAdapter.setOnItemClickListener(new PlayHistoryTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position, Track track) {
                // A long press only starts selection when no action mode is active and the host is
                // PlayHistory. In any other host it just vibrates.
                if (mActionMode == null) {
                    if (getActivity() instanceof PlayHistory) {
                        mActionMode = ((BaseActivity) getActivity())
                                .startSupportActionMode(mActionModeCallback);
                        Tools.vibrate(getActivity()
                                .getApplicationContext());
                        checkListViewActionItem(position);
                    } else {
                        Tools.vibrate(getActivity()
                                .getApplicationContext());
                    }
                }
            }

            @Override
            public void onItemClick(int position, Track track) {
                // Outside selection mode a click plays the track, or first resolves its link the
                // same way the "service" next-track branch does.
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

            // Toggles the checked state of one row. Then it either finishes the action mode when
            // nothing is left checked or sets the title to the count, for example "3 selected".
            private void checkListViewActionItem(int position) {
                SparseBooleanArray arr = lv.getCheckedItemPositions();
                if (arr != null) {
                    boolean check = true;
                    if (arr.get(position)) {
                        check = false;

                    }
                    lv.setItemChecked(position, check);
                    if (!check) {
                        // Unchecking leaves a false entry in the SparseBooleanArray. Deleting it
                        // keeps size() equal to the number of checked rows, which drives both the
                        // title and the test for finishing.
                        lv.getCheckedItemPositions().delete(position);
                    }
                    arr = lv.getCheckedItemPositions();

                    if (arr.size() == 0) {
                        // Finishing runs onDestroyActionMode, which clears the checks and sets
                        // mActionMode back to null.
                        mActionMode.finish();
                    } else {
                        int count = arr.size();

                        mActionMode.setTitle(count + " "
                                + getString(R.string.selected));
                    }
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Example with totalPages 3: page 1 arrives, the count grows, mCurrentPage becomes 2, and 2 +
     * 1 > 3 is false, so the threshold check loads page 2. When page 2 arrives, mCurrentPage
     * becomes 3 and 4 > 3 sets mLastPage, and 3 <= 3 loads page 3 here. With totalPages 1,
     * mCurrentPage becomes 2, mLastPage is set and 2 <= 1 stops further loads.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Entered only once per arriving batch. A call with an unchanged count, such as an
        // ordinary scroll, skips it.
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;
            // mCurrentPage is one ahead of the last page requested, so the test sees whether the
            // next page would pass totalPages. Once it does, mLastPage is set and one more page is
            // fetched here if it exists, because the threshold check below will no longer run.
            if (mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                if (mCurrentPage <= mTotalPageCount)
                    loadPlayHistory();
            }

        }
        // After a failed request the callback clears mLoading without advancing mCurrentPage, so
        // this check requests the same page again on the next scroll.
        if (!mLastPage && !mLoading
                && totalItemCount - visibleItemCount <= (mVisibleThreshold + firstVisibleItem)) {
            loadPlayHistory();
            mLoading = true;
        }
    }

    private void loadPlayHistory() {
        // The action bar progress is hidden again by the callback, on both success and failure.
        showActionBarProgress();
        String tmpl = "http://ws.audioscrobbler.com/2.0/?method=user.getrecenttracks&user=%s&extended=%d&limit=%d&page=%d&&api_key=YOUR_LASTFM_API_KEY&format=json";
        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale.
        // extended is fixed at 1 and limit at the page-size constant.
        String url = String.format(Locale.US, tmpl, mApp.getLastFMUsername(), 1, Const.LASTFM_TOTAL_ITEMS_30, mCurrentPage);
        // Asynchronous: the result arrives in mPlayHistoryCallback, which updates the paging
        // fields and the adapter.
        aq.ajax(url, JSONObject.class, mPlayHistoryCallback);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Tells MainActivity which navigation section is showing; other hosts are left alone.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onSectionAttached(5);
        }
    }

    /**
     * Handles each page response. A null JSON object is treated as a failure, and anything else is
     * parsed into tracks.
     */
    private AjaxCallback<JSONObject> mPlayHistoryCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            if (json == null) {
                mLoading = false;
                // No toast is shown when the status has no message or the fragment is detached.
                // Network errors get a generic string, and other failures show the status message.
                if (status.getMessage() != null
                        && getActivity() != null) {
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Toast.makeText(getActivity(),
                                R.string.network_error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(),
                                status.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Track recent;
                try {
                    if (json.has("recenttracks")) {

                        // The page counters are overwritten from "@attr", so onScroll compares
                        // against the server's values rather than its own count.
                        JSONObject attrRecent = json.getJSONObject("recenttracks").getJSONObject("@attr");

                        mCurrentPage = attrRecent.getInt("page");
                        mTotalPageCount = attrRecent.getInt("totalPages");

                        mTotalItemsCount = attrRecent.getInt("total");


                        JSONArray jsonTrackList = json.getJSONObject("recenttracks").getJSONArray("track");
                        if (jsonTrackList.length() > 0) {
                            for (int item = 0; item < jsonTrackList.length(); item++) {
                                JSONObject jsonRecentItem = jsonTrackList.getJSONObject(item);
                                String tmpl = "http://ws.audioscrobbler.com/2.0/?method=user.getrecenttracks&user=%s&extended=%d&limit=%d&page=%d&&api_key=YOUR_LASTFM_API_KEY&format=json";
                                recent = new Track(tmpl, jsonRecentItem);
                                // Entries for which Track produces no play time are not added, so
                                // a page can add fewer rows than the requested limit.
                                if (recent.getPlayedWhen() != null) {
                                    mAdapter.add(recent);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any parsing failure is logged and drops the rest of that page. Rows already
                    // added stay in the adapter.
                    Logger.debug(this, ex);
                }

            }

            // Runs after both outcomes, so the spinners always stop. The empty-history message
            // follows the adapter count, not the response.
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);
            if (mAdapter.getCount() > 0) {
                tvNoHistory.setVisibility(View.GONE);
            } else {
                tvNoHistory.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Drives multi-selection. Checked positions live in the ListView, so every action reads
     * lv.getCheckedItemPositions().
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_play_history_menu, menu);

            MenuItem itemDownload = menu.findItem(R.id.action_download);
            if (itemDownload != null) {
                // The download action is shown only when the application allows downloading.
                itemDownload.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu built in onCreateActionMode is never changed
            // afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            boolean ret = true;
            switch (item.getItemId()) {
                case R.id.action_favorite:

                    // Loving needs Last.fm sync enabled and an existing session. Otherwise nothing
                    // is sent, but the mode still finishes below.
                    if (mAdapter != null &&
                            mApp != null && mApp.isSyncLastFM()) {
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            final SparseBooleanArray arr = lv.getCheckedItemPositions();
                            if (arr != null) {
                                String trackName, artistName;

                                Track track;
                                int itemFromList;

                                // Keys are checked against their values because the array can hold
                                // false entries for rows that were unchecked.
                                for (int i = 0; i < arr.size(); i++) {
                                    itemFromList = arr.keyAt(i);
                                    if (arr.get(itemFromList)) {
                                        track = (Track) lv.getItemAtPosition(itemFromList);
                                        if (track != null && track.getArtist() != null
                                                && track.getName() != null) {
                                            artistName = track.getArtist();
                                            trackName = track.getName();
                                            // One task per checked track that has both an artist
                                            // and a name; rows missing either are skipped
                                            // silently.
                                            LastFMLoveTrackTask lastFmTask = new LastFMLoveTrackTask(session);
                                            lastFmTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                @Override
                                                public void onSuccess(String artist_track) {
                                                    // The success toast appears only if the fragment is
                                                    // still attached when the task reports back.
                                                    if (getView() != null && isAdded() && getActivity() != null) {
                                                        Toast.makeText(getActivity(),
                                                                getString(R.string.track_was_loved, artist_track),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFail(Exception e) {
                                                    // Failures without a message show nothing. The toast
                                                    // uses the application context rather than the
                                                    // activity.
                                                    if (getView() != null && isAdded() && getActivity() != null && mApp.getApplicationContext() != null) {
                                                        String message = e.getMessage();
                                                        if (message != null) {
                                                            Toast.makeText(mApp.getApplicationContext(),
                                                                    message,
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                            lastFmTask.execute(artistName, trackName);
                                        }

                                    }
                                }

                            }
                        }
                    }
                    mode.finish();
                    break;

                case R.id.action_download:
                    // Collects every checked row in position order and hands the whole list to
                    // downloadTracks in one call.
                    final SparseBooleanArray arr = lv.getCheckedItemPositions();
                    if (arr != null) {
                        Track track;
                        ArrayList<Track> trackList = new ArrayList<Track>();
                        int itemFromList;

                        for (int i = 0; i < arr.size(); i++) {
                            itemFromList = arr.keyAt(i);
                            if (arr.get(itemFromList)) {
                                track = (Track) lv.getItemAtPosition(itemFromList);
                                trackList.add(track);
                            }
                        }
                        downloadTracks(trackList);
                    }
                    mode.finish();
                    break;

                default:
                    ret = false;
                    break;
            }
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks and redrawing removes the selection highlight. Resetting
            // mActionMode makes clicks play tracks again.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    @Override
    protected void onSearchClearProgress() {
        super.onSearchClearProgress();
        // Removes any per-row progress indicator the adapter is showing.
        if (mAdapter != null) {
            mAdapter.clearProgressBar();
        }
    }

    @Override
    protected void onSearchNext() {
        super.onSearchNext();
        if (mAdapter != null) {
            // Advances playback within this list's adapter.
            mAdapter.playNext();
        }
    }

    @Override
    protected void onSearchFound(Track track) {
        super.onSearchFound(track);
        // The search result is played through this fragment's adapter and the list is redrawn.
        mAdapter.play(track);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

}
