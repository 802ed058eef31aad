/*
 * Shows VK audio search results for one query in a paged list, with a sliding panel that controls
 * playback through MusicService. Results arrive through runGetAudio, which sends a VK search at an
 * offset of mCurrentPage pages and appends the tracks to the adapter, while onScroll moves the
 * page on and asks for more as the end of the list nears. Playback state comes back as local
 * broadcasts on the "service" and "seek" actions, which the receiver registered in
 * onActivityCreated turns into panel and button updates. The panel's buttons send start-service
 * intents or broadcasts. A long press opens an action mode in which checked rows can be added to
 * the user's VK audio, downloaded or loved on Last.fm.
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
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.task.TrackDetailsTask;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.VKSearchTrackPlaylistAdapter;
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

/**
 * Implements OnScrollListener itself so that onScroll can drive paging; the listener is attached
 * in onViewCreated.
 */
public class VKSearchTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {
    /**
     * Number of rows left below the visible window at which the next page is requested; see
     * onScroll for a trace.
     */
    private int mVisibleThreshold = 5;
    /**
     * Zero-based index of the page the next runGetAudio call asks for; the offset sent is this
     * value times Const.VK_TOTAL_ITEMS.
     */
    private int mCurrentPage = 0;
    /**
     * Row count the list had when the last page arrived; a larger totalItemCount in onScroll means
     * a new page has been appended.
     */
    private int mPreviousTotal = 0;
    /**
     * True while a page request is in flight. It starts true because the first search is sent from
     * onActivityCreated, onInitVK or the auth callback rather than from onScroll; parse clears it
     * when a request fails.
     */
    private boolean mLoading = true;
    /**
     * Once set, onScroll stops asking for further pages.
     */
    private boolean mLastPage = false;
    /**
     * Total result count VK reports for the query; it starts at one page's worth and is replaced
     * on each non-empty response.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Pages needed for mTotalItemsCount, recomputed in onComplete; see the trace there.
     */
    private int mTotalPageCount = 1;

    private ImageButton btnComments;
    private ImageButton btnLyrics;
    private ImageButton btnShare;
    private ScrollDetectingListView lv;
    private TextView tvNotFound;
    private String mQuery;
    private ProgressBar pbLoad;

    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mMessageReceiver;
    private VKSearchTrackPlaylistAdapter mAdapter;

    private ImageView btnPrev;
    private ImageView btnPlay;
    private ImageView btnNext;
    private ImageView btnRandom;
    private ImageView btnRepeat;
    private SeekBar seek;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;

    private SlidingUpPanelLayout trackSlidePanel;
    private TextView slideTrackName;
    private TextView slideTrackBitrate;
    private TextView slideTrackSize;
    private TextView slideTrackDuration;
    private ImageView ivPlayer;
    private ImageView ivYoutube;
    private View mHeaderView;

    /**
     * Non-null only while row selection mode is open; onDestroyActionMode sets it back to null,
     * and the item click listener uses it to choose between playing a track and toggling a row.
     */
    private ActionMode mActionMode;
    private ImageView btnPause;
    /**
     * Retry and re-authorization attempts, counted across every request this fragment sends.
     */
    private int mTryCount;

