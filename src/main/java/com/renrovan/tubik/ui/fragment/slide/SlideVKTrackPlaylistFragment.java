/*
 * Shows the signed-in user's VK audio list as an endlessly paged list view with a sliding player
 * panel, and drives playback through MusicService. Pages are fetched with VK API audio requests
 * whose offset comes from the paging fields. onScroll decides when the next page is needed, and
 * runGetAudio appends the results to the adapter, creating it on the first non-empty page.
 * Playback state comes back through local broadcasts: the receiver updates the seek bar and panel
 * buttons, and moves the adapter only while this fragment is the one playing. Long-pressing a row
 * opens a contextual bar for loving tracks on Last.fm, downloading them, or deleting them from VK.
 * Views are bound in onCreateView, and onUpdateActiveFragment must run after that because it
 * attaches click handlers to those views.
 */
package com.renrovan.tubik.ui.fragment.slide;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.task.TrackDetailsTask;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.VKTrackPlaylistAdapter;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import de.umass.lastfm.Session;

import java.util.ArrayList;

public class SlideVKTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener{
    /**
     * Created by runGetAudio when the first non-empty page arrives. While it is null,
     * onUpdateActiveFragment treats the fragment as never shown and attaches its events from
     * scratch.
     */
    private VKTrackPlaylistAdapter mAdapter;
    /**
     * Tracks listview
     */
    private ScrollDetectingListView lv;
    /**
     * Message when tracks is empty
     */
    private TextView tvNotFound;
    /**
     * Progress Bar draw when data loads asynchronous
     */
    private ProgressBar pbLoad;

    /**
     * Play and Pause are shown one at a time; the receiver swaps them when the service reports a
     * status.
     */
    private ImageView btnPause;
    private ImageView btnPlay;
    private ImageView btnPrev;
    private ImageView btnNext;
    private ImageButton btnLyrics;
    private ImageButton btnComments;
    private ImageButton btnShare;
    private ImageView btnRandom;
    private ImageView btnRepeat;
    private ImageView btnVKLogin;

    /**
     * Seek bar named as progress bar
     */
    private SeekBar seek;
    private TextView tvTotalTime;
    private TextView tvCurrentTime;

    /**
     * Filled by showTrackDetails. The bitrate, size and duration labels stay hidden until
     * TrackDetailsTask returns a value for them.
     */
    private TextView slideTrackBitrate;
    private TextView slideTrackName;
    private TextView slideTrackDuration;
    private TextView slideTrackSize;
    private ImageView ivPlayer;
    private ImageView ivYoutube;
    /**
     * Hidden until a track is selected. Its state also decides whether seek updates are switched
     * on or off.
     */
    private SlidingUpPanelLayout trackSlidePanel;
    /**
     * Built once in the constructor, before any view exists. Its methods only run after a
     * long-press, by which time lv and mApp are set.
     */
    private ActionMode.Callback mActionModeCallback;
    /**
     * Non-null only while the contextual bar is open. While it is set, a row click toggles the
     * selection instead of playing the track; onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;

    private BroadcastReceiver mMessageReceiver;
    /**
     * Set in initReceiver and nulled in detachReceiver. The seek helpers check it, so they send
     * nothing while the receiver is detached.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Counts the retries and re-authorisations made by runGetAudio's error handler, and is checked
     * against that handler's MAX_TRY.
     */
    private int mTryCount;
    /**
     * Endless listview for pagination
     * Threshold item before load more
     */
    private final int mVisibleThreshold = 5;
    /**
     * Endless listview for pagination
     * Current page index
     */
    private int mCurrentPage = 0;
    /**
     * Endless listview for pagination
     * Item count at the previous load
     */
    private int mPreviousTotal = 0;
    /**
     * Endless listview for pagination
     */
    private boolean mLoading = true;
    /**
     * Endless listview for pagination
     */
    private boolean mLastPage = false;
    /**
     * Endless listview for pagination
     * Default count items
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Endless listview for pagination
     * Total count pages for data
     */
    private int mTotalPageCount = 1;

