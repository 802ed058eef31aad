/*
 * Shows the audio tracks attached to posts on a VK wall, either a user's or a community's, and
 * lets the user play them from a list with a sliding player panel. Wall pages are fetched with
 * wall.get as the list nears its end. The paging fields, mLoading, mCurrentPage and
 * mTotalPageCount, are shared between onScroll and the request callbacks so that only one page
 * request runs at a time. Playback commands go to MusicService as intents. The service's status
 * and seek updates come back through a local broadcast receiver that is registered in
 * onActivityCreated and unregistered in onDestroyView. A long press opens a multi-select action
 * mode whose items add the checked tracks to the user's audio list or send them to the service for
 * download.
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

/**
 * Acting as the list's own scroll listener lets onScroll ask for the next wall page as the end
 * approaches.
 */
public class VKWallTracksFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private ImageView btnNext;
    private ImageView btnPrev;
    private ImageView btnPlay;
    private ImageView btnPause;
    private ImageView btnRepeat;
    private ImageView btnRandom;
    private ImageButton btnComments;
    private ImageButton btnLyrics;
    private ImageButton btnShare;
    private SeekBar seek;
    private TextView tvTotalTime;
    private TextView tvCurrentTime;

    private SlidingUpPanelLayout trackSlidePanel;
    private TextView slideTrackName;
    private TextView slideTrackBitrate;
    private TextView slideTrackDuration;
    private TextView slideTrackSize;
    private ImageView ivPlayer;
    private ImageView ivYoutube;

    /**
     * Non-null while multi-select is shown. While set, taps toggle checks instead of playing, and
     * onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    /**
     * Wall owner id from the arguments. It is sent with a leading minus when mIsCommunity is set,
     * and owner_id is left out of the request when it is null or empty.
     */
    private String mId;
    private boolean mIsCommunity;

    /**
     * Shared retry counter that parse compares with MAX_TRY, both for resending a request and for
     * starting re-authorization.
     */
    private int mTryCount;
    private ProgressBar pbLoad;
    private ScrollDetectingListView lv;
    private VKWallTracksAdapter mAdapter;
    private TextView tvNotFound;


    /**
     * Obtained in onActivityCreated and used both to receive player updates and to send seek
     * commands to the player.
     */
    private LocalBroadcastManager mBroadcastManager;


    /**
     * onScroll asks for more once the rows below the visible part number no more than this many.
     */
    private final int mVisibleThreshold = 5;
    /**
     * Zero-based wall page. The request offset is this value times Const.VK_TOTAL_ITEMS, and the
     * response handler advances it.
     */
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    /**
     * Starts true, so onScroll requests nothing until a first response or error clears it; the
     * first request comes from the lifecycle code instead.
     */
    private volatile boolean mLoading = true;
    private boolean mLastPage = false;
    /**
     * Replaced by the server's post count on each non-empty page. mTotalPageCount is then that
     * count divided by the page size, plus one; for example, 250 posts at 100 per page give 3.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;

    /**
     * The id and flag are read back in onViewCreated; the flag makes the id go out as a negative
     * owner id.
     */
    public static Fragment newInstance(String id, boolean isCommunity){
        Fragment fragment = new VKWallTracksFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("community", isCommunity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the track list and the sliding player panel, so the panel views
        // are bound first.
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);
        if(rootView != null) {
            initSlidePanel(rootView);

            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // The adapter plays tracks and remembers the selected one; its click listener is
            // attached later, in onActivityCreated.
            mAdapter = new VKWallTracksAdapter(getActivity(), R.layout.row_vk_tracks_item);
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching the listener starts no load, because mLoading is still true at this point.
        lv.setOnScrollListener(this);

        // Without arguments mId stays null, so runGetAudioList sends no owner_id.
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mIsCommunity = getArguments().getBoolean("community", false);
        }

        // The logo asks the music service to show its player; the YouTube icon searches for the
        // current panel title.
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
     * The search query is the whole panel title, which showTrackDetails fills as artist, a dash
     * and the title. Nothing opens when that text is null.
     */
    private void openYoutubeSearch() {
        String title = getSelectedYoutubeTitle();
        if(title != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    private String getSelectedYoutubeTitle(){
        return slideTrackName.getText() != null
                ? slideTrackName.getText().toString()
                : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Marks this fragment as current in the app; onResume does the same. The receiver's
        // compareFragmentToPlay checks decide whether this fragment reacts to player events.
        mApp.setCurrentPlayFragment(this);
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });

        // The lyrics button and the first wall request both depend on VK sync being on. Without
        // sync, onResume asks the user to connect instead.
        if(mApp.isSyncVK()) {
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

        if(mApp.isSyncVK()) {
            // First page request. onInitVK and the auth success callback in onResume can also
            // start one.
            runGetAudioList();
        }

        mAdapter.setOnItemClickListener(new VKWallTracksAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press starts multi-select only when none is active, and then checks the
                // pressed row.
                if(mActionMode == null) {
                    mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track) {
                // Outside multi-select a tap plays the track through the adapter; inside it, the
                // tap toggles the row's check.
                if(mActionMode == null) {
                    if (mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row and keeps the action mode title in step with the count. Unchecked
            // positions are deleted so that size() counts only checked rows. For example, with
            // rows 2 and 5 checked, tapping 5 leaves size 1 and the title reads 1 selected;
            // tapping 2 then leaves size 0 and the mode finishes.
            private void checkListViewActionItem(int position){
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if(positions != null) {
                    // get returns false for a key that is absent, so a row never touched before
                    // becomes checked.
                    boolean checked = positions.get(position) != true;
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

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;

                // Broadcasts can still arrive after the view is gone, and touching views then
                // would fail, so those broadcasts are dropped.
                if(!isAdded() || getView() == null)
                    return;

                // Both extras must be present, with -1 marking a missing one. The duration becomes
                // the bar's maximum, so progress and the time labels share its units.
                if (action.compareTo("seek") == 0) {
                    int currentPosition = intent.getIntExtra("position", -1);
                    int duration = intent.getIntExtra("duration", -1);
                    if (currentPosition != -1 && duration != -1) {
                        seek.setMax(duration);
                        seek.setProgress(currentPosition);
                        tvCurrentTime.setText(Tools.toHumanStringDuration(currentPosition));
                        tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                    }
                } else if (action.compareTo("service") == 0) {
                    if (mAdapter == null)
                        return;

                    // Status codes sent by the player service
                    int status = intent.getIntExtra("status", -1);
                    // Codes 1 and 2 move to the next track, 3 to the previous one, and 4 shows the
                    // play button and pauses the adapter. Code 6 shows the pause button and the
                    // track details, and 7 clears the times and hides the panel. Each of these
                    // acts only when compareFragmentToPlay passes. Code 5 runs a country lookup
                    // without that check.
                    switch (status) {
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
                        case 5: {
                            // The toast appears only when the lookup returns us while the fragment
                            // is attached and the device is online.
                            final GetCountryByIPTask task = new GetCountryByIPTask();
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
                            task.execute(getString(R.string.infodb_id));
                            break;
                        }
                        case 6:
                            if (mApp.compareFragmentToPlay(getFragmentName()) &&
                                    mAdapter.getSelectedTrack() != null) {
                                btnPause.setVisibility(View.VISIBLE);
                                btnPlay.setVisibility(View.GONE);
                                showTrackDetails();
                                mAdapter.setPlayStatus();
                            }
                            break;
                        case 7:
                            if (mApp.compareFragmentToPlay(getFragmentName()) &&
                                    mAdapter.getSelectedTrack() != null) {
                                tvTotalTime.setText("");
                                tvCurrentTime.setText("");
                                seek.setProgress(0);
                                // Hiding the panel, rather than collapsing it, removes the
                                // controls until a later code 6 calls showTrackDetails, which
                                // collapses it back into view.
                                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                            }
                            break;
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroyView, so the receiver lives about as long
        // as the view.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver((mMessageReceiver),
                getFilter());
    }

    /**
     * Actions the receiver is registered for; its body branches on seek and service.
     */
    public IntentFilter getFilter(){
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");
        return filter;
    }

    private BroadcastReceiver mMessageReceiver;
    /**
     * Does nothing until the adapter has a selected track, then passes its artist and title as
     * extras.
     */
    private void openLastFMCommentsActivity() {
        if(mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_name", track.title);
                startActivity(intent);
            }
        }
    }

    /**
     * Each call of this hook from the base class starts a wall request for the current page.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetAudioList();
    }

    /**
     * Same extras as the comments screen, taken from the selected track.
     */
    private void openLyricsActivity() {
        if(mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null) {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_name", track.title);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs from onCreateView before the adapter exists. That is acceptable because the click
     * handlers read mAdapter only when clicked.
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

        // In the anchored state the panel is opened to a quarter of its sliding range.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Collapsing stops seek updates and restores the action bar only when the list is
                // scrolled to the top.
                if(newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0){
                    stopSeek();
                    if(lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
                // Fully expanded, the panel needs seek updates and takes the screen, so the action
                // bar is hidden.
                if(newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0){
                    startSeek();
                    hideActionBar();
                }
                // Anchored shows the seek bar, so updates start, while the action bar follows the
                // same top-of-list rule as collapsed.
                if(newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0){
                    startSeek();
                    if(lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous go through the adapter, which picks the track. Play and pause
                // go to the service, and the buttons swap only when the service answers with code
                // 6 or 4.
                mAdapter.playNext();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playPrevious();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getActivity(), MusicService.class);
                serviceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(serviceIntent);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getActivity(), MusicService.class);
                serviceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(serviceIntent);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the panel title, artist and title as set by showTrackDetails.
                if(slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });

        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag; showRandomState then clears repeat whenever random turns
                // on, so the two stay exclusive.
                boolean isRandom = !SettingsManager.isValue(getActivity(),
                        "media_player_random", false);

                SettingsManager.setValue(getActivity(),
                        "media_player_random",
                        isRandom);
                showRandomState();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the random toggle, with showRepeatState clearing random whenever
                // repeat turns on.
                boolean isRepeat = !SettingsManager.isValue(getActivity(),
                        "media_player_repeat", false);

                SettingsManager.setValue(getActivity(),
                        "media_player_repeat",
                        isRepeat);
                showRepeatState();
            }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. The setProgress calls made by the seek broadcast
                // also fire this listener and must not echo back to the player.
                if(fromUser) {
                    sendSeekBroadcast(progress);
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
     * The position uses the units the service sent as duration, since the bar's maximum comes from
     * it.
     */
    private void sendSeekBroadcast(int progress){
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the player to stop its periodic seek broadcasts; it is paired with startSeek on panel
     * state changes and in onPause and onResume.
     */
    private void stopSeek(){
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek(){
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Mirrors the stored flag on the button. When random is on, it also stores repeat as off and
     * resets the repeat icon. onResume calls this before showRepeatState, so if both flags were
     * stored true, random stays on and repeat is cleared.
     */
    private void showRandomState(){
        boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if(isRandom) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }
    /**
     * Same rule for repeat. Calling it after showRandomState means it sees repeat already cleared
     * when random was on.
     */
    private void showRepeatState(){
        boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if(isRepeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    private void showPlayer() {
        if(getActivity() != null) {
            Intent serviceIntent = new Intent(getActivity(), MusicService.class);
            serviceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(serviceIntent);
        }
    }

    /**
     * Puts artist and title in the panel and hides bitrate, size and duration until
     * TrackDetailsTask reports them, then shows each value that is present.
     */
    private void showTrackDetails(){
        if(mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null) {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(track.artist + " - " + track.title);
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                Track t = new Track(track.title, track.artist);
                t.setURL(track.url);
                t.setDuration(track.duration);
                // The task is given the known duration from VK along with the track, so that value
                // can be used.
                TrackDetailsTask trackTask = new TrackDetailsTask(t.getDuration());
                trackTask.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track t) {
                        String str = t.getBitrate();
                        // A null bitrate or size hides its field, and a zero duration is treated
                        // as missing too.
                        if (str == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            slideTrackBitrate.setText(str + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }
                        str = t.getSize();
                        if (str == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(str + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }

                        long duration = t.getDuration();
                        if (duration == 0) {
                            slideTrackDuration.setVisibility(View.GONE);
                        } else {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }

                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                trackTask.execute(t);
            }
        }
    }

    /**
     * Adds the given tracks to the user's audio list with one batched request that holds an
     * audio.add call per track, each keyed by the track's id and owner id.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<>();
                for (VKApiAudio sel : params) {
                    VKParameters vkParameters = VKUtil.paramsFrom("audio_id", sel.id);
                    vkParameters.put("owner_id", sel.owner_id);
                    VKRequest vkRequest = VKApi.audios().add(vkParameters);
                    requests.add(vkRequest);
                }
                VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {

                    @Override
                    public void onError(VKError error) {
                        mSuccess = false;
                        if (error.apiError == null) {
                            // The nested API error, when present, carries the server's own code
                            // and message, so it is parsed instead of the wrapper.
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);
                        mSuccess = true;
                        if(getActivity() != null) {
                            // Sets the host activity's result to OK, so a caller that started it
                            // for a result learns that tracks were added.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5 starts a new VK authorization and cancels this task, but the
                        // error toast below is still shown.
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddAudioTask.this.cancel(true);
                        }
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                mSuccess = false;
                if(getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Restores the toggle icons only when the view exists, and for an empty list starts VK
     * authentication or asks the user to connect.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if(getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }
        // Seek updates resume for an expanded or anchored panel, the same states onPause stops.
        if(trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            startSeek();
        }

        if(mAdapter != null && mAdapter.getCount() == 0) {
            if(mApp.isSyncVK()) {
                // When the SDK has no instance, authentication runs first, and its success
                // callback starts the first wall request.
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetAudioList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The empty-response case gets its own message; any other failure
                            // shows the server's text when there is one.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if(getActivity() != null) {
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
                // Without VK sync an empty list always leads to the connect prompt.
                confirmConnectToVKDirect();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops seek updates only in the states where onResume would start them again.
        if(trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            stopSeek();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // Example: with 40 rows, 10 visible and the first visible at 25, 40 minus 10 is 30, which
         // is at most 25 plus 5, so the next page is requested.
         if (!mLoading && mCurrentPage <= mTotalPageCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
             // Еще не грузим и мы дошли до конца видимой части списка
             runGetAudioList();
            // Началась загрузка
             mLoading = true;
        }
    }

    /**
     * Builds wall.get for the page at mCurrentPage and sends it. It does not advance the page; the
     * response handler does.
     */
    protected void runGetAudioList() {
        try {
            showActionBarProgress();

            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
            /**
             * Запрашиваю wall.get со всеми записями
             */
            VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            vkParameters.put(VKApiConstEx.FILTER, "all");
            vkParameters.put("extended", 1);
            if(mId != null && mId.length() > 0) {
                // A community id is sent negated; for example, id 123 becomes -123.
                vkParameters.put("owner_id", mIsCommunity ? "-" + mId : mId);
            }
            VKRequest request = VKApi.wall().get(vkParameters);
            runGetAudio(request);
        } catch (Exception ex) {
            if(getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    /**
     * The request is kept as a parameter so parse can resend the same object on retry.
     */
    private void runGetAudio(final VKRequest request) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // Only a post array is read. Any other parsed model goes straight to hiding the
                // progress indicators and advancing the page.
                if(response.parsedModel instanceof VKPostArray) {
                    VKPostArray vkPostList = (VKPostArray) response.parsedModel;
                    int previousCount = mAdapter.getCount();
                    if(vkPostList.size() > 0) {
                        // Totals are refreshed from each non-empty page. An empty page keeps the
                        // earlier totals.
                        mTotalItemsCount = vkPostList.getCount();
                        mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;
                        // Tracks are added only while the view is attached, but the paging below
                        // still advances.
                        if(getView() != null && isAdded()) {
                            for(VKApiPost post : vkPostList){
                                // Audio in the post's own attachments is taken first, then audio
                                // in the reposted originals in copy_history, so a repost of a post
                                // with audio also adds its tracks.
                                for (VKAttachments.VKApiAttachment attach : post.attachments) {
                                    if(attach instanceof VKApiAudio) {
                                        VKApiAudio audio = ((VKApiAudio) attach);
                                        mAdapter.add(audio);
                                    }
                                }
                                if(post.copy_history.size() > 0) {
                                    for(VKApiPost p : post.copy_history) {
                                        for (VKAttachments.VKApiAttachment attach : p.attachments) {
                                            if(attach instanceof VKApiAudio) {
                                                VKApiAudio audio = ((VKApiAudio) attach);
                                                mAdapter.add(audio);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A page that yielded no new tracks while more pages remain is skipped at once
                    // by bumping the page and recursing, so wall pages holding only text or photo
                    // posts never leave the list stuck. The loading flag stays set while that
                    // request is out. Returning here keeps the progress indicators visible,
                    // because another request is already in flight.
                    if(mAdapter.getCount() == 0 && mCurrentPage + 1 > mTotalPageCount) {
                        // An empty list counts as not found only once the next page would be past
                        // the known count; with mTotalPageCount at 3, that needs mCurrentPage to
                        // be at least 3.
                        tvNotFound.setVisibility(View.VISIBLE);
                    } else if(mAdapter.getCount() == previousCount && mCurrentPage < mTotalPageCount){
                        mCurrentPage++;
                        mLoading = true;
                        runGetAudioList();
                        return;
                    }
                }

                // Normal completion hides the progress indicators, moves to the next page and
                // clears mLoading so onScroll may request again.
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                mCurrentPage++;
                mLoading = false;
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
                mLoading = true;
            }

            @Override
            public void onError(VKError error) {
                // An error clears mLoading without advancing the page, so the next scroll near the
                // end asks for the same offset again.
                mLoading = false;
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            private void parse(VKError error) {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                // Error 6 is retried after a pause up to MAX_TRY times, reusing the same request.
                // mTryCount is a field of the fragment and is never reset here, so retries are
                // counted across all requests for the fragment's lifetime, not per request.
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetAudio(request);
                        }
                    });
                    mTryCount++;
                } else if (error.errorCode == 5) {
                    // Code 5 starts re-authorization while tries remain. Once they are used up,
                    // parse returns before the toast.
                    if(mTryCount < MAX_TRY) {
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                        mTryCount++;
                    } else {
                        return;
                    }
                }
                // Code 6 never shows a toast, even after its tries run out.
                if(getActivity() != null && error.errorCode != 6) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Handles the multi-select bar. Finishing the mode from either action runs
     * onDestroyActionMode, which clears the checks.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_vk_wall_playlist_menu, menu);
            MenuItem item = menu.findItem(R.id.action_download);
            if(item != null) {
                // The download action is offered only when the app reports that downloading is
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

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                // Every key in the checked array becomes a track to add, since unchecked rows are
                // deleted on toggle. All of them go into one VKAddAudioTask.
                case R.id.action_favorite: {
                    if (mAdapter != null) {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if(checked != null) {
                            VKAudioArray list = new VKAudioArray();
                            for (int i = 0; i < checked.size(); i++) {
                                int pos = checked.keyAt(i);
                                VKApiAudio addTrack = mAdapter.getItem(pos);
                                list.add(addTrack);
                            }
                            VKAddAudioTask task = new VKAddAudioTask();
                            task.execute(list.toArray(new VKApiAudio[list.size()]));
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                }
                handled = true;
                break;
                case R.id.action_download: {
                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                    if (checked != null) {
                        // Here each key is also tested for true. Each checked track with a URL is
                        // sent to the service as its own download intent with its title and
                        // artist.
                        for (int i = 0; i < checked.size(); i++) {
                            int pos = checked.keyAt(i);
                            if (checked.get(pos)) {
                                VKApiAudio browseTrack = (VKApiAudio) lv.getItemAtPosition(pos);
                                Intent intent = new Intent(mApp, MusicService.class);
                                intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (browseTrack != null && browseTrack.url != null) {
                                    intent.putExtra("track_uri", browseTrack.url);
                                    intent.putExtra("track_name", browseTrack.title);
                                    intent.putExtra("track_artist", browseTrack.artist);
                                    mApp.startService(intent);
                                }
                            }
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                }
                handled = true;
                break;
            }
            return handled;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks and refreshing the adapter removes the highlights. Setting
            // mActionMode to null makes taps play tracks again.
            if(lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };
}
