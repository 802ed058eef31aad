/*
 * Shows a Last.fm user's loved tracks as a paged list and fetches further pages as the user
 * scrolls near the end. The user name from newInstance is read in onCreateView. onActivityCreated
 * then loads the first page, wires row clicks and registers a local receiver for player status
 * broadcasts. GetTracksTask fetches one page on a worker thread, updates the page-count fields
 * that onScroll reads, and appends rows to the adapter. A long press starts a multi-select action
 * mode whose menu loves the chosen tracks on Last.fm or downloads them.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.adapter.LastFMFriendTrackPlaylistAdapter;

import de.umass.lastfm.PaginatedResult;
import de.umass.lastfm.Session;
import de.umass.lastfm.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMFriendTrackPlaylistFragment extends BaseSearchableFragment implements AbsListView.OnScrollListener {

    /**
     * Rows from the end at which the next page is requested, used by the threshold test in
     * onScroll.
     */
    private int mVisibleThreshold = 5;
    /**
     * One-based page number passed to getLovedTracks; onScroll advances it once a finished load
     * has grown the list.
     */
    private int mCurrentPage = 1;
    /**
     * Item count after the last finished load; a total above it tells onScroll that the pending
     * load has landed.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because onActivityCreated already requests page 1, so onScroll cannot start a
     * second request before that one grows the list.
     */
    private boolean mLoading = true;
    /**
     * Once true, the threshold test in onScroll stops requesting pages.
     */
    private boolean mLastPage = false;
    /**
     * Overwritten with the size of the most recently fetched page.
     */
    private int mTotalItemsCount = 50;
    /**
     * Written from the worker thread by each finished request; stays 1 until the first response
     * arrives.
     */
    private int mTotalPageCount = 1;

    private ListView lv;
    private LastFMFriendTrackPlaylistAdapter mAdapter;
    private String mName;
    private ActionMode mActionMode;
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mMessageReceiver;
    /**
     * Set whenever a selection is toggled, so onDestroyActionMode redraws rows only if check marks
     * may have changed.
     */
    private boolean isWasChanged;


    /**
     * The name goes into the arguments bundle so it survives fragment recreation; onCreateView
     * reads it back under the same "name" key.
     */
    public static LastFMFriendTrackPlaylistFragment newInstance(String name) {
        LastFMFriendTrackPlaylistFragment mFragment = new LastFMFriendTrackPlaylistFragment();
        Bundle b = new Bundle();
        b.putString("name", name);
        mFragment.setArguments(b);
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lastfm_playlist, container, false);

        if(rootView != null){

            lv = (ListView)rootView.findViewById(R.id.listPlayItems);
            mAdapter = new LastFMFriendTrackPlaylistAdapter(getActivity(), R.layout.row_lastfm_friend_tracks_item);
            // Relies on the arguments set by newInstance; a fragment built another way would get
            // null arguments here.
            mName = getArguments().getString("name");

            lv.setAdapter(mAdapter);

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached after the view exists so that onScroll, which drives paging, starts receiving
        // list updates.
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Marks this fragment as the current play fragment, so the compareFragmentToPlay checks in
        // the receiver pass for it.
        mApp.setCurrentPlayFragment(this);

        // Loads page 1; the scroll logic counts this request as the pending load because mLoading
        // starts true.
        runGetAudio();
        mAdapter.setOnItemClickListener(new LastFMFriendTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position, Track item) {
                // A long press only starts selection when no action mode is open; during
                // selection, single taps toggle rows instead.
                if (mActionMode == null) {

                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);

                    Tools.vibrate(getActivity().getApplicationContext());

                    checkListViewActionItem(position);

                }
            }

            @Override
            public void onItemClick(int position, Track item) {
                if (mActionMode == null) {

                    // A track that already has a link plays at once; otherwise the row shows a
                    // progress bar and the track goes to updateTrackLink.
                    if (mAdapter != null) {
                        Track track = item;
                        if (track.isDownloadAvailable()) {
                            mAdapter.play(track);
                        } else {
                            mAdapter.setProgressBar(position);
                            updateTrackLink(track);
                        }
                    }

                } else {


                    // While the action mode is open, a tap toggles the row's selection instead of
                    // playing it.
                    checkListViewActionItem(position);
                }
            }

            // Toggles one row, then retitles the action mode from the count of checked rows or
            // closes it when none remain. For example, with two rows checked, unchecking one
            // leaves size 1 and the title "1 selected".
            private void checkListViewActionItem(int position) {
                SparseBooleanArray sparseBooleanArray = lv.getCheckedItemPositions();
                if (sparseBooleanArray != null) {
                    boolean val = !sparseBooleanArray.get(position);
                    lv.setItemChecked(position, val);
                    isWasChanged = true;


                    if (!val) {
                        // setItemChecked(false) leaves a false entry in the array, which would
                        // still count toward size(); deleting it keeps size equal to the number of
                        // checked rows.
                        lv.getCheckedItemPositions().delete(position);
                    }

                    sparseBooleanArray = lv.getCheckedItemPositions();
                    if (sparseBooleanArray.size() == 0) {
                        // Finishing runs onDestroyActionMode, which clears the checks and resets
                        // mActionMode.
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(sparseBooleanArray.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Broadcasts that arrive after the fragment is detached or its view is gone are
                // ignored.
                if (action != null && isAdded() && getView() != null) {
                    if (action.compareTo("service") == 0) {
                        if (mAdapter != null) {
                            // A missing status reads as -1 and falls through to the default
                            // branch.
                            int status = intent.getIntExtra("status", -1);
                            switch (status) {

                                // advance to the next track
                                case 1:
                                case 2:

                                    // Only the fragment registered as the current play fragment
                                    // reacts, so other list fragments receiving the same broadcast
                                    // do not also advance.
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        if (mAdapter != null) {
                                            Track track = mAdapter.getNextTrack();
                                            // getNextTrack gives null when there is nothing to
                                            // advance to, and then nothing plays.
                                            if(track!=null){
                                                if (track.isDownloadAvailable()) {
                                                    mAdapter.play(track);
                                                } else {
                                                    mAdapter.setProgressBar(mAdapter.getPosition(track));
                                                    updateTrackLink(track);
                                                }
                                            }
                                        }
                                    }

                                    break;

                                // check whether the user is in the US
                                case 5:

                                    // Runs an IP country lookup and shows a long toast only if the
                                    // result is "us" and the device is still online when the
                                    // result arrives.
                                    GetCountryByIPTask task = new GetCountryByIPTask();
                                    task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                        @Override
                                        public void onComplete(String country) {
                                            if (getActivity() != null && Tools.isOnline(getActivity())) {
                                                if (country.compareTo("us") == 0) {
                                                    Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                    // The lookup is started with the string resource as its only
                                    // argument.
                                    task.execute(getString(R.string.infodb_id));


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
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }


    /**
     * Covers both actions, but the receiver acts only on "service", so "update_link" intents reach
     * it and are dropped.
     */
    public IntentFilter getFilter() {
        IntentFilter mFilter = new IntentFilter("service");
        mFilter.addAction("update_link");
        return mFilter;
    }

    /**
     * Drives the selection mode: the menu is built once, and each action works on the rows checked
     * in the ListView.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_lastfm_friend_inside_menu, menu);

            MenuItem downloadItem = menu.findItem(R.id.action_download);
            // The download entry is shown only when mApp.isCanDownload() allows it.
            if (downloadItem != null) downloadItem.setVisible(mApp.isCanDownload());

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = true;

            switch (item.getItemId()) {
                // With Last.fm sync on and a session present, starts one love task per checked
                // track that has both artist and name. Each task reports with its own toast. The
                // mode closes whether or not anything was sent.
                case R.id.action_favorite:

                    if (mAdapter != null && mApp != null) {
                        if (mApp.isSyncLastFM()) {

                            Session session = mApp.getLastFMSession();

                            if (session != null) {

                                SparseBooleanArray sparseBooleanArray = lv.getCheckedItemPositions();
                                if (sparseBooleanArray != null) {
                                    for (int i = 0; i < sparseBooleanArray.size(); i++) {

                                        int key = sparseBooleanArray.keyAt(i);

                                        // keyAt yields list positions; get(key) skips any false
                                        // entries that remain in the array.
                                        if (sparseBooleanArray.get(key)) {

                                            Track selectedTrack = (Track) lv.getItemAtPosition(key);

                                            if (selectedTrack != null) {
                                                if (selectedTrack.getArtist() != null && selectedTrack.getName() != null) {

                                                    String artist = selectedTrack.getArtist();
                                                    String name = selectedTrack.getName();

                                                    LastFMLoveTrackTask loveTask = new LastFMLoveTrackTask(session);
                                                    loveTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                        @Override
                                                        public void onSuccess(String fullName) {
                                                            if (getView() != null && isAdded() && getActivity() != null) {
                                                                Toast.makeText(getActivity(), getString(R.string.track_was_loved, fullName), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFail(Exception e) {
                                                            // Failures with a null message show no toast; the
                                                            // toast uses the application context.
                                                            if (getView() != null && isAdded() && getActivity() != null) {
                                                                if (mApp.getApplicationContext() != null) {
                                                                    String err = e.getMessage();
                                                                    if (err != null) {
                                                                        Toast.makeText(mApp.getApplicationContext(), err, Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                    loveTask.execute(artist, name);

                                                }
                                            }


                                        }


                                    }
                                }
                            }
                        }


                    }


                    mode.finish();
                    break;

                // Collects every checked row into one list and hands it to downloadTracks, then
                // closes the mode.
                case R.id.action_download:

                    SparseBooleanArray sparseBooleanArray = lv.getCheckedItemPositions();
                    if (sparseBooleanArray != null) {

                        ArrayList<Track> items = new ArrayList<Track>();
                        for (int i = 0; i < sparseBooleanArray.size(); i++) {

                            int key = sparseBooleanArray.keyAt(i);

                            if (sparseBooleanArray.get(key)) {

                                Track track = (Track) lv.getItemAtPosition(key);

                                items.add(track);
                            }

                        }
                        downloadTracks(items);
                    }


                    mode.finish();
                    break;
                default:
                    // Returning false leaves unknown items unhandled by this mode.
                    result = false;
                    break;

            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clears every check when the mode closes, whether it ends by an action, by Back or
            // through checkListViewActionItem.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null && isWasChanged) mAdapter.notifyDataSetChanged();
            // Reset so the next long press can open a new mode.
            mActionMode = null;
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        if (mApp != null) {
            // Claims current play fragment again on return, so player broadcasts are handled here
            // after another screen had taken over.
            mApp.setCurrentPlayFragment(this);
        }

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Works in two phases. First, the pending load is marked done once the list grows, and the
     * page number advances. Second, a new load starts when the user nears the end. For example, if
     * page 1 brings 50 rows, total 50 > 0 sets mPreviousTotal to 50 and mCurrentPage to 2; page 2
     * is then fetched by the threshold test.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;

                mCurrentPage++;
                // mTotalPageCount is set by the last finished request; e.g. with 3 pages, once
                // mCurrentPage reaches 3 the check 3 + 1 > 3 marks the last page and fetches page
                // 3 here, since the threshold check below is skipped from then on. A page past
                // mTotalPageCount is not requested.
                if ((mCurrentPage + 1) > mTotalPageCount) {
                    mLastPage = true;
                    if (mCurrentPage <= mTotalPageCount) runGetAudio();
                }
            }
        }


        // With 50 rows, 10 visible and the first visible at 35: 50 - 10 = 40 <= 35 + 5 = 40, so
        // the next page is requested.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {

            runGetAudio();
            // The task runs asynchronously, so setting the flag right after starting it still
            // blocks further requests until the list grows.
            mLoading = true;
        }
    }

    /**
     * Each call builds a new task; the page number and user name are read when the worker runs,
     * not when the task is created.
     */
    protected void runGetAudio() {

        GetTracksTask task = new GetTracksTask();
        task.execute();
    }


    /**
     * Pairs with the registration in onActivityCreated, so the receiver does not outlive the view
     * it updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }

    }

    /**
     * Search hooks forward to the adapter: clear row progress bars, skip to the next track, or
     * play a found track and redraw.
     */
    @Override
    protected void onSearchClearProgress() {
        super.onSearchClearProgress();
        if (mAdapter != null) {
            mAdapter.clearProgressBar();
        }
    }

    @Override
    protected void onSearchNext() {
        super.onSearchNext();
        if (mAdapter != null) {
            mAdapter.playNext();
        }
    }

    @Override
    protected void onSearchFound(Track track) {
        super.onSearchFound(track);
        mAdapter.play(track);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one page of loved tracks. Each instance has its own executor, so the call can be
     * bounded by a timeout and interrupted.
     */
    private class GetTracksTask extends AsyncTask<Void, Void, Collection<Track>> {

        private final ExecutorService executor;
        private Future<Collection<Track>> mFuture;

        private GetTracksTask() {
            executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        }

        @Override
        protected Collection<Track> doInBackground(Void... params) {

            Collection<Track> tracks = null;

            try {
                mFuture = executor.submit(new Callable<Collection<Track>>() {
                    @Override
                    public Collection<Track> call() throws Exception {
                        // Fetches the requested page from the de.umass.lastfm library; the total
                        // page count it records is what the last-page test in onScroll compares
                        // against.
                        PaginatedResult<de.umass.lastfm.Track> pagedTracks = User.getLovedTracks(mName, mCurrentPage, "YOUR_LASTFM_API_KEY");
                        mTotalItemsCount = pagedTracks.getPageResults().size();
                        mTotalPageCount = pagedTracks.getTotalPages();
                        return Track.toCollection(pagedTracks.getPageResults());
                    }

                });

                // Waits at most 15 seconds; a timeout throws and is handled like any other
                // failure.
                tracks = mFuture.get(15, TimeUnit.SECONDS);

            } catch (Exception ex) {
                // Any failure, such as network, timeout or interruption, is logged and yields
                // null, which onPostExecute handles as a failed load.
                Logger.debug(this, ex);
            } finally {
                // shutdownNow interrupts a worker that is still running after a timeout and stops
                // the pool threads from lingering.
                executor.shutdownNow();
            }

            return tracks;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mFuture != null) {
                // Cancels the in-flight request with interruption, so a cancelled task does not
                // keep waiting on the network.
                mFuture.cancel(true);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again at the end of onPostExecute, including when the result is discarded.
            showActionBarProgress();
        }

        @Override
        protected void onPostExecute(Collection<Track> tracks) {


            // Results are dropped if the task was cancelled or the fragment is no longer attached,
            // but the progress bar is still hidden below.
            if (!isCancelled()) {

                if (getView() != null && isAdded()) {
                    if (tracks == null) {
                        // Lets a later scroll request the same page again.
                        mLoading = false;
                        // The no-connection toast appears only when the device is offline; other
                        // failures leave the list unchanged without a message.
                        if (getActivity() != null && !Tools.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (mAdapter != null) {
                            // Rows are appended in page order; the resulting growth in item count
                            // is what onScroll detects to finish the pending load.
                            for (Track item : tracks) {
                                mAdapter.add(item);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }


            }
            hideActionBarProgress();
            super.onPostExecute(tracks);
        }
    }
}
