/*
 * Shows the user's loved tracks, fetched page by page from the Last.fm web service, in a list
 * where they can be played, downloaded or unloved several at a time. After the activity is
 * created, processCreation does one of three things: it asks for Last.fm setup, it waits for a
 * Last.fm session, or it calls initFavorites, which requests the first page and registers a local
 * broadcast receiver for player events. onScroll and mFavoritesCallback share the paging fields to
 * ask for more pages as the list nears its end. Tracks without a playable link are resolved
 * through the SearchManager kept in searchManager, which is stopped before each new search and
 * when the view is destroyed.
 */
package com.renrovan.tubik.fragments;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.adapters.FavoriteTrackListAdapter;
import com.renrovan.tubik.player.MusicService;
import com.renrovan.tubik.tasks.GetCountryByIPTask;
import com.renrovan.tubik.tasks.LastFMUnloveTrackTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SearchManager;
import com.renrovan.tubik.tools.SettingsManager;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.Track;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;

import de.umass.lastfm.Session;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own list's scrolling so onScroll can drive paging. The list, adapter and panels
 * are usable only after onCreateView and onActivityCreated have run.
 */
public class FavoriteFragment extends BaseFragment implements
        AbsListView.OnScrollListener {

    private AQuery aq;
    private FavoriteTrackListAdapter mAdapter;
    private LocalBroadcastManager mBroadcastManager;
    private ListView lv;
    private ProgressBar pbLoad;
    /**
     * Example: with 30 rows, 10 visible and the first visible row at 16, 30 - 10 = 20 is at most
     * 16 + 5 = 21, so onScroll asks for the next page.
     */
    private int mVisibleThreshold = 5; // The minimum amount of items to have below your current scroll position
    /**
     * Advanced by onScroll, then overwritten with the page number the response reports.
     */
    private int mCurrentPage = 1;
    private int mPreviousTotal = 0; // The total number of items in the dataset after the last load
    /**
     * Starts true so that the first onScroll after the first page arrives, when the row count
     * rises above 0, records that page as loaded.
     */
    private boolean mLoading = true; // True if we are still waiting for the last set of data to load.
    /**
     * Once set, the second branch of onScroll sends no more requests.
     */
    private boolean mLastPage = false;
    private int mTotalItemsCount = 50;
    /**
     * Taken from the response's totalPages attribute and compared in onScroll to decide whether
     * the last page has been reached.
     */
    private int mTotalPageCount = 1;
    private BroadcastReceiver mMessageReceiver;
    private ActionMode mActionMode;
    private RelativeLayout syncMsgPanel;
    private TextView syncMsg;
    private Button btnSettings;
    /**
     * Set by a successful unlove and read in onDestroyActionMode to decide whether to refresh the
     * list.
     */
    private boolean isWasChanged;
    /**
     * A track whose link could not be resolved because sync was off, kept so onInitVK can retry
     * it.
     */
    private Track mNotUpdatedTrack;
    private SearchManager searchManager;
    private TextView tvNotFound;
    /**
     * Drives the contextual bar opened by a long press. Its actions act on the list's checked
     * positions.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_favorite_fragment_menu, menu);

            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if(downloadItem != null) {
                // Downloading is offered only when the app reports that downloads are allowed.
                downloadItem.setVisible(mApp.isCanDownload());
            }

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was left unchanged.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_del:
                    // Rows are unloved only when Last.fm sync is on and a session exists;
                    // otherwise the bar just closes.
                    if(mAdapter != null && mApp.isSyncLastFM()) {
                        // Reset so that onDestroyActionMode refreshes the list only if this round
                        // removed something.
                        isWasChanged = false;
                        Session session = mApp.getLastFMSession();
                        if(session != null) {
                            // The array can hold false entries for positions that were unchecked,
                            // so each value is tested rather than trusting the key alone.
                            SparseBooleanArray checked = lv.getCheckedItemPositions();
                            if(checked != null) {
                                for(int i = 0; i < checked.size(); i++) {
                                    int pos = checked.keyAt(i);
                                    boolean isChecked = checked.get(pos);
                                    if (isChecked){
                                        // Captured as final so the listener removes exactly this
                                        // row once Last.fm confirms the unlove.
                                        final Track track = (Track)lv.getItemAtPosition(pos);
                                        LastFMUnloveTrackTask task = new LastFMUnloveTrackTask(session);
                                        task.setOnUnloveListener(new LastFMUnloveTrackTask.UnloveEvent() {
                                            @Override
                                            public void onSuccess() {
                                                // The task can finish after the fragment has left
                                                // the screen, so the row is removed only while the
                                                // view and activity still exist.
                                                if(getView() != null && isAdded() && getActivity() != null) {
                                                    isWasChanged = true;
                                                    // The removal is posted to the list's message queue,
                                                    // so the adapter changes on the thread that owns the
                                                    // list.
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
                                                if(getActivity() != null) {
                                                    String errMsg = ex.getMessage();
                                                    if(errMsg != null) {
                                                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });
                                        // The task runs only when artist and name are both
                                        // present; otherwise the listener built above is never
                                        // used.
                                        if(track != null && track.getArtist() != null && track.getName() != null) {
                                            task.execute(track.getArtist(), track.getName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The unlove tasks finish later, so rows disappear afterwards through the
                    // posted removal, not here.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_download:
                    // Gathers the checked tracks in position order for a single download search.
                    SparseBooleanArray tracks = lv.getCheckedItemPositions();
                    if(tracks != null) {
                        ArrayList<Track> target = new ArrayList<Track>();
                        for(int i = 0; i < tracks.size(); i++) {
                            int pos = tracks.keyAt(i);
                            boolean isChecked = tracks.get(pos);
                            if (isChecked){
                                Track track = (Track)lv.getItemAtPosition(pos);
                                target.add(track);
                            }
                        }
                        downloadTracks(target);
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks makes the next action mode start with nothing selected.
            if(lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }

            if(mAdapter != null && isWasChanged) {
                mAdapter.notifyDataSetChanged();
            }

            // Clearing this field lets the next long press open a new action mode, and lets plain
            // clicks play tracks again.
            mActionMode = null;
        }
    };

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    public FavoriteFragment() {}

    @Override
    public void onAttach(Activity activity) {
        // The cast means the fragment must be hosted by MainActivity, which is told that section 3
        // is now shown.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts in to options menu callbacks for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite,
                container, false);
        // The view fields are assigned only here; later methods use them without null checks.
        if(rootView != null){
            lv = (ListView)rootView.findViewById(R.id.listFavorite);
            syncMsgPanel = (RelativeLayout)rootView.findViewById(R.id.lastfm_sync_msg);
            syncMsg = (TextView)rootView.findViewById(R.id.msg);
            btnSettings = (Button)rootView.findViewById(R.id.btn_settings);
            pbLoad = (ProgressBar)rootView.findViewById(R.id.progressBar);
            tvNotFound = (TextView)rootView.findViewById(R.id.empty);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scrolling is hooked up once the view exists, so onScroll can read and update the paging
        // state.
        lv.setOnScrollListener(this);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: the adapter and its click handlers must exist before processCreation
        // can start a request whose callback adds rows.
        aq = new AQuery(getActivity());
        mAdapter = new FavoriteTrackListAdapter(getActivity(), R.layout.row_favorite_tracks_item);
        lv.setAdapter(mAdapter);
        initAdapterEvents();
        // Registers this fragment as the current player list so broadcasts and
        // compareFragmentToPlay treat it as the active one.
        mApp.setCurrentPlayFragment(this);
        processCreation();
    }

    /**
     * Chooses among setup prompt, Last.fm login and loading favorites. The method is public so the
     * session listener below can run it again.
     */
    public void processCreation(){
        if(mApp.isSyncLastFM()) {
            if(mApp.getLastFMSession() == null) {
                // When the session later becomes available, this listener calls processCreation
                // again, which then takes the initFavorites branch.
                mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
                    @Override
                    public void onLastFMSessionExists() {
                        if(isAdded() && getView() != null && getActivity() != null) {
                            processCreation();
                        }
                    }

                    @Override
                    public void onLastFMSessionFail(Exception e) {
                        // A timeout gets its own message; other failures show their message only
                        // when one is present.
                        if(e instanceof TimeoutException) {
                            if(getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errMsg = e.getMessage();
                            if(errMsg != null && getActivity() != null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                mApp.runLastFMAuth();
            } else {
                initFavorites();
            }
        } else {
            showConfigureFirst();
        }
    }

    /**
     * Hides the list and shows a panel whose button opens the settings page.
     */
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
        lv.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the list and requests the first page, then starts listening for service and link
     * broadcasts.
     */
    private void initFavorites() {
        lv.setVisibility(View.VISIBLE);
        syncMsgPanel.setVisibility(View.GONE);
        runGetFavorites();
        mMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && isAdded() && getView() != null) {
                    // For the "service" action, the status extra selects the response. 1 and 2
                    // advance to the next track, 3 goes back, 4 pauses and 5 starts a country
                    // lookup. -1 means no status was sent and matches no case.
                    if(action.compareTo("service") == 0 && mAdapter != null) {
                        int status = intent.getIntExtra("status", -1);
                        switch (status) {
                            case 1:
                            case 2:
                                // Player commands are handled only when this fragment is the one
                                // that is playing.
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    if(mAdapter != null) {
                                        Track track = mAdapter.getNextTrack();
                                        if(track != null) {
                                            // A track with no downloadable link gets a progress
                                            // bar on its row while updateTrackLink searches for
                                            // one.
                                            if(track.isDownloadAvailable()) {
                                                mAdapter.play(track);
                                            } else {
                                                mAdapter.setProgressBar(mAdapter.getPosition(track));
                                                updateTrackLink(track);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    mAdapter.playPrevious();
                                }
                                break;
                            case 4:
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    mAdapter.pause();
                                }
                                break;
                            case 5:
                                // The country lookup shows a server error message only while
                                // online and only when the result is "us".
                                GetCountryByIPTask getCountry = new GetCountryByIPTask();
                                getCountry.setOnResultListener(new GetCountryByIPTask.OnResultListener(){
                                    @Override
                                    public void onComplete(String result) {
                                        if(getActivity() != null && Tools.isOnline(getActivity())) {
                                            if(result.compareTo("us") == 0) {
                                                Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                                getCountry.execute(getString(R.string.infodb_id));
                                break;
                        }
                    } else if(action.compareTo("update_link") == 0 && intent.hasExtra("track_uri") && mAdapter != null
                            && getView() != null && isAdded()) {
                        // An "update_link" broadcast replaces the selected track's URL, but only
                        // with a non-empty track_uri.
                        Track track = mAdapter.getSelectedTrack();
                        if(track != null) {
                            String trackUri = intent.getStringExtra("track_uri");
                            if(trackUri != null && trackUri.length() > 0) {
                                track.setURL(trackUri);
                            }
                        }
                    }
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is registered with the two actions from getFilter and removed in
        // onDestroyView.
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mApp != null) {
            mApp.setCurrentPlayFragment(this);
            // When a connection exists but there is no Zaycev token yet, authorization is started
            // on every resume.
            if(mApp.checkConnection() && mApp.getZaycevToken() == null) {
                mApp.runZaycevAuth();
            }
        }
    }

    /**
     * Matches the two actions handled by the receiver in initFavorites.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("update_link");
        return filter;
    }

    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new FavoriteTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press starts the action mode only if none is running, vibrates, and then
                // checks the pressed row.
                if(mActionMode == null) {
                    mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(final int position, Track track) {
                // Outside action mode a click plays the track, or resolves its link first. Inside
                // action mode it toggles the row's check.
                if(mActionMode == null) {
                    if(mAdapter != null) {
                        if(track.isDownloadAvailable()) {
                            mAdapter.play(track);
                        } else {
                            mAdapter.setProgressBar(position);
                            updateTrackLink(track);
                        }
                        // The scroll is posted, so it runs after the click's adapter changes have
                        // been handled.
                        lv.post(new Runnable() {
                            @Override
                            public void run() {
                                lv.smoothScrollToPosition(position);
                            }
                        });
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Toggles one row. Unchecked entries are deleted from the array, so its size counts
            // only checked rows. Example: with rows 2 and 5 checked, tapping 5 leaves one entry
            // and the title shows 1. Tapping 2 after that leaves zero entries and finishes the
            // mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                if(checked != null) {
                    boolean selectItem = !checked.get(position);
                    lv.setItemChecked(position, selectItem);
                    if(!selectItem) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    checked = lv.getCheckedItemPositions();
                    if(checked.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(String.valueOf(checked.size()) + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    /**
     * Asks Last.fm for the page in mCurrentPage, with a page size of Const.LASTFM_TOTAL_ITEMS_30
     * rows for the configured user. The JSON reply goes to mFavoritesCallback.
     */
    private void runGetFavorites() {
        String url = String.format("http://ws.audioscrobbler.com/2.0/?method=user.getlovedtracks&user=%s&limit=%d&page=%d&api_key=YOUR_LASTFM_API_KEY&format=json",
                mApp.getLastFMUsername(),
                Const.LASTFM_TOTAL_ITEMS_30,
                mCurrentPage);
        aq.ajax(url, JSONObject.class, mFavoritesCallback);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do
    }

    /**
     * Worked case: the first page of 30 rows arrives while mLoading is true and mPreviousTotal is
     * 0. mLoading turns false, mPreviousTotal becomes 30 and mCurrentPage becomes 2. If totalPages
     * is 2, then 2 + 1 > 2, so mLastPage is set and page 2 is requested right away. Otherwise the
     * second branch waits until the threshold is crossed.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;
            if(mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                runGetFavorites();
            }
        }
        // Each request sets mLoading again, so the first branch records the next rise in row count
        // before any further page is asked for.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + mVisibleThreshold)) {
            runGetFavorites();
            mLoading = true;
        }
    }

    /**
     * Reads the page, totalPages and total attributes from lovedtracks.@attr, then appends each
     * track entry whose played-when value is present.
     */
    private AjaxCallback<JSONObject> mFavoritesCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if(json != null){
                try {
                    if(json.has("lovedtracks")) {
                        JSONObject info = json.getJSONObject("lovedtracks").getJSONObject("@attr");
                        mCurrentPage = info.getInt("page");
                        mTotalPageCount = info.getInt("totalPages");
                        mTotalItemsCount = info.getInt("total");
                        JSONArray recentArr = json.getJSONObject("lovedtracks").getJSONArray("track");
                        if(recentArr.length() > 0) {
                            for(int i = 0; i < recentArr.length(); i++) {
                                JSONObject jsonRecentItem = recentArr.getJSONObject(i);
                                Track track = new Track("http://ws.audioscrobbler.com/2.0/?method=user.getlovedtracks&user=%s&limit=%d&page=%d&api_key=YOUR_LASTFM_API_KEY&format=json", jsonRecentItem);
                                if(track.getPlayedWhen() != null) {
                                    mAdapter.add(track);
                                }
                            }
                            tvNotFound.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // A malformed response is logged. The rows already added stay in the
                    // list.
                    Logger.debug(this, e);
                    // mLoading is cleared only when no rows were added beyond mPreviousTotal, so
                    // scrolling can request the page again.
                    if(mAdapter.getCount() <= mPreviousTotal) {
                        mLoading = false;
                    }
                }
            } else if(status.getMessage() != null && getActivity() != null){
                mLoading = false;
                if(status.getCode() == AjaxStatus.NETWORK_ERROR) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                }
                tvNotFound.setVisibility(View.VISIBLE);
            }
            // Whatever the outcome, the progress indicators are hidden and the empty label follows
            // the adapter's row count.
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);
            if(mAdapter.getCount() > 0) {
                tvNotFound.setVisibility(View.GONE);
            } else {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearSearchManager();
        // mBroadcastManager stays null if initFavorites never ran, for example when Last.fm sync
        // is off.
        if(mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    private void clearSearchManager() {
        if(searchManager != null) {
            searchManager.stop();
        }
    }

    @Override
    protected void onInitVK() {
        if(mNotUpdatedTrack != null) {
            updateTrackLink(mNotUpdatedTrack);
        }
    }

    /**
     * Stops any running search first. With sync on, it searches for a playable copy of the track.
     * With both sync and VK sync off, it flips mNotUpdatedTrack between this track and null, then
     * offers the VK settings.
     */
    private void updateTrackLink(final Track track) {
        clearSearchManager();
        if(getActivity() != null && mApp.isSyncOn()) {
            searchManager = new SearchManager(getActivity());
            searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
                // Set by onProgress and read by onStop to tell whether the search produced a
                // track.
                public boolean isFonded;
                @Override
                public void onStart() {
                    if(getActivity() != null) {
                        if(!Tools.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        } else {
                            showActionBarProgress();
                        }
                    }
                }

				@Override
				public void onStop() {
                    // The end of the search is handled on the UI thread. When nothing was found,
                    // it may show a not-found message, controlled by the show_track_not_found
                    // setting, and it skips to the next track when VK sync is on.
                    hideActionBarProgress();
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mAdapter != null) {
                                    mAdapter.clearProgressBar();
                                    if (!isFonded) {
                                        if (SettingsManager.isValue(getActivity(), "show_track_not_found", true)) {
                                            Toast.makeText(mApp, String.format(
                                                    getActivity().getString(R.string.track_not_found),
                                                    track.getFullTitle()), Toast.LENGTH_LONG).show();
                                        }
                                        if (mApp.isSyncVK()) {
                                            mAdapter.playNext();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

				@Override
				public void onProgress(Track track) {
                    // A found track is played at once, and the flag stops onStop from reporting it
                    // as not found.
                    mAdapter.play(track);
                    isFonded = true;
                    if(mAdapter != null) { mAdapter.notifyDataSetChanged(); }
				}

                @Override
                public void onFail(String errorMessage) {
                    // On failure only the progress indicators are cleared, with no message shown.
                    hideActionBarProgress();
                    if(getActivity() != null) {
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
            searchManager.run(track);
        } else if(!mApp.isSyncVK() && getActivity() != null) {
            if(mNotUpdatedTrack == null) {
                mNotUpdatedTrack = track;
            } else {
                mNotUpdatedTrack = null;
            }
            confirmGoToVKSettings();
        }
    }

    /**
     * Searches for each selected track. Every result that has a URL is sent to MusicService as a
     * download request carrying its URL, name and artist.
     */
    private void downloadTracks(ArrayList<Track> tracks) {
        clearSearchManager();
        if(getActivity() != null && mApp.isSyncOn()) {
            searchManager = new SearchManager(getActivity());
            searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
                public boolean isFonded;
                @Override
                public void onStart() {
                    if(getActivity() != null) {
                        if(!Tools.isOnline(getActivity())) {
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
                public void onProgress(Track track) {
                    isFonded = true;
                    Intent intent = new Intent(mApp, MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                    // Results without a URL start no download.
                    if (track != null && track.getURL() != null) {
                        intent.putExtra("track_uri", track.getURL());
                        intent.putExtra("track_name", track.getName());
                        intent.putExtra("track_artist", track.getArtist());
                        mApp.startService(intent);
                    }
                }

                @Override
                public void onFail(String errorMessage) {
                }
            });
            // The whole selection is passed to one search run, which calls onProgress once for
            // each result.
            searchManager.run(tracks);
        } else if(!mApp.isSyncVK() && getActivity() != null) {
            confirmGoToVKSettings();
        }
    }
}
