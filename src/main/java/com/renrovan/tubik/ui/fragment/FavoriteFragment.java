/*
 * Shows the Last.fm user's loved tracks as a list that loads more pages as you scroll, plays
 * tracks, and offers a multi-select mode for unloving or downloading them. When the activity is
 * created, the fragment builds the adapter and calls processCreation. That method does one of
 * three things: shows a settings prompt, waits for Last.fm auth and then runs again, or requests
 * page 1 and registers a local broadcast receiver. The AQuery callback appends the parsed tracks
 * and updates the page counters that onScroll reads to decide when to fetch the next page. The
 * receiver maps playback status codes and link updates onto the adapter, and onDestroyView
 * unregisters it.
 */
package com.renrovan.tubik.ui.fragment;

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
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMUnloveTrackTask;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.FavoriteTrackListAdapter;

import de.umass.lastfm.Session;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Избранные (loved) треки пользователя из Last.fm
 */
public class FavoriteFragment extends BaseSearchableFragment implements AbsListView.OnScrollListener {
    /**
     * The format arguments are the user name, the page size and the 1-based page number.
     * runGetFavorites fills them in with Locale.US so the numbers are formatted the same on every
     * device.
     */
    private final static String LASTFM_USER = "http://ws.audioscrobbler.com/2.0/?method=user.getlovedtracks&user=%s&limit=%d&page=%d&api_key=YOUR_LASTFM_API_KEY&format=json";

    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;
    private ListView lv;
    private FavoriteTrackListAdapter mAdapter;
    private RelativeLayout syncMsgPanel;
    private TextView syncMsg;
    private Button btnSettings;
    private ProgressBar pbLoad;
    private TextView tvNotFound;
    /**
     * Set to true by each successful unlove so onDestroyActionMode knows the adapter changed. It
     * is reset to false at the start of each delete batch.
     */
    private boolean isWasChanged;

    /**
     * Non-null only while the multi-select mode is open. While it is set, item clicks toggle
     * selection instead of playing.
     */
    private ActionMode mActionMode;
    /**
     * Number of rows left below the visible window at which onScroll requests the next page.
     */
    private int mVisibleThreshold = 5;
    private int mCurrentPage = 1;
    private int mPreviousTotal = 0;
    /**
     * Starts true because processCreation requests page 1 before any scroll, so onScroll treats
     * the first growth of the list as that page arriving.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;
    /**
     * Each response's total and totalPages attributes overwrite these fields.
     */
    private int mTotalItemsCount = 50;
    private int mTotalPageCount = 1;
    private AQuery aq;

    public FavoriteFragment() {
        super();
    }

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scroll events drive the paging logic in onScroll.
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aq = new AQuery(getActivity());
        mAdapter = new FavoriteTrackListAdapter(getActivity(), R.layout.row_favorite_tracks_item);
        lv.setAdapter(mAdapter);

        initAdapterEvents();

        // Marks this fragment as the target of playback commands; the receiver checks this with
        // compareFragmentToPlay before acting.
        mApp.setCurrentPlayFragment(this);

