/*
 * Shows a list of audio tracks taken from a VK news feed filtered to audio, loads further pages as
 * the user scrolls, and drives a sliding-up player panel. runGetAudioList builds the request and
 * runGetAudio's listener copies audio from posts and their reposts into the adapter, then updates
 * the next_from cursor, the page counters and mLoading, which onScroll reads to decide when to ask
 * for more. Player state arrives as local "service" and "seek" broadcasts handled by a receiver
 * registered in onActivityCreated and unregistered in onDestroyView. The panel's buttons send
 * intents to MusicService or local broadcasts back to the player. A long press opens an action
 * mode whose selection can be added to the user's VK audio in one batch, or sent to MusicService
 * for download.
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
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.TrackDetailsTask;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.VKWallTracksAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPostArray;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list scroll listener so that scrolling near the end of the list fetches the next
 * page. The paging fields below carry state from one request to the next.
 */
public class VKNewsTracksFragment extends BaseFragment implements
        AbsListView.OnScrollListener {

    /**
     * Rows left below the visible window at which onScroll asks for the next page. With 100 rows,
     * 10 visible and the first visible row at 85, the check is 90 <= 90, so a load starts.
     */
    private final int mVisibleThreshold = 5;
    /**
     * Starts true, so scrolling cannot start a page request until the first response or error sets
     * it false.
     */
    private volatile boolean mLoading = true;
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;
    private ImageButton btnComments, btnLyrics, btnShare;
    private ScrollDetectingListView lv;
    /**
     * Read from the fragment arguments in onViewCreated. When mIsCommunity is set, the id is sent
     * with a leading "-", so "123" becomes "-123".
     */
    private String mId;
    private boolean mIsCommunity;
    private VKWallTracksAdapter mAdapter;
    private ImageView ivPlayer, ivYoutube;
    private ActionMode mActionMode;
    private TextView tvNotFound;
    /**
     * Cursor taken from the last response's next_from and sent as start_from. While it is null,
     * the request carries no start_from.
     */
    private String mNextFrom;
    private ImageView btnRandom, btnRepeat, btnPlay, btnPause, btnNext, btnPrev;
    private SeekBar seek;
    private TextView tvTotalTime, tvCurrentTime, slideTrackName, slideTrackBitrate, slideTrackSize, slideTrackDuration;
    private SlidingUpPanelLayout trackSlidePanel;
    private ProgressBar pbLoad;
    /**
     * Counts retries for error codes 6 and 5 against MAX_TRY. Nothing in this class resets it, so
     * the limit covers every request the fragment makes.
     */
    private int mTryCount;

    /**
     * mCurrentPage goes up once for each completed response. mTotalPageCount is recomputed from
     * the count in each non-empty response, and onScroll stops paging once mCurrentPage passes it.
     */
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    private boolean mLastPage = false;
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;

    /**
     * Contextual bar shown while rows are selected. Favorite adds the selected tracks to the
     * user's VK audio, and download hands each one to MusicService.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_wall_playlist_menu, menu);
            // The download item is shown only when mApp.isCanDownload() is true. The null check
            // covers a menu that has no such item.
            MenuItem mi = menu.findItem(R.id.action_download);
            if (mi != null)
                mi.setVisible(mApp.isCanDownload());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_favorite:
                    if (mAdapter != null) {
                        // checkListViewActionItem deletes a position from this array when its row
                        // is unchecked, so each key here is a selected row.
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKAudioArray list = new VKAudioArray();
                            for (int i = 0; i < checked.size(); i++) {
                                int pos = checked.keyAt(i);
                                VKApiAudio track = mAdapter.getItem(pos);
                                list.add(track);
                            }

                            // The add requests run in VKAddAudioTask. The selection is passed as
                            // the task's varargs array.
                            VKAddAudioTask mTask = new VKAddAudioTask();
                            mTask.execute(list.toArray(new VKApiAudio[list.size()]));
                        }
                    }
                    result = true;
                    // Finishing the mode calls onDestroyActionMode, which clears the selection.
                    mode.finish();
                    break;
                case R.id.action_download:
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);

                            // Only checked positions are sent. A track with a null url is skipped
                            // and produces no message.
                            if (positions.get(key)) {
                                VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(key);

                                // The DOWNLOAD action carries the stream url, title and artist
                                // that MusicService receives as extras.
                                Intent mIntent = new Intent(mApp, MusicService.class);
                                mIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (track != null && track.url != null) {
                                    mIntent.putExtra("track_uri", track.url);
                                    mIntent.putExtra("track_name", track.title);
                                    mIntent.putExtra("track_artist", track.artist);
                                    mApp.startService(mIntent);
                                }
                            }
                        }
                    }
                    result = true;
                    mode.finish();
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks so the next action mode starts with an empty selection, then
            // redraws the rows. Resetting mActionMode lets a click play a track again and lets a
            // long press open a new mode.
            if (lv.getCheckedItemPositions() != null)
                lv.getCheckedItemPositions().clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

    };

    /**
     * Stores the owner id and the community flag in the arguments, which onViewCreated reads back.
     */
    public static Fragment newInstance(String id, boolean isCommunity) {
        Fragment fragment = new VKNewsTracksFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("community", isCommunity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initSlidePanel runs first because onViewCreated and onActivityCreated attach listeners
        // to the panel views it finds.
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist,
                container, false);
        if (rootView != null) {
            initSlidePanel(rootView);

            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // The adapter starts empty. Only runGetAudio's listener fills it, and onResume treats
            // an empty adapter as a sign that nothing has loaded yet.
            mAdapter = new VKWallTracksAdapter(getActivity(),
                    R.layout.row_vk_tracks_item);
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mIsCommunity = getArguments().getBoolean("community", false);
        }

        // ivPlayer and ivYoutube were looked up by initSlidePanel during onCreateView, before this
        // runs.
        ivPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayer();
            }
        });

        ivYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYoutubeSearch();
            }
        });
    }

    /**
     * Uses the panel's track name text, which showTrackDetails sets to "artist - title", as the
     * search query. Nothing opens when that text is null.
     */
    private void openYoutubeSearch() {
        String title = getSelectedYoutubeTitle();
        if (title != null) {
            Intent youtube = new Intent(mApp, YoutubeSearch.class);
            youtube.putExtra("query", title);
            startActivity(youtube);
        }
    }

    private String getSelectedYoutubeTitle() {
        // An empty label returns an empty string rather than null, so the search still opens with
        // an empty query.
        if (slideTrackName.getText() != null)
            return slideTrackName.getText().toString();
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receiver below reacts to most statuses only when
        // mApp.compareFragmentToPlay(getFragmentName()) holds. onResume sets this fragment again
        // after it returns to the screen.
        mApp.setCurrentPlayFragment(this);
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });

        // Lyrics are offered only when VK sync is on. Comments are always shown.
        if (mApp.isSyncVK()) {
            btnLyrics.setVisibility(View.VISIBLE);
            btnLyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLyricsActivity();
                }
            });
        } else {
            btnLyrics.setVisibility(View.GONE);
        }

        // The first page loads here only when VK sync is on. Otherwise onResume asks the user to
        // connect, and onInitVK starts the load once VK is set up.
        if (mApp.isSyncVK()) {
            runGetAudioList();
        }
        // A long press starts multi-select. A plain click plays the track, or toggles its row
        // while multi-select is active.
        mAdapter.setOnItemClickListener(new VKWallTracksAdapter.OnItemClickListener() {

            @Override
            public void onItemLongClick(int position) {
                // Only the first long press opens a mode. Later long presses are ignored while a
                // mode is active.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity())
                            .startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track) {
                if (mActionMode == null) {
                    if (mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row's check and removes unchecked keys, so the array size is the number
            // of selected rows. With rows 2 and 5 checked, tapping 5 leaves size 1 and the title
            // "1 selected". Tapping 2 then leaves size 0, which finishes the mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position, checked);
                    if (!checked)
                        lv.getCheckedItemPositions().delete(position);

                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                    }
                }
            }

        });
        // Updates the seek bar and times from "seek" broadcasts, and reacts to numbered statuses
        // in "service" broadcasts.
        mMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Skips broadcasts that arrive while the fragment is detached or has no view,
                // because the handlers below touch views.
                if (action != null && isAdded() && getView() != null) {
                    if (action.compareTo("seek") == 0) {
                        int currentPosition = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        // An extra missing from the intent reads as -1, and the update is skipped.
                        // Both values are shown through Tools.toHumanStringDuration.
                        if (currentPosition != -1 && duration != -1) {
                            seek.setMax(duration);
                            seek.setProgress(currentPosition);

                            tvCurrentTime.setText(Tools
                                    .toHumanStringDuration(currentPosition));
                            tvTotalTime.setText(Tools
                                    .toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("service") == 0) {
                        if (mAdapter != null) {
                            int status = intent.getIntExtra("status", -1);
                            switch (status) {
                                // Statuses 1 and 2 both advance to the next track, but only when
                                // this fragment is the play fragment.
                                case 1:
                                case 2:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playNext();
                                    }
                                    break;
                                case 3:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playPrevious();
                                    }
                                    break;
                                case 4:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        btnPause.setVisibility(View.GONE);
                                        btnPlay.setVisibility(View.VISIBLE);
                                        mAdapter.pause();
                                    }
                                    break;
                                case 5:
                                    // Unlike the other statuses, this runs whatever the current
                                    // play fragment is. It looks up the country with the infodb_id
                                    // string and shows a warning toast only when the device is
                                    // online and the result is "us".
                                    GetCountryByIPTask task = new GetCountryByIPTask();
                                    task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                        @Override
                                        public void onComplete(String result) {
                                            if (getActivity() != null && Tools.isOnline(
                                                    getActivity()) && result.compareTo("us") == 0) {
                                                Toast.makeText(getActivity(),
                                                        getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    task.execute(getString(R.string.infodb_id));
                                    break;
                                case 6:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        // Requires a selected track. It shows the pause button,
                                        // fills the panel details and tells the adapter the track
                                        // is playing.
                                        if (mAdapter.getSelectedTrack() != null) {
                                            btnPause.setVisibility(View.VISIBLE);
                                            btnPlay.setVisibility(View.GONE);
                                            showTrackDetails();
                                            mAdapter.setPlayStatus();
                                        }
                                    }
                                    break;
                                case 7:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        if (mAdapter.getSelectedTrack() != null) {
                                            // Clears both time labels, resets the bar and hides
                                            // the panel.
                                            tvTotalTime.setText("");
                                            tvCurrentTime.setText("");
                                            seek.setProgress(0);
                                            trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                        }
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
        // The same LocalBroadcastManager sends the SET_SEEK, SEEK_ON and SEEK_OFF broadcasts from
        // the panel, so it must be set before those controls are used.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * "update_link" is accepted by the filter alongside "service" and "seek".
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");
        return filter;
    }

    /**
     * Opens Comments with the artist and title of the adapter's selected track. It does nothing
     * when no track is selected.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent comments = new Intent(getActivity(), Comments.class);
                comments.putExtra("track_artist", track.artist);
                comments.putExtra("track_name", track.title);
                startActivity(comments);
            }
        }
    }

    /**
     * Runs the base class's VK setup first, then loads a page with the VK session ready.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetAudioList();
    }

    /**
     * Opens Lyrics for the selected track in the same way that openLastFMCommentsActivity opens
     * Comments.
     */
    private void openLyricsActivity() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent lyrics = new Intent(getActivity(), Lyrics.class);
                lyrics.putExtra("track_artist", track.artist);
                lyrics.putExtra("track_name", track.title);
                startActivity(lyrics);
            }
        }
    }

    /**
     * Called from onCreateView. It looks up every panel view and wires the playback, share,
     * shuffle, repeat and seek controls.
     */
    private void initSlidePanel(View rootView) {
        btnPrev = (ImageView) rootView.findViewById(R.id.ivBackward);
        btnNext = (ImageView) rootView.findViewById(R.id.ivForward);
        btnPlay = (ImageView) rootView.findViewById(R.id.ivPlay);
        btnPause = (ImageView) rootView.findViewById(R.id.ivPause);
        btnRepeat = (ImageView) rootView.findViewById(R.id.ivRepeat);
        btnRandom = (ImageView) rootView.findViewById(R.id.ivRandom);
        btnComments = (ImageButton) rootView.findViewById(R.id.btnComment);
        btnLyrics = (ImageButton) rootView.findViewById(R.id.btnLyric);
        btnShare = (ImageButton) rootView.findViewById(R.id.btnShare);
        seek = (SeekBar) rootView.findViewById(R.id.seekProgress);
        tvTotalTime = (TextView) rootView.findViewById(R.id.tvTotalTime);
        tvCurrentTime = (TextView) rootView.findViewById(R.id.tvCurrentTime);
        trackSlidePanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        slideTrackName = (TextView) rootView.findViewById(R.id.trackName);
        slideTrackBitrate = (TextView) rootView.findViewById(R.id.bit);
        slideTrackDuration = (TextView) rootView.findViewById(R.id.duration);
        slideTrackSize = (TextView) rootView.findViewById(R.id.size);
        ivPlayer = (ImageView) rootView.findViewById(R.id.trackLogo);
        ivYoutube = (ImageView) rootView.findViewById(R.id.youtubeLogo);

        // The anchored state stops the panel at a quarter of its slide range.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View
                                                    panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                // Seek updates from the player are on while the panel is expanded or anchored and
                // off when it is collapsed. The action bar comes back only if the list is scrolled
                // to the top.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    stopSeek();
                    if (lv.getVerticalScrollOffset() == 0) showActionBar();
                }
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    startSeek();
                    hideActionBar();
                }
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    startSeek();
                    if (lv.getVerticalScrollOffset() == 0) showActionBar();
                }
            }
        });

        //Next
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Next and previous are handled by the adapter directly, while play and pause go
                // through MusicService intents.
                mAdapter.playNext();
            }
        });
        //Prev
        btnPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapter.playPrevious();
            }
        });//Play
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The play and pause buttons are not swapped here. The swap happens when the
                // service reports status 6 or 4.
                Intent mIntent = new Intent(getActivity(), MusicService.class);
                mIntent.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(mIntent);
            }
        });
        //Pause
        btnPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(getActivity(), MusicService.class);
                mIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(mIntent);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the text shown as the track name, which is "artist - title" once a track
                // has played.
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });
        btnRandom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the stored flag. showRandomState then clears repeat whenever random is on,
                // so random and repeat are never both set. With random false and repeat true, a
                // tap stores random true and repeat false.
                boolean isRandom = false;
                if (!SettingsManager.isValue(getActivity(), "media_player_random", false)) {
                    isRandom = true;
                }
                SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
                showRandomState();
            }
        });
        btnRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips repeat, and showRepeatState turns random off when repeat is on, mirroring
                // the random button.
                boolean isRepeat = false;
                if (!SettingsManager.isValue(getActivity(), "media_player_repeat", false)) {
                    isRepeat = true;
                }
                SettingsManager.setValue(getActivity(), "media_player_repeat", isRepeat);
                showRepeatState();
            }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user send SET_SEEK. The receiver's setProgress calls report
                // fromUser as false, so they are not echoed back to the player.
                if (fromUser) {
                    sendSeekBroadcast(progress);
                }
            }
        });
    }

    /**
     * Sends the chosen position as a local broadcast rather than a service intent. The player uses
     * the same max as the duration set by the receiver.
     */
    private void sendSeekBroadcast(int progress) {
        Intent mIntent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        mIntent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Asks the player to stop sending "seek" progress broadcasts. The panel state handler and
     * onPause call it.
     */
    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    /**
     * Asks the player to resume "seek" broadcasts. It is called while the panel is open and from
     * onResume.
     */
    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Sets the random icon from the stored flag. When random is on, it also stores repeat as false
     * and resets the repeat icon.
     */
    private void showRandomState() {
        boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if (isRandom) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat",
                    false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Sets the repeat icon from the stored flag. When repeat is on, it also stores random as false
     * and resets the random icon.
     */
    private void showRepeatState() {
        boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if (isRepeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random",
                    false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Asks MusicService to show the player. Nothing happens while the fragment is detached.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent mIntent = new Intent(getActivity(), MusicService.class);
            mIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(mIntent);
        }
    }

    /**
     * Shows "artist - title" at once and hides bitrate, size and duration until TrackDetailsTask
     * reports. Each value is then shown with its unit, or stays hidden when it is null, or zero
     * for duration.
     */
    private void showTrackDetails() {
        if (mAdapter != null) {
            VKApiAudio item = mAdapter.getSelectedTrack();
            if (item != null) {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(item.artist + " - " + item.title);
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                // Builds a Track from the VK audio so that TrackDetailsTask can measure it from
                // the url. The duration is also passed to the task's constructor.
                Track mTrack = new Track(item.title, item.artist);
                mTrack.setURL(item.url);
                mTrack.setDuration(item.duration);
                TrackDetailsTask task = new TrackDetailsTask(mTrack.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track mTrack) {
                        String bit = mTrack.getBitrate();
                        if (bit == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            slideTrackBitrate.setText(bit + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }
                        String size = mTrack.getSize();
                        if (size == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(size + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }
                        long duration = mTrack.getDuration();
                        if (duration == 0) {
                            slideTrackDuration.setVisibility(View.GONE);
                        } else {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                task.execute(mTrack);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the random and repeat icons, since the stored flags may have changed while the
        // fragment was off screen.
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }
        // Seek updates are turned back on after resume if the panel was left expanded or
        // anchored, the states in which onPause turns them off.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            startSeek();
        }

        // Runs only while the list is empty. With sync on and no VK SDK instance, it authorizes
        // and loads on success, toasts the error on failure, or asks for credentials. With sync
        // off, it asks the user to connect.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetAudioList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String msg = error.errorMessage;
                                if (msg != null && getActivity() != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onVKAuthNeedCredentials() {
                            confirmConnectToVKDirect();
                        }
                    });
                    mApp.runVKAuth();
                }
            } else {
                confirmConnectToVKDirect();
            }
        }
    }

    /**
     * Unregisters the receiver, which onActivityCreated registered, before the view and its
     * widgets go away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns seek updates off while the fragment is paused, but only when the panel is in one
        // of the open states that turned them on.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            stopSeek();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Requests the next page only when no load is running and pages may remain. mLoading is set
     * right after, so further scroll events wait until the listener clears it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mLoading && mCurrentPage <= mTotalPageCount) {
            if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
                // End has been reached
                runGetAudioList();
                mLoading = true;
            }
        }
    }

    /**
     * Builds the request with count VK_TOTAL_ITEMS, user_id (prefixed with "-" for communities),
     * an audio filter and start_from when a cursor is held. Any exception is logged and no request
     * is sent.
     */
    protected void runGetAudioList() {
        try {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
            VKParameters vkParameters = VKUtil.paramsFrom("count", Const.VK_TOTAL_ITEMS);
            if (mId != null && mId.length() > 0) {
                vkParameters.put("user_id", mIsCommunity ? "-" + mId : mId);
            }
            vkParameters.put(VKApiConstEx.FILTERS, "audio");

            if (mNextFrom != null) {
                vkParameters.put("start_from", mNextFrom);
            }
            VKRequest request = VKApi.news().get(vkParameters);
            runGetAudio(request);
        } catch (Exception ex) {
            if (getActivity() != null) Logger.debug(getActivity(), ex);
        }
    }

    /**
     * The request is final so a retry for error code 6 can send the same request again.
     */
    private void runGetAudio(final VKRequest request) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            // Upper limit for the shared mTryCount, applied to both error codes 6 and 5.
            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // Only a VKPostArray model is processed. Any other response skips straight to
                // hiding progress and advancing the page.
                if (response.parsedModel instanceof VKPostArray) {
                    VKPostArray vkPostList = (VKPostArray) response.parsedModel;

                    try {
                        // The cursor changes only when next_from is present, so otherwise the old
                        // cursor is reused. A JSON error clears it, so the next request omits
                        // start_from.
                        if (response.json.has("response")) {
                            JSONObject jsonResponse = response.json.getJSONObject("response");
                            if (jsonResponse.has("next_from")) {
                                mNextFrom = jsonResponse.getString("next_from");
                            }
                        }
                    } catch (JSONException e) {
                        mNextFrom = null;
                        Logger.debug(VKNewsVideoFragment.class, e);
                    }

                    //Assign and parse the response
                    int previousCount = mAdapter.getCount();

                    if (vkPostList.size() > 0) {
                        mTotalItemsCount = vkPostList.getCount();
                        // For a page size of 100 and a reported count of 250, integer division
                        // gives 2, plus 1 makes 3 pages.
                        mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;
                        // Rows are added only while the fragment is attached with a view, though
                        // the counters above are still updated.
                        if (getView() != null && isAdded()) {
                            for (VKApiPost post : vkPostList) {
                                // Audio comes from the post's own attachments and from the
                                // attachments of each post it reposts, one level deep.
                                for (VKAttachments.VKApiAttachment attach : post.attachments) {
                                    if (attach instanceof VKApiAudio) {
                                        VKApiAudio audio = (VKApiAudio) attach;
                                        mAdapter.add(audio);
                                    }
                                }
                                if (post.copy_history.size() > 0) {
                                    for (VKApiPost p : post.copy_history) {
                                        for (VKAttachments.VKApiAttachment attach : p.attachments) {
                                            if (attach instanceof VKApiAudio) {
                                                VKApiAudio audio = (VKApiAudio) attach;
                                                mAdapter.add(audio);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An empty list with no pages left shows "not found". A page that added no
                    // audio while pages remain is skipped by requesting the next one at once,
                    // returning before progress is hidden. For example, page 0 of 3 holding only
                    // photos moves to page 1 and loads again.
                    if (mAdapter.getCount() == 0 && mCurrentPage + 1 > mTotalPageCount) {
                        tvNotFound.setVisibility(View.VISIBLE);
                    } else if (mAdapter.getCount() == previousCount && mCurrentPage < mTotalPageCount) {
                        mCurrentPage++;
                        // The next page is on its way, so a scroll waits for it.
                        mLoading = true;
                        runGetAudioList();
                        return;
                    }
                }
                // Normal end of a response: hide both progress indicators, advance the page and
                // let scrolling request more.
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);

                mCurrentPage++;
                mLoading = false;
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
                // Keeps onScroll from starting another request while data is still arriving.
                mLoading = true;
            }

            @Override
            public void onError(VKError error) {
                // Clearing the flag lets the next scroll try again after a failed request.
                mLoading = false;

                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                // When the error wraps an API error, that inner error carries the code that parse
                // checks.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            // Code 6 resends the same request later, up to MAX_TRY times, and never shows a toast.
            // Code 5 authorizes again and toasts, unless the limit is reached, which returns
            // silently. Other codes only toast. With mTryCount at 3, a code 6 error is dropped
            // with no retry and no toast.
            private void parse(VKError error) {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetAudio(request);
                        }
                    });
                    mTryCount++;
                } else if (error.errorCode == 5) {
                    if (mTryCount >= MAX_TRY) {
                        return;
                    }
                    // Authorize before making request
                    VKSdk.authorize(Const.VK_SCOPE, true, false);
                    mTryCount++;
                }
                if (getActivity() != null && error.errorCode != 6) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    /**
     * Adds the selected tracks to the user's VK audio in one batch request. It is started from the
     * action mode's favorite item.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<>();
                // One add request per track, identified by its audio id and owner id, all sent
                // together as one batch.
                for (VKApiAudio audio : params) {
                    VKParameters vkParameters = VKUtil.paramsFrom("audio_id", audio.id);
                    vkParameters.put("owner_id", audio.owner_id);
                    VKRequest vkRequest = VKApi.audios().add(vkParameters);
                    requests.add(vkRequest);
                }

                VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
                // The batch reports back through this listener, so doInBackground returns before
                // mSuccess is set. The success message is therefore shown from onComplete.
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        // For code 5 the nested parse authorizes again and cancels this task.
                        // Every error is shown as "Error code: message".
                        mSuccess = false;
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);
                        mSuccess = true;
                        if (getActivity() != null) {
                            // Marks the host activity's result as OK before confirming with a
                            // toast.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        if (error.errorCode == 5) {
                            // Authorize again
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Exceptions while building or sending the batch are logged, and no toast is
                // shown.
                mSuccess = false;
                if (getActivity() != null) Logger.error(getActivity(), ex);
            }
            return null;
        }
    }
}