    public static SlideVKTrackPlaylistFragment newInstance() {
        return new SlideVKTrackPlaylistFragment();
    }

    /**
     * Only builds the callback object; the views it uses are bound later in onCreateView.
     */
    public SlideVKTrackPlaylistFragment() {
        initActionModeCallBack();
    }

    private void initActionModeCallBack(){
        mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The Download entry is shown only when the application reports that downloading
                // is allowed. The item lookup is null-checked before use.
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_vk_playlist_menu, menu);
                MenuItem menuItem = menu.findItem(R.id.action_download); // Find download item
                if(menuItem != null) {
                    menuItem.setVisible(mApp.isCanDownload());
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed, so the
                // items set in onCreateActionMode stay as they are.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = false;
                switch(item.getItemId()) {
                    case R.id.action_favorite:
                        // Loving tracks needs Last.fm sync on and an open session. Otherwise
                        // nothing is sent, but the bar still closes below.
                        if(mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
                            Session session = mApp.getLastFMSession();
                            if(session != null) {
                                SparseBooleanArray checked = lv.getCheckedItemPositions();
                                if(checked != null) {
                                    for (int i = 0; i < checked.size(); i++) {
                                        int position = checked.keyAt(i);
                                        boolean isChecked = checked.get(position);
                                        // A ListView's checked-position array can keep entries
                                        // mapped to false, so only true entries are acted on.
                                        if(isChecked) {
                                            VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(position);
                                            if (track != null) {
                                                if(track.artist != null && track.title != null) {
                                                    String artist = track.artist;
                                                    String trackName = track.title;
                                                    // One asynchronous task is started per checked
                                                    // track, each with its own listener, so the results
                                                    // arrive after the bar has closed.
                                                    LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
                                                    task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                        @Override
                                                        public void onSuccess(String trackName) {
                                                            // The task can finish after the fragment has left
                                                            // its activity, so the toast is shown only while the
                                                            // view and the activity still exist.
                                                            if(getView() != null && isAdded()) {
                                                                if(getActivity() != null) {
                                                                    Toast.makeText(getActivity(),
                                                                            getString(R.string.track_was_loved, trackName), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onFail(Exception ex) {
                                                            if(getView() != null && isAdded()) {
                                                                if(getActivity() != null && mApp.getApplicationContext() != null) {
                                                                    String message = ex.getMessage();
                                                                    if(message != null) {
                                                                        Toast.makeText(mApp.getApplicationContext(), message, Toast.LENGTH_LONG).show();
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
                        mode.finish();
                        result = true;
                        break;
                    case R.id.action_download:
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if(checked != null) {
                            for (int i = 0; i < checked.size(); i++) {
                                int position = checked.keyAt(i);
                                boolean isChecked = checked.get(position);
                                if(isChecked) {
                                    VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(position);
                                    // Each checked track becomes its own DOWNLOAD intent to
                                    // MusicService, carrying the stream URL, title and artist.
                                    // Tracks without a URL are skipped.
                                    Intent intent = new Intent(mApp, MusicService.class);
                                    intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                    if(track != null) {
                                        if(track.url != null) {
                                            intent.putExtra("track_uri", track.url);
                                            intent.putExtra("track_name", track.title);
                                            intent.putExtra("track_artist", track.artist);
                                            mApp.startService(intent);
                                        }
                                    }
                                }
                            }
                        }
                        mode.finish();
                        result = true;
                        break;
                    case R.id.action_del:
                        if(mAdapter != null) {
                            SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
                            if(checkedItemPositions != null) {
                                VKAudioArray playlist = new VKAudioArray();
                                for (int i = 0; i < checkedItemPositions.size(); i++) {
                                    int pos = checkedItemPositions.keyAt(i);
                                    // Keys come in ascending order, and each removal shifts later
                                    // rows up by one, so subtracting the number already removed
                                    // gives the row's current index. Example: with rows 2 and 5
                                    // checked, index 2 is removed first, then index 5 - 1 = 4,
                                    // which holds the former row 5.
                                    VKApiAudio track = mAdapter.getItem(pos - i);
                                    playlist.add(track);
                                    mAdapter.remove(track);
                                }
                                // The rows leave the list at once, and the collected tracks are
                                // then deleted on the server in one batch.
                                runDeleteAudioTask(playlist);
                            }
                        }
                        mode.finish();
                        result = true;
                        break;
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the selection and notifying the adapter redraws the rows without their
                // checked look. Clearing mActionMode makes row clicks play tracks again.
                if (lv.getCheckedItemPositions() != null) {
                    lv.getCheckedItemPositions().clear();
                }
                if(mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                mActionMode = null;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_slide_vk_playlist, container, false);
        // initSlidePanel runs first so that the panel controls exist before onUpdateActiveFragment
        // attaches handlers to them.
        if (rootView != null) {
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound); // Message player not found
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar); // Progress bar when load tracks
            btnVKLogin = (ImageView) rootView.findViewById(R.id.btnVKLogin); // Login button
        }
        return rootView;
    }

    /**
     * Open search on YouTube for the selected track title
     */
    private void openYoutubeSearch(){
        String youTubeTitle = getSelectedYoutubeTitle();
        if(youTubeTitle != null) {
            Intent youTubeIntent = new Intent(mApp, YoutubeSearch.class);
            youTubeIntent.putExtra("query", youTubeTitle);
            startActivity(youTubeIntent);
        }
    }

    /**
     * Retrieve youtube title from slider
     * If TrackName variable with string exists then it would be
     * return
     * @return Youtube Title variable or null
     */
    private String getSelectedYoutubeTitle(){
        // Returns the panel text that showTrackDetails sets as "artist - title". This text is used
        // as the YouTube search query.
        return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
    }

    /**
     * Reset for endless listview
     */
    private void reset() {
        // Returns the paging state to its starting values. The next runGetAudioList then asks for
        // offset 0, and onScroll waits for that first page.
        mCurrentPage = 0;
        mPreviousTotal = 0;
        mLoading = true;
        mLastPage = false;
        mTotalItemsCount = Const.VK_TOTAL_ITEMS;
        mTotalPageCount = 1;
    }

    @Override
    protected void onUpdateActiveFragment(){
        super.onUpdateActiveFragment();
        setToolbarTitle(getString(R.string.tab_vk)); // Title for action bar
        mApp.setCurrentPlayFragment(this); // Set current runnable fragment
        toggleLoginState(); // Change button `Login` in fragment
        if(mApp.isSyncLastFM() && mApp.getLastFMSession() == null) { // Run LastFm authentication if sync is on but there is no session
            mApp.runLastFMAuth();
        }
        // If it is first for fragment
        if(mAdapter == null) {
            // First activation: the click handlers are attached once. Tracks load only when VK
            // sync is on; otherwise onInitVK starts the load after login.
            initEvents();
            if(mApp.isSyncVK()) { // If user Login to VK
                btnLyrics.setVisibility(View.VISIBLE);
                runGetAudioList(); // first start
            } else {
                btnLyrics.setVisibility(View.GONE);
            }
        } else {
            // Later activations: the adapter survives, so its click listener is set again and
            // cached rows are shown without a request. An empty adapter restarts paging from the
            // first page.
            initAdapterEvents();
            if(mAdapter.getCount() > 0) { // if caches objects in adapter exist
                lv.setAdapter(mAdapter);
            } else {
                if(mApp.isSyncVK()) {
                    btnLyrics.setVisibility(View.VISIBLE); // If btn Lyrics was hide
                    reset();
                    runGetAudioList();
                }
            }
            // Fills the panel again for the track that the adapter holds as selected, if there is
            // one.
            showTrackDetails();
        }
    }

    /**
     * Activate events for track playlist
     * such as show comment button, listview item actions, other
     */
    private void initEvents(){
        // Btn comment on slide panel
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });
        // Btn lyrics on slide panel
        btnLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLyricsActivity();
            }
        });
        lv.setOnScrollListener(this); // Enable endless listview
        ivPlayer.setOnClickListener(new View.OnClickListener() {// On click on Player logo
            @Override
            public void onClick(View v) {
                showPlayer();
            }
        });
        ivYoutube.setOnClickListener(new View.OnClickListener() {// On click on youtube logo
            @Override
            public void onClick(View v) {
                openYoutubeSearch();
            }
        });
        btnVKLogin.setOnClickListener(new View.OnClickListener() { // Btn Login click event
            @Override
            public void onClick(View v) {
                confirmConnectToVKDirect();
            }
        });
        toggleLoginState();
    }

    /**
     * Call this method if you want to manage login state
     */
    private void toggleLoginState() {
        // Called on every activation and resume, so the login button follows changes to the VK
        // sync state.
        if(mApp.isSyncVK()) {
            btnVKLogin.setVisibility(View.GONE);
        } else {
            btnVKLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Activate events for listview with tracks playlist
     */
    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new VKTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                if(mActionMode == null) { // Show contextual action bar
                    // The pressed row becomes the first selection of the new contextual bar, and
                    // the device vibrates as feedback.
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track) {
                if(mActionMode == null) { // Play selected track
                    if(mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    checkListViewActionItem(position); // Select of deselect listview item
                }
            }

            /**
             * This method select or deselect item in contextual action bar
             * @param position of LISTVIEW element
             */
            private void checkListViewActionItem(int position) {
                // Toggles the row. An unchecked row becomes checked; a checked row is cleared and
                // also deleted from the array, so the array holds only selected rows and its size
                // is the selection count. Example: with rows 1 and 3 selected, tapping row 3
                // leaves size 1 in the title, and tapping row 1 then leaves size 0.
                boolean checked = false;
                SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
                if (checkedItems != null) {
                    if (!checkedItems.get(position)) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    checkedItems = lv.getCheckedItemPositions();
                    // An empty selection ends the action mode, which runs onDestroyActionMode.
                    if (checkedItems.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checkedItems.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    /**
     * Define methods for receiver
     */
    @Override
    protected void initReceiver(){
        // Handles broadcasts that match getFilter. Every branch touches views, so a broadcast is
        // dropped while the fragment is detached or has no view.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(); // This is define which type of data would be sent by service
                if(action == null) {
                    return;
                }
                if(isAdded() == false) {
                    return;
                }
                if(getView() == null) {
                    return;
                }
                if(action.compareTo("seek") == 0) {
                    // Both extras default to -1, so the seek bar and time labels change only when
                    // position and duration are both present. The max is set before the progress
                    // so the progress is not clamped to an old max.
                    int position = intent.getIntExtra("position", -1);
                    int duration = intent.getIntExtra("duration", -1);
                    if(position != -1 && duration != -1) {
                        seek.setMax(duration);
                        seek.setProgress(position);
                        tvCurrentTime.setText(Tools.toHumanStringDuration(position));
                        tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                    }
                } else if(action.compareTo("service") == 0) {
                    if(mAdapter != null) {
                        int status = intent.getIntExtra("status", -1);
                        // Every status except 5 is acted on only when mApp reports this fragment
                        // as the one playing. That way, events for another list do not move this
                        // adapter.
                        switch (status) {
                            case 1:
                            // Statuses 1 and 2 both advance to the next track.
                            case 2:
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    mAdapter.playNext();
                                }
                                break;
                            case 3:
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    mAdapter.playPrevious();
                                }
                                break;
                            case 4:
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    // Status 4 shows the Play button and puts the adapter into its
                                    // paused state.
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                    mAdapter.pause();
                                }
                                break;
                            case 7:
                                if(mApp.compareFragmentToPlay(getFragmentName())) {
                                    // Status 7 clears the time labels and the seek bar and hides
                                    // the panel, but only when a track is selected.
                                    if(mAdapter.getSelectedTrack() != null) {
                                        tvTotalTime.setText("");
                                        tvCurrentTime.setText("");
                                        seek.setProgress(0);
                                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                    }
                                }
                                break;
                            case 5:
                                // Look up the country by IP address
                                GetCountryByIPTask getCountryByIPTask = new GetCountryByIPTask();
                                // Status 5 starts a country lookup keyed by the infodb_id string.
                                // The warning toast appears only when the device is online and the
                                // result is "us".
                                getCountryByIPTask.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                    @Override
                                    public void onComplete(String city) {
                                        if(getActivity() != null && Tools.isOnline(getActivity()) && city.compareTo("us") == 0) { // if country is `us`
                                            Toast.makeText(getActivity(),
                                                    getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                getCountryByIPTask.execute(getString(R.string.infodb_id));
                                break;
                            case 6:
                                if (mApp.compareFragmentToPlay(getFragmentName())) {
                                    if(mAdapter.getSelectedTrack() != null) {
                                        // Status 6 shows the Pause button, refreshes the panel
                                        // details, updates the adapter's play status and records
                                        // the selected track in the history.
                                        btnPause.setVisibility(View.VISIBLE);
                                        btnPlay.setVisibility(View.GONE);
                                        showTrackDetails();
                                        mAdapter.setPlayStatus();
                                        if(mApp != null) {
                                            mApp.putTrackToHistory(mAdapter.getSelectedTrack());
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        // Registering with LocalBroadcastManager limits delivery to broadcasts sent inside this
        // app's process.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * Unregister the receiver
     */
    @Override
    protected void detachReceiver() {
        super.detachReceiver();
        if(mBroadcastManager != null) {
            // Nulling the manager stops a second detach from unregistering again, and turns the
            // seek helpers into no-ops.
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
            mBroadcastManager = null;
        }
    }

    /**
     * Get filter for receiver
     * @return IntentFilter requires for receiver
     */
    public IntentFilter getFilter(){
        IntentFilter filter = new IntentFilter("service"); // add 'service' action for filter
        filter.addAction("seek"); // add 'seek' action for filter
        filter.addAction("update_link"); // add 'update_link' action for filter
        return filter;
    }

    /**
     * Reimplemented methods
     */
    @Override
    protected void onInitVK(){ // On login state
        // Runs when VK login completes: the login button is hidden and the page at the current
        // paging offset is requested.
        super.onInitVK();
        toggleLoginState(); // Login state
        runGetAudioList(); // Get audio from server
    }

    /**
     * Open comments for selected track
     */
    private void openLastFMCommentsActivity(){
        // Uses the adapter's selected track, not the panel text, and does nothing when no track is
        // selected.
        if(mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null) {
                Intent commentsActivity = new Intent(getActivity(), Comments.class);
                commentsActivity.putExtra("track_artist", track.artist);
                commentsActivity.putExtra("track_name", track.title);
                startActivity(commentsActivity);
            }
        }
    }

    /**
     * Method for open Lyrics activity from slide panel
     */
    private void openLyricsActivity() {
        // Same lookup as the comments screen. The Lyrics button itself is shown only while VK sync
        // is on.
        if(mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null) {
                Intent lyricsActivity = new Intent(getActivity(), Lyrics.class);
                lyricsActivity.putExtra("track_artist", track.artist);
                lyricsActivity.putExtra("track_name", track.title);
                startActivity(lyricsActivity);
            }
        }
    }

    /**
     * Slider panel method
     * Active all events with sliding panel for `tracks`
     * Seek for control tracks
     */
    private void initSlidePanel(View fragmentView){
        btnPrev = (ImageView) fragmentView.findViewById(R.id.ivBackward);
        btnNext = (ImageView) fragmentView.findViewById(R.id.ivForward);
        btnPlay = (ImageView) fragmentView.findViewById(R.id.ivPlay);
        btnPause = (ImageView) fragmentView.findViewById(R.id.ivPause);
        btnRepeat = (ImageView) fragmentView.findViewById(R.id.ivRepeat);
        btnRandom = (ImageView) fragmentView.findViewById(R.id.ivRandom);
        btnComments = (ImageButton) fragmentView.findViewById(R.id.btnComment);
        btnLyrics = (ImageButton) fragmentView.findViewById(R.id.btnLyric);
        btnShare = (ImageButton) fragmentView.findViewById(R.id.btnShare);
        seek = (SeekBar) fragmentView.findViewById(R.id.seekProgress); // Simple track progress seek
        tvTotalTime = (TextView) fragmentView.findViewById(R.id.tvTotalTime); // Total time for track
        tvCurrentTime = (TextView) fragmentView.findViewById(R.id.tvCurrentTime); // Current time for track
        trackSlidePanel = (SlidingUpPanelLayout) fragmentView.findViewById(R.id.sliding_layout); // Slide panel
        slideTrackName = (TextView) fragmentView.findViewById(R.id.trackName);
        slideTrackBitrate = (TextView) fragmentView.findViewById(R.id.bit);
        slideTrackDuration = (TextView) fragmentView.findViewById(R.id.duration);
        slideTrackSize = (TextView) fragmentView.findViewById(R.id.size);
        ivPlayer = (ImageView) fragmentView.findViewById(R.id.trackLogo);
        ivYoutube = (ImageView) fragmentView.findViewById(R.id.youtubeLogo);
        // The panel can rest at a quarter of its travel. The listener below treats this anchored
        // state like expanded for seek updates, but keeps the action bar shown.
        trackSlidePanel.setAnchorPoint(0.25f); // Set anchor point for slide panel
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View view, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if(newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) { // If panel is collapsed
                    stopSeek(); // Stop update
                    showActionBar(); // show action bar
                }
                if(newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) { // If panel is expanded
                    startSeek(); // Start update
                    hideActionBar(); // hide action bar
                }
                if(newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) { // If panel is anchored
                    startSeek(); // Start update
                    showActionBar(); // show action bar
                }

            }
        });
        // Set events
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and Previous act on the adapter, which picks the track. Play and Pause
                // instead go to MusicService, and their buttons swap only when the service
                // broadcasts back.
                mAdapter.playNext();
            }
        });
        // Set events
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playPrevious();
            }
        });
        // Set events
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send intent to service
                Intent intent = new Intent(getActivity(), MusicService.class);
                // The service does the playing; this fragment only learns of the change through
                // the status 6 broadcast.
                intent.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(intent);
            }
        });
        // Set events
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send intent to service
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(intent);
            }
        });
        // Share btn
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the panel text, that is, the "artist - title" of the shown track.
                if(slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });
        // On click random mode
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag: a stored true becomes false, and anything else becomes
                // true. showRandomState then updates the icons and turns repeat off if random is
                // now on.
                boolean isRandom = true; // Save random player mode to SharedPreferences
                if(SettingsManager.isValue(getActivity(), "media_player_random", false)) {
                    isRandom = false;
                }
                SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
                showRandomState();
            }
        });
        // On click repeat mode
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isRepeat = true; // Save repeat player mode to SharedPreferences
                if(SettingsManager.isValue(getActivity(), "media_player_repeat", false)) {
                    isRepeat = false;
                }
                SettingsManager.setValue(getActivity(), "media_player_repeat", isRepeat);
                showRepeatState();
            }
        });
        // Set seek change listener to simple progress bar
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean changed) {
                if(changed) { // If seek is changing and it was not cause by service
                    sendSeekBroadcast(position); // send position to service
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Use this method to send position to Service
     * @param position seek
     */
    private void sendSeekBroadcast(int position) {
        if(mBroadcastManager != null) {
            // The position goes out as a local broadcast, not a service intent, so it reaches only
            // receivers registered with LocalBroadcastManager.
            Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
            intent.putExtra("position", position);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Close connection between seek progress and fragment
     */
    private void stopSeek(){
        // SEEK_OFF and SEEK_ON are sent from the panel listener and from the pause and resume
        // hooks. Seek updates therefore run only while the panel is expanded or anchored and the
        // fragment is resumed.
        if(mBroadcastManager != null) {
            Intent intent = new Intent("com.renrovan.tubik.player.action.SEEK_OFF");
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * This method enable connection between seek progress and fragment
     */
    private void startSeek(){
        if(mBroadcastManager != null) {
            Intent intent = new Intent("com.renrovan.tubik.player.action.SEEK_ON");
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Show random state from SharedPreferences
     */
    private void showRandomState(){
        boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
        // Keeps random and repeat exclusive: turning random on also stores repeat as false.
        // Example: with repeat on, tapping Random stores random true, resets repeat to false and
        // clears the repeat icon.
        if(isRandom) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Show repeat state from SharedPreferences
     */
    private void showRepeatState(){
        boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        // Mirror of showRandomState. onResume calls showRandomState first, so if both flags were
        // stored true, random wins and repeat reads false here.
        if(isRepeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Show player initiate `MusicService` and send ACTION from it
     */
    private void showPlayer() {
        if(getActivity() != null) {
            // Asks MusicService to show its player; nothing is sent while the fragment has no
            // activity.
            Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(intent);
        }
    }

    /**
     * Show details of the selected track in the slide panel
     */
    private void showTrackDetails() {
        if(mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null) {
                // The panel is shown right away with the name. Bitrate, size and duration stay
                // hidden until the details task reports them.
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED); // Show slide panel
                slideTrackName.setText(track.artist + " - " + track.title); // Set track name
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                // A Track model is built from the VK audio so that TrackDetailsTask can work on
                // it, starting from the duration VK already gave.
                Track vkTrack = new Track(track.title, track.artist);
                vkTrack.setURL(track.url);
                vkTrack.setDuration(track.duration);
                TrackDetailsTask task = new TrackDetailsTask(vkTrack.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track track) {
                        String bitrate = track.getBitrate();
                        // Each detail is shown only if the task found it. A null bitrate or size,
                        // or a zero duration, keeps that label hidden.
                        if(bitrate == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            slideTrackBitrate.setText(bitrate + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }
                        String size = track.getSize();
                        if(size == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(size + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }
                        long duration = track.getDuration();
                        if(duration == 0) {
                            slideTrackDuration.setVisibility(View.GONE);
                        } else {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED); // Show slide panel
                    }
                });
                task.execute(vkTrack);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        toggleLoginState();
        // The random and repeat icons are refreshed from the stored settings on every resume, but
        // only when the view exists.
        if(mApp != null && getView() != null) {
            showRandomState();
            showRepeatState();
        }
        if(trackSlidePanel != null) {
            // Seek updates are started again on resume for the expanded and the anchored states,
            // the same states in which onPause stops them.
            if(trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                startSeek();
            }
        }
    }

    private void checkVKAuth() {
        if(mAdapter == null) { // Always check if caches tracks are not null
            if(isFragmentActive()) {
                if(Tools.isOnline(mApp)) {
                    if(VKSdk.instance() == null) {
                        confirmConnectToVKDirect(); // Connect to vk
                    }
                }
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(trackSlidePanel != null) {
            // Mirrors onResume: updates are stopped in the same two panel states in which they are
            // started.
            if(trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                stopSeek();
            }
        }
    }

    /**
     * Listener for endless listview
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Listener for endless listview
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(mLoading) { // Check if state is loading
            // A load counts as finished once the item count grows past the count recorded at the
            // last load. An empty page never grows the count, so mLoading stays true and no
            // further page is requested.
            if(totalItemCount > mPreviousTotal) { // Do incrementing when need
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage += 1;
                // Example: with 3 pages in total, after the third page arrives mCurrentPage is 3,
                // and 3 + 1 > 3 marks the last page.
                mLastPage = mCurrentPage + 1 > mTotalPageCount;
            }
        }
        if(!mLastPage) { // If not last page
            if(!mLoading) { // Check if state is loading
                // check if need download new tracks
                if((totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)){
                    runGetAudioList(); // load the next page
                    mLoading = true;
                }
            }
        }
    }

    /**
     * Load user audios from VKontakte
     */
    protected void runGetAudioList() {
        try {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE); // Show progress indicator
            tvNotFound.setVisibility(View.GONE); // Hide `no tracks found` notification
            // The offset is mCurrentPage times the page size and the count is the page size, so
            // each request starts right after the rows already received.
            VKParameters parameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            parameters.put("count", Const.VK_TOTAL_ITEMS);
            VKRequest request = VKApi.audios().get(parameters);
            runGetAudio(request);
        } catch (Exception ex) {
            if(getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    private void runGetAudio(final VKRequest request) {
        request.executeWithListener(new VKRequest.VKRequestListener() { // Method that initializes VK audios
            // This is a compile-time constant, so it may be declared static inside this anonymous
            // class. It caps retries together with mTryCount.
            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // A response that is not parsed as a VKAudioArray changes nothing except hiding
                // the progress indicators.
                if (response.parsedModel instanceof VKAudioArray) {

                    VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;
                    if (vkAudioList.size() > 0) { // If response has tracks
                        if (mAdapter == null && getActivity() != null) {
                            // Init adapter on first load
                            mAdapter = new VKTrackPlaylistAdapter(getActivity(), R.layout.row_vk_tracks_item);
                            initAdapterEvents();
                            lv.setAdapter(mAdapter);
                        }
                        // The page count is derived from the server's total by integer division
                        // plus one. For example, with a page size of 100, a total of 250 gives 3
                        // pages; a total of 200 also gives 3, so one more request returns an empty
                        // page.
                        mTotalItemsCount = vkAudioList.getCount();
                        mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;

                        // Rows are added only while the fragment has a view, but the paging totals
                        // above are updated either way.
                        if(getView() != null && isAdded()) { // Check if this fragment is attached to activity
                            for (VKApiAudio audio : vkAudioList) {
                                mAdapter.add(audio);
                            }
                        }
                    } else {
                        // An empty page shows the not-found message only when no rows exist at
                        // all, so reaching the end of a long list does not show it.
                        if(mAdapter == null || mAdapter.getCount() == 0) { // No tracks at all
                            tvNotFound.setVisibility(View.VISIBLE);
                        }
                    }
                }
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onError(VKError error) {
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                // The nested apiError carries the server's code when present, so it is the one
                // parse checks.
                if(error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }
            private void parse(VKError error) {
                String errorMessage = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                // Error code 6 is retried 3 seconds later, up to MAX_TRY times. mTryCount
                // is a field and is never reset here, so the retry budget is shared across every
                // request this fragment makes.
                if (error.errorCode == 6 && mTryCount < MAX_TRY) { // Retry while under the limit
                    // The same request object is executed again. mTryCount is incremented right
                    // away, before the new execution starts.
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetAudio(request); // allow to run again
                        }
                    });
                    mTryCount++;
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    if (error.errorCode == 5) { // Auth again
                        if(mTryCount >= MAX_TRY) { // Retry limit reached
                            return;
                        }
                        // Re-authorisation also draws on mTryCount, so retries and re-auth
                        // attempts use up the same MAX_TRY limit.
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                        mTryCount++;
                    }
                    // The error text is shown for every failure that is not retried, except a code
                    // 5 after the limit is reached, which returns without a message.
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Delete tracks from select to vk server
     * @param params tracks for deleting from server
     */
    protected void runDeleteAudioTask(VKAudioArray params) { // method for deleting selected audio
        try {
            // Builds one delete request per track, keyed by audio id and owner id, and sends them
            // together as a single batch.
            ArrayList<VKRequest> requests = new ArrayList<>();
            for (VKApiAudio audio : params) {
                VKParameters parameters = VKUtil.paramsFrom("audio_id", audio.id);
                parameters.put("owner_id", audio.owner_id);
                VKRequest request = VKApi.audios().delete(parameters);
                requests.add(request);
            }
            VKBatchRequest batch = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
            // Only failures are handled. An error reported for the batch is shown as a toast, and
            // code 5 starts VK authorisation with no retry limit.
            batch.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                @Override
                public void onError(VKError error) {
                    if(error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                private void parse(VKError error) {
                    String message = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                    if (error.errorCode == 5) {
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {
            // Exceptions while building the batch are logged as errors.
            if(getActivity() != null) {
                Logger.error(getActivity(), ex);
            }
        }
    }
}