        processCreation();
    }

    /**
     * Picks one of three states. With sync off, it shows the settings prompt. With sync on but no
     * session, it starts auth and comes back here when auth finishes. With a session, it loads
     * favorites.
     */
    public void processCreation() {
        if (!mApp.isSyncLastFM()) {
            showConfigureFirst();
        } else {
            if (mApp.getLastFMSession() == null) {
                // On success the listener re-enters processCreation, which now finds a session and
                // reaches initFavorites. The guard drops the call if the view has already been
                // torn down.
                mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
                    @Override
                    public void onLastFMSessionExists() {
                        if (!isAdded() || getActivity() == null || getView() == null)
                            return;
                        processCreation();
                    }

                    @Override
                    public void onLastFMSessionFail(Exception ex) {
                        // A timeout gets a fixed message. Other failures show the exception text,
                        // or nothing when that text is null.
                        if (ex instanceof TimeoutException) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = ex.getMessage();
                            if (msg != null) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
                mApp.runLastFMAuth();
            } else {
                initFavorites();
            }
        }
    }

    private void showConfigureFirst() {
        syncMsgPanel.setVisibility(View.VISIBLE);
        btnSettings.setVisibility(View.VISIBLE);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openSettingsPage();
            }
        });
        syncMsg.setText(R.string.favorite_sync_lastfm);
        // INVISIBLE hides the list but keeps its layout space while the prompt is shown.
        lv.setVisibility(View.INVISIBLE);
    }

    private void initFavorites() {
        lv.setVisibility(View.VISIBLE);
        syncMsgPanel.setVisibility(View.GONE);

        // Page 1 is requested before the receiver below is registered, so broadcasts sent before
        // registration are not received.
        runGetFavorites();

        //интегрируем бродкастинг сообщений между воркером и адаптером
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;
                if (!isAdded() || getView() == null)
                    return;
                // Status values come from the intent's int extra, and a missing extra reads as -1,
                // which falls to the default case. Each branch also requires this fragment to be
                // the current play target.
                if (action.compareTo("service") == 0 && mAdapter != null) {
                    int status = intent.getIntExtra("status", -1);
                    switch (status) {
                        case 1:
                        case 2:
                            // Statuses 1 and 2 both advance to the adapter's next track. If that
                            // track has no download link, its row shows a spinner and the track
                            // goes through updateTrackLink first.
                            if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter != null) {
                                Track track = mAdapter.getNextTrack();
                                if (track != null) {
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
                            if (mApp.compareFragmentToPlay(getFragmentName()))
                                mAdapter.playPrevious();
                            break;
                        case 4:
                            if (mApp.compareFragmentToPlay(getFragmentName()))
                                mAdapter.pause();
                            break;
                        case 5:
                            // Status 5 looks up the country by IP. The toast appears only when the
                            // device is online and the country code is "us".
                            GetCountryByIPTask task = new GetCountryByIPTask();
                            task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                @Override
                                public void onComplete(String country) {
                                    if (getActivity() != null && Tools.isOnline(getActivity()) && country.compareTo("us") == 0) {
                                        Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            task.execute(getString(R.string.infodb_id));
                            break;
                        default:
                            break;
                    }
                } else if (action.compareTo("update_link") == 0) {
                    // Applies a resolved link to the adapter's selected track. A missing or empty
                    // URI leaves the track unchanged.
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
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mApp != null) {
            // Claims the play target again on resume, since another fragment may have taken it
            // meanwhile. It also starts runZaycevAuth when there is a connection but no token yet.
            mApp.setCurrentPlayFragment(this);
            //if zaycev.net ready to auth - run it here
            if (mApp.checkConnection() && mApp.getZaycevToken() == null) {
                mApp.runZaycevAuth();
            }
        }
    }

    public IntentFilter getFilter() {
        // Matches the two actions handled by the receiver: "service" and "update_link".
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("update_link");
        return filter;
    }

    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new FavoriteTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                if (mActionMode == null) {
                    // Starts the support action mode through the BaseActivity host, vibrates, and
                    // selects the pressed row as the first checked item.
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, Track track) {
                if (mActionMode == null) {
                    if (mAdapter != null) {
                        // Tracks that already have a link play at once; the others show a spinner
                        // while updateTrackLink resolves them.
                        if (track.isDownloadAvailable()) {
                            mAdapter.play(track);
                        } else {
                            mAdapter.setProgressBar(position);
                            updateTrackLink(track);
                        }

                        // The scroll is posted so it runs after the current click has been
                        // handled.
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

            // Toggles a row: it becomes checked only if it is currently unchecked. An unchecked
            // row's key is deleted so that size() counts only selected rows. Example: with rows 2
            // and 5 checked, tapping 5 leaves a size of 1 and a title of "1 selected"; tapping 2
            // after that empties the array and finishes the mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray array = lv.getCheckedItemPositions();
                if(array == null)
                    return;
                boolean value = false;

                if (!array.get(position))
                    value = !value;

                lv.setItemChecked(position, value);

                if (!value) {
                    lv.getCheckedItemPositions().delete(position);
                }

                array = lv.getCheckedItemPositions();
                if (array.size() == 0) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(array.size() + " " + getString(R.string.selected));
                }
            }
        });
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.context_favorite_fragment_menu, menu);
            //скрываем кнопку download
            MenuItem item = menu.findItem(R.id.action_download);
            if (item != null)
                item.setVisible(mApp.isCanDownload());
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            SparseBooleanArray array;
            switch (item.getItemId()) {
                case R.id.action_del:
                    if (mAdapter != null && mApp.isSyncLastFM()) {
                        // Starts false so only successes from this batch count.
                        isWasChanged = false;
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            array = lv.getCheckedItemPositions();
                            if (array != null) {
                                for (int i = 0; i < array.size(); i++) {
                                    // The keys are list positions. A key can map to false after
                                    // being unchecked, so the value is checked before use.
                                    int key = array.keyAt(i);

                                    if (array.get(key)) {
                                        final Track track = (Track) lv.getItemAtPosition(key);
                                        LastFMUnloveTrackTask task = new LastFMUnloveTrackTask(session);
                                        task.setOnUnloveListener(new LastFMUnloveTrackTask.UnloveEvent() {
                                            @Override
                                            public void onSuccess() {
                                                if (getView() == null || !isAdded() || getActivity() == null)
                                                    return;
                                                isWasChanged = true;
                                                // The removal is posted to the list so the adapter
                                                // changes on the UI thread.
                                                lv.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mAdapter.remove(track);
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFail(Exception ex) {
                                                if (getActivity() == null)
                                                    return;
                                                String msg = ex.getMessage();
                                                if (msg != null)
                                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        // A track with no artist or no name is skipped: its task
                                        // is built but never executed.
                                        if (track != null && track.getArtist() != null && track.getName() != null)
                                            task.execute(track.getArtist(), track.getName());
                                    }
                                }
                            }
                        }
                    }

                    // The mode closes right away. Rows are removed later, as each task reports
                    // success.
                    mode.finish();
                    return true;
                case R.id.action_download:
                    array = lv.getCheckedItemPositions();
                    if(array != null){
                        ArrayList<Track> target = new ArrayList<>();
                        for (int i = 0; i < array.size(); i++) {
                            int key = array.keyAt(i);
                            // get the object by the key.
                            if (array.get(key)) {
                                Track track = (Track) lv.getItemAtPosition(key);
                                target.add(track);
                            }
                        }
                        // All checked tracks go to downloadTracks as a single list.
                        downloadTracks(target);
                    }

                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the selection so the next action mode starts empty.
            if (lv.getCheckedItemPositions() != null)
                lv.getCheckedItemPositions().clear();

            if(mAdapter != null && isWasChanged)
                mAdapter.notifyDataSetChanged();

            // Clearing this lets clicks play tracks again and lets a long press open a new mode.
            mActionMode = null;
        }
    };

    private AjaxCallback<JSONObject> mFavoritesCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if (json != null) {
                try {
                    if (json.has("lovedtracks")) {
                        JSONObject attr = json.getJSONObject("lovedtracks").getJSONObject("@attr");
                        // The response's own page number replaces the local counter, keeping it in
                        // step with what the server returned.
                        mCurrentPage = attr.getInt("page");
                        mTotalPageCount = attr.getInt("totalPages");
                        mTotalItemsCount = attr.getInt("total");

                        JSONArray recentArr = json.getJSONObject("lovedtracks").getJSONArray("track");
                        if (recentArr.length() > 0) {
                            JSONObject jsonRecentItem;

                            for (int i = 0; i < recentArr.length(); i++) {
                                jsonRecentItem = recentArr.getJSONObject(i);
                                Track loved = new Track(LASTFM_USER, jsonRecentItem);
                                // Items with no played-when value are not added to the list.
                                if (loved.getPlayedWhen() != null) {
                                    mAdapter.add(loved);
                                }
                            }
                            tvNotFound.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    // Parse errors are logged. The list visibility below still runs, so the
                    // empty label appears if nothing was added.
                    Logger.debug(this, e);
                    // If the failed page added no rows beyond the previous total, clearing
                    // mLoading lets a later scroll request it again.
                    if (mAdapter.getCount() <= mPreviousTotal) mLoading = false;
                }
            } else {
                // With no JSON at all, loading ends so scrolling can retry. A network error gets a
                // fixed message, and any other error shows the status text.
                mLoading = false;
                if (status.getMessage() != null) {
                    if (getActivity() != null) {
                        if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                }
            }

            //снимаем анимацию с загрузки
            hideActionBarProgress();
            // Hides both progress indicators whatever the outcome of the request.
            pbLoad.setVisibility(View.INVISIBLE);

            // The empty label depends only on whether the adapter holds rows, including rows from
            // earlier pages.
            if (mAdapter.getCount() > 0) {
                tvNotFound.setVisibility(View.GONE);
            } else {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        }
    };

    private void runGetFavorites() {
        // mCurrentPage selects the page. The response then overwrites it, and onScroll advances
        // it.
        String url = String.format(Locale.US, LASTFM_USER, mApp.getLastFMUsername(), Const.LASTFM_TOTAL_ITEMS_30, mCurrentPage);
        aq.ajax(url, JSONObject.class, mFavoritesCallback);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * Подгрузка следующей страницы избранного при прокрутке списка
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A grown list means the previous page arrived. It closes the load and advances the page
        // counter, and when the next page would pass mTotalPageCount it marks the last page and
        // issues one final request if that page exists.
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;
            // Example with 3 pages: page 1 arrives, mCurrentPage becomes 2, and 3 > 3 is false. A
            // scroll near the end loads page 2. When it arrives, mCurrentPage becomes 3, 4 > 3
            // sets mLastPage, and page 3 is fetched here. After that, no further request is made.
            if (mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                if (mCurrentPage <= mTotalPageCount) runGetFavorites();
            }
        }

        if (!mLastPage) {
            // Fires when the rows below the window are within the threshold. With 30 rows, 10
            // visible and the first visible at 15: 30 - 10 = 20 <= 5 + 15 = 20, so the next page
            // is requested.
            if (!mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
                runGetFavorites();
                mLoading = true;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The manager is set only in initFavorites, so nothing is unregistered when favorites were
        // never loaded.
        if (mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onInitVK() {
        // Retries link resolution for the track that was left without a link before the base
        // class's onInitVK callback fired.
        if (mNotUpdatedTrack != null)
            updateTrackLink(mNotUpdatedTrack);
    }

    @Override
    protected void onSearchClearProgress() {
        super.onSearchClearProgress();

        if (mAdapter != null) {
            // Removes any row spinner once the base search stops showing progress.
            mAdapter.clearProgressBar();
        }
    }

    @Override
    protected void onSearchNext() {
        super.onSearchNext();
        if (mAdapter != null) {
            // Moves playback to the next track in the adapter.
            mAdapter.playNext();
        }
    }

    @Override
    protected void onSearchFound(Track track) {
        super.onSearchFound(track);
        //обновляем адаптер
        mAdapter.play(track);
        // Refreshes the rows so the found track's updated state is drawn.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
}
