/*
 * Shows the user's favorite tracks, taken from the application object's favorite list, in a list
 * the user can play from, multi-select, download or unlove on Last.fm. onActivityCreated builds
 * the adapter, wires its click events, marks this fragment as the current play fragment, then
 * fills the list and registers a local broadcast receiver that onDestroyView unregisters. Playback
 * commands arrive as "service" broadcasts and move the adapter only while the app reports this
 * fragment as the one playing. A long press opens a contextual action mode whose checked list
 * positions drive download and delete, and the search callbacks at the end feed link lookups back
 * into the adapter.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.FavoriteItem;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMUnloveTrackTask;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.adapter.PlaylistFavoriteTrackListAdapter;

import de.umass.lastfm.Session;

import java.util.ArrayList;

public class PlaylistFavoriteFragment extends BaseSearchableFragment {

    private RelativeLayout syncMsgPanel;
    private ListView lv;
    /**
     * Set by a successful Last.fm unlove so that onDestroyActionMode knows to refresh the adapter.
     */
    private boolean isWasChanged;
    /**
     * Non-null only while the contextual action mode is open; clicks toggle selection instead of
     * playing while it is set.
     */
    private ActionMode mActionMode;
    private TextView syncMsg;

    private Button btnSettings;
    private PlaylistFavoriteTrackListAdapter mAdapter;
    private ArrayList<FavoriteItem> mList;
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;

    private int mVisibleThreshold = 5;
    private int mCurrentPage = 1;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private boolean mLastPage = false;
    private int mTotalItemsCount = 50;
    private int mTotalPageCount = 1;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private AQuery aq;

    public static PlaylistFavoriteFragment newInstance() {
        return new PlaylistFavoriteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_favorite, container, false);

        // Only when inflation yields a view are the widget fields looked up; later methods use
        // them without null checks.
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listFavorite);
            syncMsgPanel = (RelativeLayout) rootView.findViewById(R.id.lastfm_sync_msg);
            syncMsg = (TextView) rootView.findViewById(R.id.msg);
            btnSettings = (Button) rootView.findViewById(R.id.btn_settings);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            tvNotFound = (TextView) rootView.findViewById(R.id.empty);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aq = new AQuery(getActivity());

        // The adapter must exist before initAdapterEvents and initFavorites run, because both use
        // mAdapter directly and runGetFavorites adds rows to it.
        mAdapter = new PlaylistFavoriteTrackListAdapter(
                getActivity(), R.layout.row_playlist_favorite_tracks_item);
        lv.setAdapter(mAdapter);
        initAdapterEvents();

        // Registering as the current play fragment is what lets the receiver's
        // compareFragmentToPlay checks pass for this list.
        mApp.setCurrentPlayFragment(this);

        initFavorites();
    }

    private void showConfigureFirst() {
        syncMsgPanel.setVisibility(View.VISIBLE);
        btnSettings.setVisibility(View.VISIBLE);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openSettingsPage();
            }
        });
        syncMsg.setText(R.string.favorite_sync_lastfm);
        // INVISIBLE rather than GONE keeps the list's layout space while the sync message panel
        // covers it.
        lv.setVisibility(View.INVISIBLE);
    }

    private void initFavorites() {
        lv.setVisibility(View.VISIBLE);
        syncMsgPanel.setVisibility(View.GONE);
        runGetFavorites();

        // Created per call and kept in a field so that onDestroyView can unregister the same
        // instance.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts can arrive after the fragment is detached; requiring isAdded and a
                // live view keeps the handler from touching widgets or resources that no longer
                // exist.
                if (action != null && isAdded() && getView() != null) {
                    if (action.compareTo("service") == 0 && mAdapter != null) {
                        // A missing status yields -1, which matches no case and is ignored.
                        int status = intent.getIntExtra("status", -1);
                        switch (status) {
                            case 1:
                            case 2:
                                // Statuses 1 and 2 both advance to the adapter's next track, and
                                // only when this fragment is the one playing.
                                if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter != null) {
                                    Track track = mAdapter.getNextTrack();
                                    if (track != null) {
                                        // A track with a usable download link plays at once;
                                        // otherwise its row shows a spinner and the link is
                                        // fetched first, the same path as a tap in onItemClick.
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
                            case 5:
                                // Status 5 does not require this fragment to be playing; it runs a
                                // country lookup and, if the device is online and the result
                                // equals "us", shows a long toast with the server error string.
                                GetCountryByIPTask task = new GetCountryByIPTask();
                                task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                    @Override
                                    public void onComplete(String result) {
                                        if (getActivity() != null && Tools.isOnline(getActivity())) {
                                            if (result.compareTo("us") == 0) {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getString(R.string.us_server_io_error),
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        }
                                    }
                                });
                                task.execute(getString(R.string.infodb_id));
                                break;
                        }
                    } else if (action.compareTo("update_link") == 0 && intent.hasExtra("track_uri") && mAdapter != null && getView() != null && isAdded()) {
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
        };

        // Registered on the activity's LocalBroadcastManager, so only broadcasts sent within this
        // app reach the receiver.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground reclaims the current play fragment slot and, when a
        // connection exists but no token is held yet, starts authorisation.
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if (mApp.checkConnection() && mApp.getZaycevToken() == null) {
                mApp.runZaycevAuth();
            }
        }
    }

    /**
     * The two actions here must match the strings the receiver compares against, or those
     * broadcasts will not be delivered.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("update_link");
        return filter;
    }

    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new PlaylistFavoriteTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // Only the first long press starts the action mode; later long presses are ignored
                // until it closes.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(final int position, Track track) {
                // Outside action mode a tap plays the track or fetches its link; inside action
                // mode it only toggles the row's checked state.
                if (mActionMode == null) {

                    if (mAdapter != null) {
                        if (track.isDownloadAvailable()) {
                            mAdapter.play(track);
                        } else {
                            mAdapter.setProgressBar(position);
                            updateTrackLink(track);
                        }
                        // Scrolling is posted so it runs after the list has handled the current
                        // event and any row change.
                        lv.post(new Runnable() {
                            public void run() {
                                lv.smoothScrollToPosition(position);
                            }
                        });
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    // The checked state is flipped by hand: an unchecked or absent position
                    // becomes checked and vice versa.
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        // Unchecked entries are deleted so that the array's size counts only
                        // checked rows; for example with rows 2 and 5 checked, tapping 5 removes
                        // key 5 and the title shows a count of 1.
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        // Unchecking the last row closes the action mode, and onDestroyActionMode
                        // then clears mActionMode.
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }


    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_favorite_fragment_menu, menu);

            MenuItem item = menu.findItem(R.id.action_download);
            if (item != null) {
                // The download item is shown only when the application reports that downloads are
                // allowed.
                item.setVisible(mApp.isCanDownload());
            }

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_download:
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        ArrayList<Track> target = new ArrayList<>();

                        // Positions holding false are skipped, so only rows still checked are
                        // collected, in ascending position order.
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);
                            if (positions.get(key)) {
                                Track track = (Track) lv.getItemAtPosition(key);
                                target.add(track);
                            }
                        }

                        downloadTracks(target);
                    }

                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_del:
                    boolean success = true;
                    // Deleting only unloves tracks on Last.fm, and does nothing unless Last.fm
                    // sync is on and a session exists; rows leave the list only after an unlove
                    // succeeds.
                    if (mAdapter != null && mApp.isSyncLastFM()) {
                        // Reset before the tasks start so that only successes from this delete
                        // mark the list as changed.
                        isWasChanged = false;
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            final SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();
                            if (checkedPositions != null) {
                                for (int i = 0; i < checkedPositions.size(); i++) {
                                    int key = checkedPositions.keyAt(i);
                                    if (checkedPositions.get(key)) {
                                        // Marked final because each task's listener removes this
                                        // exact track when its call succeeds.
                                        final Track track = (Track) lv.getItemAtPosition(key);

                                        LastFMUnloveTrackTask task = new LastFMUnloveTrackTask(session);
                                        task.setOnUnloveListener(new LastFMUnloveTrackTask.UnloveEvent() {
                                            @Override
                                            public void onSuccess() {
                                                if (getView() != null && isAdded() && getActivity() != null) {
                                                    isWasChanged = true;

                                                    // The success callback may run off the main thread,
                                                    // so removal from the adapter is posted to the
                                                    // list's thread.
                                                    lv.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAdapter.remove(track);
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onFail(Exception ex) {
                                                if (getActivity() != null) {
                                                    String err = ex.getMessage();
                                                    if (err != null) {
                                                        Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });

                                        // Tracks lacking an artist or title get a listener but
                                        // their task is never executed.
                                        if (track != null && track.getArtist() != null && track.getTitle() != null) {
                                            task.execute(track.getArtist(), track.getTitle());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return success;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            //noinspection ConstantConditions
            if (lv.getCheckedItemPositions() != null) {
                // Clearing the checked positions stops the next action mode from starting with
                // stale selections.
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null && isWasChanged) {
                mAdapter.notifyDataSetChanged();
            }
            // Nulling the mode lets the next long press start a new action mode and returns taps
            // to playing tracks.
            mActionMode = null;
        }
    };


    private void runGetFavorites() {
        mList = mApp.getFavoriteTrackList();
        // A null or empty favorite list shows the empty-state text; otherwise each FavoriteItem is
        // wrapped in a Track and appended to the adapter.
        if (mList == null || mList.size() == 0) {
            if (getActivity() != null) {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        } else {
            for (int i = 0; i < mList.size(); i++) {
                FavoriteItem item = mList.get(i);
                Track track = new Track(item);
                mAdapter.add(track);
            }
            tvNotFound.setVisibility(View.GONE);
        }

        hideActionBarProgress();
        pbLoad.setVisibility(View.INVISIBLE);

        // The final visibility follows the adapter's count, not the source list, so rows already
        // in the adapter keep the empty text hidden even when the source list is empty.
        if (mAdapter.getCount() > 0) {
            tvNotFound.setVisibility(View.GONE);
        } else {
            tvNotFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in initFavorites and stops broadcasts
        // from reaching a fragment without a view.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    protected void onInitVK() {
        // Retries the link lookup for a track whose update was held back, once the inherited VK
        // initialisation completes.
        if (mNotUpdatedTrack != null) {
            updateTrackLink(mNotUpdatedTrack);
        }
    }

    @Override
    protected void onSearchClearProgress() {
        super.onSearchClearProgress();
        if (mAdapter != null) {
            // Removes the loading spinner that onItemClick or the receiver set on a row while its
            // link was fetched.
            mAdapter.clearProgressBar();
        }
    }

    @Override
    protected void onSearchNext() {
        super.onSearchNext();
        if (mAdapter != null) {
            // Lets the adapter move on to its next track when the search step reports that it
            // should continue.
            mAdapter.playNext();
        }
    }

    @Override
    protected void onSearchFound(Track track) {
        super.onSearchFound(track);
        // The found track, now carrying a resolved link, is played, and the list is redrawn to
        // reflect its new state.
        mAdapter.play(track);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