    /**
     * Stores the query in the arguments bundle so it survives fragment re-creation; onViewCreated
     * reads it back into mQuery, which runGetAudio sends as the q parameter.
     */
    public static Fragment newInstance(String query) {
        Fragment f = new VKSearchTrackPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);
        if (rootView != null) {
            // Runs before onViewCreated and onActivityCreated because it assigns ivPlayer,
            // ivYoutube and the panel buttons that those methods use without null checks.
            initSlidePanel(rootView);

            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mHeaderView = rootView.findViewById(R.id.headerView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onScroll can run before any rows arrive, with totalItemCount 0; that leaves the paging
        // state unchanged because mPreviousTotal is 0 too and mLoading is still true.
        lv.setOnScrollListener(this);

        // mQuery must be set before any runGetAudio call; onActivityCreated, which can start the
        // search, runs after this method in the fragment lifecycle.
        mQuery = getArguments().getString("query");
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
     * Opens the YouTube search screen with the panel's current track text as the query; nothing
     * happens when getSelectedYoutubeTitle gives null.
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
     * Reads the title from the panel text, which showTrackDetails fills as artist - title, rather
     * than from the adapter's selected track.
     */
    private String getSelectedYoutubeTitle() {
        return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts Last.fm auth only when syncing is on and no session exists yet, so the favorite
        // action can later find a session.
        if (mApp.isSyncLastFM() && mApp.getLastFMSession() == null) {
            mApp.runLastFMAuth();
        }
        // Registers this fragment as the play target; the receiver's compareFragmentToPlay checks
        // decide whether service broadcasts act on this adapter. onResume sets it again.
        mApp.setCurrentPlayFragment(this);

        mAdapter = new VKSearchTrackPlaylistAdapter(getActivity(), R.layout.row_vk_tracks_item);
        lv.setAdapter(mAdapter);

        // Comments are offered for every track with no sync check, unlike lyrics below.
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });

        // The lyrics button is shown and wired only when VK sync is on.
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

        // Without VK sync no search is sent here; onResume then asks to connect, and onInitVK and
        // the auth success callback each call runSearch later.
        if (mApp.isSyncVK()) {
            runSearch();
        }

        mAdapter.setOnItemClickListener(new VKSearchTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press opens selection mode only when it is not already open, and checks
                // the pressed row as the first selection.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    // add first item to action list
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track) {
                // Outside selection mode a click plays the tapped track through the adapter;
                // inside it, the click toggles the row.
                if (mActionMode == null) {
                    // check on playlist was not made
                    if (mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    // add track to action list
                    checkListViewActionItem(position);
                }
            }

            // Toggles one row's checked state and keeps the mode title in step with the count.
            // Unchecked positions are deleted so that size() counts only checked rows and the add
            // action can take every key without testing its value. Example: rows 2 and 5 checked,
            // tapping 5 unchecks and deletes it, the size becomes 1 and the title reads 1
            // selected; tapping 2 then empties the array and finishes the mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean check;
                    check = !positions.get(position);
                    lv.setItemChecked(position, check);
                    if (check == false) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    // Fetched again after the delete so size() reflects this tap.
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        // Finishing calls onDestroyActionMode, which clears the checks and nulls
                        // mActionMode so the next long press can open a new mode.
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
                final String action = intent.getAction();
                // Broadcasts can arrive until onDestroyView unregisters, so updates are dropped
                // unless the fragment is attached and has a view.
                if (action != null && isAdded() && getView() != null) {
                    // The seek action carries position and duration; -1 marks a missing extra, and
                    // the update is skipped unless both are present. Setting progress from here
                    // passes fromUser false to the seek listener, so no SET_SEEK broadcast is
                    // echoed back.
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
                        if (mAdapter != null) {
                            int status = intent.getIntExtra("status", -1);
                            // Each status acts on this adapter only when compareFragmentToPlay
                            // says this fragment is the current play target, except 5, which runs
                            // the country check regardless. Statuses 1 and 2 both step to the next
                            // track and 3 to the previous one.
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
                                        // Status 4 shows the play button in place of pause and
                                        // marks the adapter paused.
                                        btnPause.setVisibility(View.GONE);
                                        btnPlay.setVisibility(View.VISIBLE);
                                        mAdapter.pause();
                                    }
                                    break;
                                case 5: {
                                    // Status 5 looks up the country by IP and shows an error toast
                                    // only when the code is us and the device is online; the
                                    // lookup takes the infodb_id string resource as its argument.
                                    GetCountryByIPTask task = new GetCountryByIPTask();
                                    task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                        @Override
                                        public void onComplete(String code) {
                                            if (getActivity() != null && Tools.isOnline(getActivity())) {
                                                if (code.compareTo("us") == 0) {
                                                    Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                    task.execute(getString(R.string.infodb_id));
                                    break;
                                }
                                case 6:
                                    // Status 6 needs a selected track; it swaps in the pause
                                    // button, loads the panel details for that track and updates
                                    // the adapter's play status.
                                    if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null) {
                                        btnPause.setVisibility(View.VISIBLE);
                                        btnPlay.setVisibility(View.GONE);
                                        showTrackDetails();
                                        mAdapter.setPlayStatus();
                                    }
                                    break;
                                case 7:
                                    if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null) {
                                        // Status 7 clears both times and the progress and hides
                                        // the panel.
                                        tvTotalTime.setText("");
                                        tvCurrentTime.setText("");
                                        seek.setProgress(0);
                                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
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
        // Registered here and unregistered in onDestroyView.
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    @Override
    protected void onInitVK() {
        // Runs the search once VK is initialized, in addition to the paths in onActivityCreated
        // and the auth callback.
        super.onInitVK();
        runSearch();
    }

    /**
     * Actions the receiver listens to; the broadcasts this fragment sends use other action names,
     * so the receiver never gets its own seek requests.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");
        return filter;
    }

    /**
     * Passes the selected track's artist and title to the comments screen; with no adapter or no
     * selected track nothing opens.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_name", track.title);
                startActivity(intent);
            }
        }
    }

    /**
     * Same as openLastFMCommentsActivity but for the lyrics screen.
     */
    private void openLyricsActivity() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_name", track.title);
                startActivity(intent);
            }
        }
    }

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

        // Sets the anchor at a quarter of the slide range, giving the ANCHORED state handled
        // below.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Progress updates run only while the panel is open: collapsing stops them,
                // expanding or anchoring starts them. Only the fully expanded panel hides the
                // header and action bar; the anchored one keeps both.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    mHeaderView.setVisibility(View.VISIBLE);
                    stopSeek();
                    showActionBar();
                }
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    mHeaderView.setVisibility(View.GONE);
                    startSeek();
                    hideActionBar();
                }
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    mHeaderView.setVisibility(View.VISIBLE);
                    startSeek();
                    showActionBar();
                }
            }
        });

        // Next and previous act on the adapter directly, while play and pause go through
        // MusicService; the play and pause buttons swap only when its status broadcasts arrive, 4
        // and 6 in the receiver.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(intent);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(intent);
            }
        });

        // Shares the panel's current text, which is artist - title once showTrackDetails has run.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });

        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and redraws the buttons; showRandomState also turns repeat
                // off when random goes on.
                boolean isRandom = !SettingsManager.isValue(getActivity(), "media_player_random", false);
                SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
                showRandomState();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isRepeat = !SettingsManager.isValue(getActivity(), "media_player_repeat", false);
                SettingsManager.setValue(getActivity(), "media_player_repeat", isRepeat);
                showRepeatState();
            }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are sent; the position is in the same units as the
                // duration the seek broadcast set as the maximum.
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
     * Sent by local broadcast, so it reaches only receivers in this process registered for
     * SET_SEEK.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners to stop sending progress updates; called when the panel collapses and on
     * pause.
     */
    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    /**
     * Tells listeners to resume progress updates; called when the panel opens and on resume.
     */
    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Random and repeat are kept exclusive: turning random on stores repeat as off and resets its
     * icon. onResume calls this before showRepeatState, so if both flags were stored true, this
     * clears repeat first and random stays selected.
     */
    private void showRandomState() {
        boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if (isRandom) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Mirror of showRandomState: turning repeat on stores random as off and resets the random
     * icon.
     */
    private void showRepeatState() {
        boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if (isRepeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    private void showPlayer() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(intent);
        }
    }

    /**
     * Collapses the panel and shows the artist - title line at once, hiding bitrate, size and
     * duration so the previous track's values are not shown; TrackDetailsTask then fills them in.
     * Each field stays hidden if the task gives null, or 0 for duration. Example: a bitrate of 320
     * shows as 320Kb.
     */
    private void showTrackDetails() {
        if (mAdapter != null) {
            VKApiAudio selectedTrack = mAdapter.getSelectedTrack();
            if (selectedTrack != null) {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(selectedTrack.artist + " - " + selectedTrack.title);
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                Track track = new Track(selectedTrack.title, selectedTrack.artist);
                track.setURL(selectedTrack.url);
                track.setDuration(selectedTrack.duration);
                // The task is built with the VK duration and is then run with the track, which
                // carries its URL.
                TrackDetailsTask task = new TrackDetailsTask(track.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track track) {
                        String bitrate = track.getBitrate();
                        if (bitrate == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            slideTrackBitrate.setText(bitrate + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }

                        String size = track.getSize();
                        if (size == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(size + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }

                        long duration = track.getDuration();
                        if (duration == 0) {
                            slideTrackDuration.setVisibility(View.GONE);
                        } else {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                task.execute(track);
            }
        }
    }

    /**
     * Callback for the row selection mode opened on long press; each handled action finishes the
     * mode, which clears the checks through onDestroyActionMode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_search_menu, menu);

            MenuItem item = menu.findItem(R.id.action_download);
            if (item != null) {
                // Download is offered only when mApp.isCanDownload() allows it.
                item.setVisible(mApp.isCanDownload());
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            boolean handled = false;
            Intent intent;
            switch (item.getItemId()) {
                // Collects the checked rows' tracks and adds them to the user's VK audio in one
                // batch on VKAddAudioTask. Every key is taken without testing its value because
                // checkListViewActionItem deletes unchecked positions.
                case R.id.action_add:
                    if (mAdapter != null) {
                        SparseBooleanArray positions = lv.getCheckedItemPositions();
                        if (positions != null) {
                            VKAudioArray list = new VKAudioArray();
                            for (int i = 0; i < positions.size(); i++) {
                                int key = positions.keyAt(i);
                                VKApiAudio track = mAdapter.getItem(key);
                                list.add(track);
                            }
                            VKAddAudioTask task = new VKAddAudioTask();
                            task.execute(list.toArray(new VKApiAudio[list.size()]));
                        }
                    }
                    mode.finish();
                    handled = true;
                    break;
                case R.id.action_download:
                    // Starts one DOWNLOAD service request per checked row that has a URL, passing
                    // URL, title and artist; rows without a URL are skipped.
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);
                            if (positions.get(key)) {
                                VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(key);
                                intent = new Intent(mApp, MusicService.class);
                                intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (track != null && track.url != null) {
                                    intent.putExtra("track_uri", track.url);
                                    intent.putExtra("track_name", track.title);
                                    intent.putExtra("track_artist", track.artist);
                                    mApp.startService(intent);
                                }
                            }
                        }
                    }
                    mode.finish();
                    handled = true;
                    break;
                case R.id.action_favorite:
                    // Loving tracks needs Last.fm sync and a session; otherwise the mode simply
                    // finishes. One LastFMLoveTrackTask runs per checked track that has both
                    // artist and title.
                    if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            positions = lv.getCheckedItemPositions();
                            if (positions != null) {
                                for (int i = 0; i < positions.size(); i++) {
                                    int key = positions.keyAt(i);
                                    if (positions.get(key)) {
                                        VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(key);
                                        if (track != null && track.artist != null && track.title != null) {
                                            String artist = track.artist;
                                            String title = track.title;
                                            LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
                                            task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                @Override
                                                public void onSuccess(String name) {
                                                    // Results can arrive after the fragment is gone, so
                                                    // toasts are shown only while it is attached with a
                                                    // view.
                                                    if (getView() != null && isAdded() && getActivity() != null) {
                                                        Toast.makeText(getActivity(), getString(R.string.track_was_loved, name), Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFail(Exception ex) {
                                                    if (getView() != null && isAdded() && getActivity() != null && mApp.getApplicationContext() != null) {
                                                        String msg = ex.getMessage();
                                                        if (msg != null) {
                                                            Toast.makeText(mApp.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                            task.execute(artist, title);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    mode.finish();
                    handled = true;
                    break;
            }
            // Items not matched above return false, so the action mode does not treat them as
            // handled.
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks and redraws the rows so highlights go away, then nulls mActionMode
            // so clicks play tracks again.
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
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastManager != null) {
            // Pairs with the registration in onActivityCreated so broadcasts stop reaching a
            // fragment without a view.
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            // Reclaims the play target when this fragment returns to the front.
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                // Redraws both icons from the stored flags.
                showRandomState();
                showRepeatState();
            }
        }

        // Progress updates resume when the panel is expanded or anchored, the states in which
        // onPause stops them.
        if (trackSlidePanel != null) {
            if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                startSeek();
            }
        }

        // With VK sync on but no VKSdk instance, auth is started with a listener that runs the
        // search on success, shows a toast on failure and asks for credentials when needed;
        // without VK sync the user is asked to connect.
        if (mApp.isSyncVK()) {
            if (VKSdk.instance() == null) {
                mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                    @Override
                    public void onVKAuthSuccess() {
                        runSearch();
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

    @Override
    public void onPause() {
        super.onPause();
        if (trackSlidePanel != null) {
            // Collapsing the panel already stopped updates, so only the open states need stopping
            // here.
            if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                stopSeek();
            }
        }
    }

    private void runSearch() {
        // Searches from the current page index, which is 0 until a page has arrived.
        runGetAudio();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When the list has grown past mPreviousTotal, the pending page has arrived: loading
        // clears, the count is remembered and the page index moves on, and once it reaches
        // mTotalPageCount mLastPage is set. Example with 3 pages in total: after page 0 lands the
        // index is 1, after page 1 it is 2, and after page 2 it is 3, so 3 + 1 > 3 marks the last
        // page.
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;
            if (mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                runGetAudio();
            }
        }
        // Requests the next page when the rows below the window are within mVisibleThreshold.
        // Example: 100 rows, 10 visible, first visible at 86: 100 - 10 = 90 is at most 86 + 5 =
        // 91, so page mCurrentPage is requested and mLoading blocks further requests until it
        // lands.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            runGetAudio();
            mLoading = true;
        }
    }

    private void runGetAudio() {
        try {
            // Shows both progress indicators and hides the not-found text before sending;
            // onComplete and onError hide the indicators again.
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            // The offset is the page index times the page size, so page 0 starts at 0 and page 2
            // at twice Const.VK_TOTAL_ITEMS; count asks for one full page.
            VKParameters params = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            params.put("count", Const.VK_TOTAL_ITEMS);
            params.put("q", mQuery);
            VKRequest VKRequest = VKApi.audios().search(params);
            runGetAudio(VKRequest);

        } catch (Exception ex) {
            if (getActivity() != null) {
                // Failures while building or sending the request are logged, not shown to the
                // user.
                Logger.debug(getActivity(), ex);
            }
        }
    }

    /**
     * Sends one prepared request and handles the result; parse may resend the same request object,
     * so it is final for use in the inner class.
     */
    private void runGetAudio(final VKRequest VKRequest) {
        VKRequest.executeWithListener(new VKRequest.VKRequestListener() {
            // Limit on mTryCount, checked for both retried error codes.
            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // Only a VKAudioArray result is used; any other parsed model leaves the list as it
                // is but still hides the progress.
                if (response.parsedModel instanceof VKAudioArray) {
                    VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;
                    if (vkAudioList.size() > 0) {
                        // Recomputes the page total from VK's reported count. Example: with a page
                        // size of 100 and a count of 250, 250 / 100 + 1 = 3 pages. The total is
                        // updated even when the view is gone, but tracks are added only while it
                        // is attached.
                        mTotalItemsCount = vkAudioList.getCount();
                        mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;
                        if (getView() != null && isAdded()) {
                            for (VKApiAudio track : vkAudioList) {
                                mAdapter.add(track);
                            }
                        }
                    } else {
                        // An empty page shows the not-found text only when the list has no rows at
                        // all, so an empty later page leaves earlier results visible.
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

                // Uses apiError when it is set and the error itself otherwise, so parse reads the
                // code of whichever level is present.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            private void parse(VKError vkError) {
                // Built before the branches so each path that reaches the toast shows the code and
                // message together.
                String msg = String.format("Error %d: %s", vkError.errorCode, vkError.errorMessage);

                // Error code 6 is retried. The same request is re-sent after a pause, up to
                // MAX_TRY times. mTryCount is shared by all requests from this fragment and is
                // never reset here, so the retries run out for good once they are used.
                if (vkError.errorCode == 6) {
                    if (mTryCount < MAX_TRY) {
                        resendLater(new Runnable() {
                            @Override
                            public void run() {
                                runGetAudio(VKRequest);
                            }
                        });
                        // Counted after scheduling, so with MAX_TRY 3 the counts 0, 1 and 2 each
                        // resend and the fourth error of this code falls through to the toast.
                        mTryCount++;
                        return;
                    }
                } else if (vkError.errorCode == 5) {
                    // For code 5 with attempts left, a new authorization is started and the code
                    // below still shows the toast; once MAX_TRY attempts are used, mLoading is
                    // cleared and nothing is shown.
                    if (mTryCount >= MAX_TRY) {
                        mLoading = false;
                        // STOP infinite loop;
                        return;
                    }
                    VKSdk.authorize(Const.VK_SCOPE, true, false);
                    mTryCount++;
                }

                // The page was not loaded, so a later scroll may request it again.
                mLoading = false;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds tracks to the user's VK audio, building one add request per track and sending them as a
     * single batch. mSuccess is written by the batch listener, not by the return of
     * doInBackground.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<>();
                for (VKApiAudio track : params) {
                    // audio_id and owner_id together name each track to add.
                    VKParameters parameters = VKUtil.paramsFrom("audio_id", track.id);
                    parameters.put("owner_id", track.owner_id);
                    VKRequest request = VKApi.audios().add(parameters);
                    requests.add(request);
                }

                VKBatchRequest batchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
                // The batch is sent from the background thread with a listener, so doInBackground
                // can return before the listener runs. onComplete therefore reports that tracks
                // were added.
                batchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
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
                        mSuccess = true;
                        if (getActivity() != null) {
                            // Sets RESULT_OK with an empty intent on the host activity before the
                            // confirmation toast.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // An authorization error triggers a new authorization and cancels this
                        // task.
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddAudioTask.this.cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Errors while building or sending the batch are logged and mark the task
                // unsuccessful.
                mSuccess = false;
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }
}
