/*
 * Shows the audio list of one VK owner, whose id comes from the fragment arguments, in a list that
 * fetches further pages from the VK audio API as the user scrolls, and drives a sliding player
 * panel for the selected track. Taps, buttons and the seek bar reach playback through the adapter
 * or as intents and local broadcasts to MusicService; playback state comes back as local "seek"
 * and "service" broadcasts that update the seek bar, buttons and panel details. A long press
 * starts a multi-select action mode whose download, add and delete commands send service intents
 * or VK batch requests. Views are bound in onCreateView before any other callback touches them,
 * the receiver lives from onActivityCreated to onDestroyView, and the paging fields are shared
 * between onScroll and the request callbacks.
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
import com.renrovan.tubik.ui.adapter.VKFriendTrackPlaylistAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

/**
 * Implementing the list scroll listener lets onScroll decide when to request the next page; lv is
 * given this fragment as its listener in onViewCreated.
 */
public class VKFriendTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {

    /**
     * Sent as owner_id in every audio.get request; read from the arguments in onCreateView, so it
     * is set before any load starts.
     */
    private String mId;
    private VKFriendTrackPlaylistAdapter mAdapter;
    private ImageView btnNext, btnPrev;
    private ImageView btnPlay, btnPause, btnRepeat, btnRandom;
    private ImageView ivPlayer, ivYoutube;
    private ImageButton btnComments, btnLyrics, btnShare;
    private SeekBar seek;
    private TextView tvTotalTime, tvCurrentTime;
    private ScrollDetectingListView lv;
    /**
     * Created in onActivityCreated and registered on mBroadcastManager there; the same instance is
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;
    private ProgressBar pbLoad;
    /**
     * Non-null only while the selection mode is open; the item listener checks it to choose
     * between playing a tapped track and toggling its check mark.
     */
    private ActionMode mActionMode;
    private TextView tvNotFound;
    // Play slide
    private TextView slideTrackName, slideTrackBitrate, slideTrackDuration, slideTrackSize;
    private SlidingUpPanelLayout trackSlidePanel;
    // Paging
    private int mVisibleThreshold = 5;
    /**
     * Page index used for the request offset, mCurrentPage * Const.VK_TOTAL_ITEMS; it starts at 0,
     * so the first request reads from offset 0, and onScroll raises it by one each time a page
     * arrives.
     */
    private int mCurrentPage = 0;
    /**
     * List size seen when the last page arrived; a larger totalItemCount in onScroll means the
     * pending page has been added.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because a request is already pending at start; onScroll clears it once new rows
     * appear and sets it again when it sends the next request.
     */
    private boolean mLoading = true;
    /**
     * Once true, onScroll sends no more threshold-driven requests.
     */
    private boolean mLastPage = false;
    /**
     * Updated from the count reported by each non-empty response.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Starts at 1 and is recomputed from mTotalItemsCount after each non-empty response.
     */
    private int mTotalPageCount = 1;
    // Try
    private int mTryCount;


    /**
     * Stores the owner id under "id", which onCreateView reads back; a fragment made without these
     * arguments fails there because getArguments() returns null.
     */
    public static VKFriendTrackPlaylistFragment newInstance(String id) {
        VKFriendTrackPlaylistFragment fragment = new VKFriendTrackPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all views, including the slide panel through initSlidePanel, before onViewCreated
        // and onActivityCreated use them.
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);
        if (rootView != null) {
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // The adapter starts empty and is filled by the request callback; lv shows it from
            // here on.
            mAdapter = new VKFriendTrackPlaylistAdapter(getActivity(), R.layout.row_vk_friend_tracks_item);
            mId = getArguments().getString("id");
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    /**
     * Runs after onCreateView, so ivPlayer and ivYoutube are already bound by initSlidePanel; both
     * image taps only forward to helper methods.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);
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
     * Starts the YouTube search screen with the panel's track text as the query; nothing happens
     * when that text is null.
     */
    private void openYoutubeSearch() {
        String title = getSelectedYoutubeTitle();
        if (title != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    /**
     * Reads the "artist - title" text that showTrackDetails put on the panel; it returns null only
     * when the TextView text itself is null.
     */
    private String getSelectedYoutubeTitle() {
        return slideTrackName.getText() != null? slideTrackName.getText().toString(): null;
    }

    /**
     * Marks this fragment as the current play fragment, sets up the panel's comment and lyrics
     * buttons, starts the first load when VK sync is on, installs the list item handlers and
     * finally registers the broadcast receiver.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp.setCurrentPlayFragment(this);

        // If LastFM sync authorize
        if (mApp.isSyncLastFM()){
            if (mApp.getLastFMSession() == null){
                mApp.runLastFMAuth();
            }
        }

        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });

        // The lyrics button is shown and wired only when VK sync is on; otherwise it is removed
        // from layout with GONE.
        if (mApp.isSyncVK()){
            btnLyrics.setVisibility(View.VISIBLE);
            btnLyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLyricsActivity();
                }
            });
        }else{
            btnLyrics.setVisibility(View.GONE);
        }

        // Run
        if (mApp.isSyncVK()){
            runGetAudio();
        }
        // List view initialize
        mAdapter.setOnItemClickListener(new VKFriendTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press opens the selection mode only when none is open, vibrates, and
                // checks the pressed row; while a mode is open, long presses do nothing.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track) {
                // Outside selection mode a tap plays the track through the adapter; inside it the
                // tap toggles that row's check mark.
                if (mActionMode == null) {
                    // Play select item
                    if (mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Flips the row's checked state and, on uncheck, deletes its key from the checked
            // array so that every remaining key is a checked row. The mode title then shows the
            // remaining count, for example unchecking one of two rows leaves "1 selected"; at zero
            // the mode is finished.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                if (checked != null) {
                    boolean b;
                    if (!checked.get(position)) {
                        b = true;
                    } else {
                        b = false;
                    }
                    lv.setItemChecked(position, b);
                    // Removing the key keeps size() equal to the number of checked rows, which the
                    // title, the finish test and the favorite and delete commands depend on.
                    if (!b) {
                        lv.getCheckedItemPositions().delete(position);
                    }

                    checked = lv.getCheckedItemPositions();
                    if (checked.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checked.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });

        // Handles the player's local broadcasts: "seek" moves the seek bar and time labels, and
        // "service" carries a status number that picks the reaction below.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts arriving after the fragment is detached or its view is destroyed are
                // ignored, since the handlers touch views and resources.
                if (action != null && isAdded()) {
                    if (getView() != null) {
                        // Both extras default to -1, so the bar is updated only when the broadcast
                        // carries both position and duration.
                        if (action.compareTo("seek") == 0) {
                            int currentPosition = intent.getIntExtra("position", -1);
                            int duration = intent.getIntExtra("duration", -1);
                            if (currentPosition != -1 && duration != -1) {
                                // The max is set before the progress so that the progress is not
                                // clipped to an older, shorter max.
                                seek.setMax(duration);
                                seek.setProgress(currentPosition);
                                tvCurrentTime.setText(Tools.toHumanStringDuration(currentPosition));
                                tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                            }
                        } else if (action.compareTo("service") == 0) {
                            if (mAdapter != null) {
                                int status = intent.getIntExtra("status", -1);
                                // Every status branch except 5 acts only when
                                // mApp.compareFragmentToPlay accepts this fragment's name, so
                                // other list fragments can receive the same broadcast without
                                // reacting twice.
                                switch (status) {
                                    // Statuses 1 and 2 both advance to the next track in the
                                    // adapter.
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
                                            // Status 4 swaps the pause button back to play and
                                            // pauses the adapter's play state.
                                            btnPause.setVisibility(View.GONE);
                                            btnPlay.setVisibility(View.VISIBLE);
                                            mAdapter.pause();
                                        }
                                        break;
                                    case 7:
                                        if (mApp.compareFragmentToPlay(getFragmentName())) {
                                            // Status 7 clears the time labels and seek bar and
                                            // hides the panel, but only while the adapter still
                                            // has a selected track.
                                            if (mAdapter.getSelectedTrack() != null) {
                                                tvTotalTime.setText("");
                                                tvCurrentTime.setText("");
                                                seek.setProgress(0);
                                                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                            }
                                        }
                                        break;

                                    case 6:
                                        if (mApp.compareFragmentToPlay(getFragmentName())) {
                                            if (mAdapter.getSelectedTrack() != null) {
                                                // Status 6 shows the pause button, loads the panel
                                                // details for the selected track and tells the
                                                // adapter to mark it as playing.
                                                btnPause.setVisibility(View.VISIBLE);
                                                btnPlay.setVisibility(View.GONE);
                                                showTrackDetails();
                                                mAdapter.setPlayStatus();
                                            }
                                        }
                                        break;
                                    case 5: {
                                        // Status 5 runs a country lookup and shows a long toast
                                        // only when the result is "us", the fragment is still
                                        // attached and the device is online.
                                        GetCountryByIPTask getCountryByIPTask = new GetCountryByIPTask();
                                        getCountryByIPTask.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                            @Override
                                            public void onComplete(String result) {
                                                if (getActivity() != null && Tools.isOnline(getActivity())) {
                                                    if (result.compareTo("us") == 0) {
                                                        Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });
                                        getCountryByIPTask.execute(getString(R.string.infodb_id));
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        };

        // Registered with the local manager, so only broadcasts sent inside the app through
        // LocalBroadcastManager arrive here.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * Matches "service", "seek" and "update_link" actions; the receiver has branches for the first
     * two.
     */
    public IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter("service");
        intentFilter.addAction("seek");
        intentFilter.addAction("update_link");
        return intentFilter;
    }

    /**
     * Starts a page request once the base class reports VK as initialised.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetAudio();
    }

    /**
     * Opens the comments screen for the selected track, passing its artist and title; nothing
     * happens without a selected track.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent commentsIntent = new Intent(getActivity(), Comments.class);
                commentsIntent.putExtra("track_artist", track.artist);
                commentsIntent.putExtra("track_name", track.title);
                startActivity(commentsIntent);
            }
        }
    }

    /**
     * Same as the comments launcher, but opens the lyrics screen with the selected track's artist
     * and title.
     */
    private void openLyricsActivity() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent lyricsIntent = new Intent(getActivity(), Lyrics.class);
                lyricsIntent.putExtra("track_artist", track.artist);
                lyricsIntent.putExtra("track_name", track.title);
                startActivity(lyricsIntent);
            }
        }
    }

    /**
     * Binds the panel's views and wires their listeners; it runs from onCreateView, so every
     * button listener set here exists before the fragment receives broadcasts.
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

        // The panel can rest at an anchored state a quarter of the way up, besides collapsed and
        // expanded.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Seek updates are requested only while the panel is expanded or anchored and
                // switched off when it collapses; the action bar is shown again only when the list
                // is scrolled to the top.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    stopSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        // Show action bar
                        showActionBar();
                    }
                }

                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    startSeek();
                    // Hide actionbar
                    hideActionBar();
                }

                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    startSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        // Show action bar
                        showActionBar();
                    }
                }
            }
        });

        // Next and previous are handled by the adapter directly, without a service intent.
        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playNext();
            }
        });

        this.btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playPrevious();
            }
        });

        // Play and pause only send intents to MusicService; the buttons swap visibility later,
        // when the service answers with status 6 or 4.
        this.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MusicService.class);
                i.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(i);
            }
        });

        this.btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MusicService.class);
                i.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(i);
            }
        });

        // Shares the panel's "artist - title" text through the base class dialog.
        this.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });

        // Flips the stored random flag and redraws; showRandomState then clears repeat when random
        // turns on, so the two stay exclusive.
        this.btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean random = SettingsManager.isValue(getActivity(), "media_player_random", false);
                random = !random;
                SettingsManager.setValue(getActivity(), "media_player_random", random);
                showRandomState();
            }
        });

        this.btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean repeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
                repeat = !repeat;
                SettingsManager.setValue(getActivity(), "media_player_repeat", repeat);
                showRepeatState();
            }
        });

        // Only user drags are sent to the player; progress set by the "seek" receiver reports
        // fromUser false, so those updates are not sent back as seek requests.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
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
     * Asks the player to jump to the given position, in the same units as the progress and max set
     * from the "seek" broadcast.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ask the player to stop or start sending "seek" progress broadcasts.
     */
    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Draws the random button from the stored flag; when random is on it also stores repeat as
     * false and draws repeat unselected.
     */
    private void showRandomState() {
        boolean random = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if (random) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            // Save repeat to false
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Mirror of showRandomState: repeat on forces random off. When both flags are stored true,
     * onResume calls showRandomState first, which clears repeat, so random wins.
     */
    private void showRepeatState() {
        boolean repeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if (repeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            // Save random to false
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Asks MusicService to show its player; skipped when the fragment is detached.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(intent);
        }
    }

    /**
     * Fills the panel for the adapter's selected track: the name at once, while bitrate, size and
     * duration stay hidden until TrackDetailsTask returns them.
     */
    private void showTrackDetails() {
        if (mAdapter != null) {
            VKApiAudio api = mAdapter.getSelectedTrack();
            if (api != null) {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(api.artist + " - " + api.title);
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                // The VK audio is copied into a Track holding title, artist, url and duration,
                // which is the form TrackDetailsTask takes.
                Track track = new Track(api.title, api.artist);
                track.setURL(api.url);
                track.setDuration(api.duration);
                TrackDetailsTask getTrackDetailsTask = new TrackDetailsTask(track.getDuration());
                getTrackDetailsTask.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track result) {

                        // Each detail is shown only when present: a null bitrate or size, or a
                        // zero duration, keeps its label hidden; bitrate gets "Kb" and size "Mb"
                        // appended.
                        String bit = result.getBitrate();
                        if (bit == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            slideTrackBitrate.setText(bit + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }

                        String size = result.getSize();
                        if (size == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(size + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }

                        long duration = result.getDuration();
                        if (duration == 0) {
                            slideTrackDuration.setVisibility(View.GONE);
                        } else {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }

                        // The panel is collapsed again after the labels change, matching the state
                        // set before the task started.
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                getTrackDetailsTask.execute(track);
            }
        }
    }

    /**
     * The null check covers a view destroyed before onActivityCreated created the manager and
     * registered the receiver.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister broadcaster
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Re-registers this fragment as the play fragment, redraws the random and repeat buttons,
     * resumes seek updates for an open panel, and starts a load or VK authorization when the list
     * is still empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            // Shuffle buttons
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }
        if (trackSlidePanel != null) {
            // This restores the seek updates that onPause switched off, for the expanded and the
            // anchored state alike.
            if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                startSeek();
            }
        }

        // Loading is retried only for an empty list; with VK sync on and no VKSdk instance, VK
        // authorization runs and its success callback starts the first page request.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetAudio();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The direct-auth empty-response code gets its own message; any other
                            // failure shows the error text, and only when that text is not null.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String errorMsg = error.errorMessage;
                                if (errorMsg != null) {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                                    }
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
     * Stops seek broadcasts while the fragment is paused, but only for panel states in which they
     * were switched on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (trackSlidePanel != null) {
            if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                stopSeek();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * A rise in totalItemCount while mLoading is set means the pending page has arrived, so the
     * page index advances. A new request is sent when the rows left below the visible ones are at
     * most mVisibleThreshold: with 50 rows, 10 visible and the first visible at 35, 50 - 10 = 40
     * is at most 5 + 35 = 40, so a page is requested.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;

            // Check available visibility next page
            if (mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                runGetAudio();
            }
        }
        // Setting mLoading after the call keeps later scroll events from sending the same page
        // again until the rows grow.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
            runGetAudio();
            mLoading = true;
        }
    }


    /**
     * Shows both progress indicators, hides the empty-list text and requests VK_TOTAL_ITEMS audios
     * of mId from offset mCurrentPage * VK_TOTAL_ITEMS; any exception while building the request
     * is only logged.
     */
    protected void runGetAudio() {
        try {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
            VKParameters vkParameters = VKUtil.paramsFrom("offset",
                    String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            vkParameters.put("owner_id", mId);
            VKRequest vkRequest = VKApi.audios().get(vkParameters);
            runGetAudio(vkRequest);
        } catch (Exception ex) {
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    /**
     * Sends the request and handles the reply; error code 6 sends this same request object again,
     * so the retry keeps the same offset.
     */
    private void runGetAudio(final VKRequest vkRequest) {
        showActionBarProgress();
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

            // Upper bound for mTryCount, checked in parse for both the code 6 retry and the
            // authorization attempt.
            private static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // Replies whose model is not a VKAudioArray only hide the progress indicators.
                if (response.parsedModel instanceof VKAudioArray) {
                    VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;
                    if (vkAudioList.size() > 0) {
                        // The page count is the reported count divided by the page size plus one;
                        // a count of exactly twice VK_TOTAL_ITEMS gives three pages.
                        mTotalItemsCount = vkAudioList.getCount();
                        mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;
                        // Rows are added only while the fragment has a view and is attached; the
                        // counts above are updated even when they are not added.
                        if (getView() != null && isAdded()) {
                            for (VKApiAudio audio : vkAudioList) {
                                mAdapter.add(audio);
                            }
                        }
                    } else {
                        // An empty page shows the not-found text only when the list has no rows at
                        // all, so running past the last page of a filled list shows nothing.
                        if (mAdapter.getCount() == 0) {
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
                // The nested API error is parsed when present, so its code and message are the
                // ones tested and shown.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            // Code 6 schedules a resend while retries remain; otherwise a toast with the code and
            // message is shown, except when code 5 has used up mTryCount.
            private void parse(VKError error) {
                //Показываем сообщение об ошибке
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                // Error code 6 is retried on the same request three seconds later, up to MAX_TRY
                // times. mTryCount is shared across all requests and is never reset here, so
                // retries are exhausted for the life of the fragment.
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetAudio(vkRequest);
                        }
                    });
                    mTryCount++;
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    // A code 5 error starts VK authorization and counts toward mTryCount; once
                    // mTryCount has reached MAX_TRY, the method returns before the toast.
                    if (error.errorCode == 5) {
                        // User authorized fail
                        if (mTryCount >= MAX_TRY) {
                            return;
                        } else {
                            // Authorize android user by VK Sdk
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            mTryCount++;
                        }
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Deletes the given audios from VK in one batch with one delete request each; nothing updates
     * the list here, because the delete command already removed the rows.
     */
    private class VKDeleteAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                ArrayList<VKRequest> vkRequestList = new ArrayList<>();
                for (VKApiAudio param : params) {
                    // Each request is keyed by the audio's own id and owner_id, so audios
                    // belonging to different owners can be in one batch.
                    VKParameters vkParameters = VKUtil.paramsFrom("audio_id", param.id);
                    vkParameters.put("owner_id", param.owner_id);
                    VKRequest vkRequest = VKApi.audios().delete(vkParameters);
                    vkRequestList.add(vkRequest);
                }
                // The list is turned into an array because VKBatchRequest takes its requests as
                // varargs.
                VKBatchRequest vkBatchRequest = new VKBatchRequest(vkRequestList.toArray(new VKRequest[vkRequestList.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError error) {
                        //Показываем сообщение об ошибке
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5 starts VK authorization and cancels this task; every error, of
                        // any code, shows its code and message when the fragment is attached.
                        if (error.errorCode == 5) {
                            // Authorize android user by VK Sdk
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                });
            } catch (Exception ex) {
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Adds the given audios through one batch of add requests, one per audio keyed by its id and
     * owner_id; on success the host activity's result is set to RESULT_OK and a toast confirms.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        /**
         * False after a batch error or an exception while building the batch, true after the batch
         * completes.
         */
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                ArrayList<VKRequest> vkRequestList = new ArrayList<>();
                for (VKApiAudio param : params) {
                    VKParameters vkParameters = VKUtil.paramsFrom("audio_id", param.id);
                    vkParameters.put("owner_id", param.owner_id);
                    VKRequest vkRequest = VKApi.audios().add(vkParameters);
                    vkRequestList.add(vkRequest);
                }
                VKBatchRequest vkBatchRequest = new VKBatchRequest(vkRequestList.toArray(new VKRequest[vkRequestList.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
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
                        // mSuccess is set from the batch callback, which can arrive after
                        // onPostExecute, so success is reported here.
                        mSuccess = true;
                        if (getActivity() != null) {
                            // RESULT_OK with an empty intent is set on the host activity.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        //Показываем сообщение об ошибке
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        if (error.errorCode == 5) {
                            // Authorize android user by VK Sdk
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                });
            } catch (Exception ex) {
                mSuccess = false;
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Contextual menu for checked rows: download, favorite and delete each act on lv's checked
     * positions and then finish the mode, which clears the checks.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_playlist_menu, menu);

            // hide \ show menu download button
            MenuItem download = menu.findItem(R.id.action_download);
            // The download item is shown only when mApp.isCanDownload() allows it.
            if (download != null) {
                download.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        // Returning false tells the framework the menu was not changed here.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_download: {
                    // Each checked row is read from the list view and sent to MusicService as a
                    // download intent; rows without a track or url are skipped.
                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                    if (checked != null) {
                        for (int i = 0; i < checked.size(); i++) {

                            int position = checked.keyAt(i);
                            if (checked.get(position)) {
                                VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(position);
                                Intent downloadIntent = new Intent(mApp, MusicService.class);
                                downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (track != null && track.url != null) {
                                    downloadIntent.putExtra("track_uri", track.url);
                                    downloadIntent.putExtra("track_name", track.title);
                                    downloadIntent.putExtra("track_artist", track.artist);
                                    mApp.startService(downloadIntent);
                                }
                            }

                        }
                    }
                    mode.finish();
                    result = true;
                    break;
                }
                case R.id.action_favorite: {

                    if (mAdapter != null) {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            // Every key still in the array is a checked row, because unchecking
                            // deletes the key, so all keys are collected without testing their
                            // values.
                            VKAudioArray trackList = new VKAudioArray();
                            for (int i = 0; i < checked.size(); i++) {
                                int position = checked.keyAt(i);
                                VKApiAudio track = mAdapter.getItem(position);
                                trackList.add(track);
                            }
                            VKAddAudioTask vkAddAudioTask = new VKAddAudioTask();
                            vkAddAudioTask.execute(trackList.toArray(new VKApiAudio[trackList.size()]));
                        }
                    }
                    mode.finish();
                    result = true;
                    break;
                }
                case R.id.action_del: {

                    if (mAdapter != null) {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKAudioArray trackList = new VKAudioArray();
                            // SparseBooleanArray keys are in ascending order, so subtracting i
                            // finds each row after earlier removals: with rows 2 and 5 checked,
                            // row 2 is removed first, row 5 moves to 4, and 5 - 1 = 4 reads it.
                            for (int i = 0; i < checked.size(); i++) {
                                int position = checked.keyAt(i);
                                // Each earlier removal shifts the remaining items up by one
                                VKApiAudio track = mAdapter.getItem(position - i);
                                trackList.add(track);
                                // Rows leave the adapter at once, before VKDeleteAudioTask sends
                                // the delete requests; a failed delete shows a toast but does not
                                // restore them.
                                mAdapter.remove(track);
                            }
                            VKDeleteAudioTask vkDeleteAudioTask = new VKDeleteAudioTask();
                            vkDeleteAudioTask.execute(trackList.toArray(new VKApiAudio[trackList.size()]));
                        }
                    }
                    mode.finish();
                    result = true;
                    break;
                }
            }
            return result;
        }

        // Clears all check marks, redraws rows so their checked look goes away, and nulls
        // mActionMode so taps play tracks and a long press can open a new mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };
}
