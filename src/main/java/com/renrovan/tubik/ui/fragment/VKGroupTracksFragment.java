/*
 * Shows a paged list of VK audio tracks for one owner id, with a sliding player panel and a
 * multi-select action mode for adding the selected tracks through the VK audio add request or
 * downloading them. Pages are requested through the VK audio get request as the list nears its end
 * and are appended to VKGroupTracksAdapter. Play, pause and download are sent to MusicService as
 * intents. Progress and status come back as local broadcasts that drive the seek bar, the panel
 * and the choice of the next or previous track. Arguments are read in onViewCreated before
 * onActivityCreated can start the first fetch, and the receiver registered in onActivityCreated is
 * removed in onDestroyView.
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
import com.renrovan.tubik.ui.adapter.VKGroupTracksAdapter;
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
 * Implements the list's scroll listener itself so that onScroll can drive paging; onViewCreated
 * registers it on lv.
 */
public class VKGroupTracksFragment extends BaseFragment implements AbsListView.OnScrollListener {

    // for listview on scroll paging
    private final int mVisibleThreshold = 5;
    /**
     * Number of pages already received. runGetAudioList multiplies it by Const.VK_TOTAL_ITEMS to
     * get the next offset, so the first request uses offset 0, and onScroll increments it each
     * time the list grows.
     */
    private int mCurrentPage = 0;
    /**
     * Adapter item count recorded when the last page arrived; onScroll treats any larger count as
     * the end of the pending load.
     */
    private int mPreviousTotal = 0;
    /**
     * True while a page request is outstanding. It starts true because the first fetch comes from
     * onActivityCreated, onInitVK or the auth listener rather than from a scroll, so onScroll must
     * wait for that page before it may request another.
     */
    private boolean mLoading = true;
    /**
     * Set by onScroll when the next page number would pass mTotalPageCount; while true, onScroll
     * requests nothing more.
     */
    private boolean mLastPage = false;
    /**
     * Replaced by the total count reported in each non-empty response.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Recomputed from mTotalItemsCount before a response's rows are added, so any onScroll call
     * caused by those rows already compares against the new value.
     */
    private int mTotalPageCount = 1;

    // ui
    private ScrollDetectingListView lv;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private ImageView ivPlayer, ivYoutube;

    // ui for slide panel
    private ImageView btnPrev, btnNext, btnPlay, btnPause, btnRepeat, btnRandom;
    private ImageButton btnComments, btnLyrics, btnShare;
    private SeekBar seek;
    private TextView tvTotalTime;
    private TextView tvCurrentTime;
    private SlidingUpPanelLayout trackSlidePanel;
    private TextView slideTrackName;
    private TextView slideTrackBitrate;
    private TextView slideTrackSize;
    private TextView slideTrackDuration;

    // other
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Null whenever no selection mode is running; item clicks test it to choose between playing a
     * track and toggling its selection.
     */
    private ActionMode mActionMode;
    private VKGroupTracksAdapter mAdapter;
    private BroadcastReceiver mMessageReceiver;
    /**
     * Retry counter shared by every request sent through runGetAudio. The error parser compares it
     * with MAX_TRY for both rate-limit resends and re-authorization.
     */
    private int mTryCount;
    /**
     * Owner id sent as owner_id. When mIsCommunity is true it is sent with a leading minus sign,
     * the VK API convention for community owners.
     */
    private String mId;
    private boolean mIsCommunity;

    /**
     * Stores the id and flag under the "id" and "community" keys that onViewCreated reads back.
     * Fragment arguments are restored when the system re-creates the fragment, so these values
     * survive that.
     */
    public static Fragment newInstance(String id, boolean isCommunity) {
        Fragment fragment = new VKGroupTracksFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("community", isCommunity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Panel views are bound first, through initSlidePanel, because onViewCreated and
        // onActivityCreated attach listeners to ivPlayer, ivYoutube, btnComments and btnLyrics.
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);
        if (rootView != null) {
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // The adapter is created here so that it exists before onActivityCreated sets its
            // click listener and may start the first fetch into it.
            mAdapter = new VKGroupTracksAdapter(getActivity(), R.layout.row_vk_tracks_item);
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);
        // Reading the arguments here matters because onActivityCreated runs after onViewCreated
        // and may call runGetAudioList, which builds owner_id from mId and mIsCommunity.
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mIsCommunity = getArguments().getBoolean("community", false);
        }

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

    private void openYoutubeSearch() {
        // The query is whatever the panel's name view shows; showTrackDetails sets it to "artist -
        // title" for the selected track.
        String title = getSelectedYoutubeTitle();
        if (title != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    private String getSelectedYoutubeTitle() {
        return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set in app current play fragment
        mApp.setCurrentPlayFragment(this);
        // comment button
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });
        // lyrics button
        if (mApp.isSyncVK()) {
            // The lyrics button is shown only with VK sync on; without it the button is hidden and
            // has no listener.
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
        // run get audio for vk api
        if (mApp.isSyncVK()) {
            // With sync off nothing is fetched here. onResume then shows the direct-connect prompt
            // when the list is empty, and onInitVK fetches when it is invoked.
            runGetAudioList();
        }
        // Outside action mode a click plays the track. Inside action mode both clicks and long
        // clicks toggle the row; a long click starts the mode and selects its row only when no
        // mode is running.
        mAdapter.setOnItemClickListener(new VKGroupTracksAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                if (mActionMode == null) {
                    // The host activity must be a BaseActivity, because the support action mode is
                    // started through it with mActionModeCallback.
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(
                            mActionModeCallback);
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

            /**
             * Check selected items for action menu
             * @param position - position of selected item
             */
            private void checkListViewActionItem(int position) {
                // Toggles the row's checked state. Unchecked keys are deleted from the
                // SparseBooleanArray so that its size equals the number of selected rows. That
                // size becomes the title, and reaching zero ends the mode. For example, selecting
                // rows 2 and 5 and then tapping 5 again leaves size 1, so the title is 1 followed
                // by the selected string.
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked;
                    if (positions.get(position) == false) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    lv.setItemChecked(position, checked);
                    if (checked == false) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    // Re-read after the delete so that the size reflects the toggle just made.
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size()
                                + " " + getString(R.string.selected));
                    }
                }
            }
        });
        // Every branch touches views, so a broadcast that arrives after the fragment is detached
        // or has lost its view is ignored.
        mMessageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && isAdded() && getView() != null) {
                    if (action.compareTo("seek") == 0) {
                        // Both extras default to -1, so a broadcast missing either one changes
                        // nothing.
                        int currentPosition = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        if (currentPosition != -1 && duration != -1) {
                            // setMax comes before setProgress because SeekBar clamps progress to
                            // its current max. In the other order, a position beyond the previous
                            // track's duration would be cut off.
                            seek.setMax(duration);
                            seek.setProgress(currentPosition);
                            tvCurrentTime.setText(Tools.toHumanStringDuration(currentPosition));
                            tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("service") == 0) {
                        if (mAdapter == null)
                            return;
                        int status = intent.getIntExtra("status", -1);
                        // Statuses 1 to 7 are handled; any other value, including the -1 default,
                        // does nothing. Every case except 5 acts only when
                        // mApp.compareFragmentToPlay accepts this fragment's name.
                        switch (status) {
                            // Statuses 1 and 2 both advance to the adapter's next track.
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
                            // The play and pause buttons only send intents, so their visibility is
                            // switched here and in status 6, when the service reports back.
                            case 4:
                                if (mApp.compareFragmentToPlay(getFragmentName())) {
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                    mAdapter.pause();
                                }
                                break;
                            case 5:
                                // check unsupported country
                                GetCountryByIPTask task = new GetCountryByIPTask();
                                task.setOnResultListener(
                                        new GetCountryByIPTask.OnResultListener() {
                                            @Override
                                            public void onComplete(String country) {
                                                if (getActivity() != null
                                                        && Tools.isOnline(getActivity())) {
                                                    if (country.compareTo("us") == 0) {
                                                        Toast.makeText(getActivity(),
                                                                getString(R.string.us_server_io_error),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                }
                                            }
                                        });
                                task.execute(getString(R.string.infodb_id));
                                break;
                            case 6:
                                // Requires a selected track. It shows the pause button, fills the
                                // panel through showTrackDetails and lets the adapter mark the
                                // playing state.
                                if (mApp.compareFragmentToPlay(getFragmentName()) &&
                                        mAdapter.getSelectedTrack() != null) {
                                    btnPause.setVisibility(View.VISIBLE);
                                    btnPlay.setVisibility(View.GONE);
                                    showTrackDetails();
                                    mAdapter.setPlayStatus();
                                }
                                break;
                            case 7:
                                // Clears both time labels, zeroes the seek bar and hides the panel
                                // for the selected track.
                                if (mApp.compareFragmentToPlay(getFragmentName()) &&
                                        mAdapter.getSelectedTrack() != null) {
                                    tvTotalTime.setText("");
                                    tvCurrentTime.setText("");
                                    seek.setProgress(0);
                                    trackSlidePanel.setPanelState(
                                            SlidingUpPanelLayout.PanelState.HIDDEN);
                                }
                                break;
                        }
                    }
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Registered here and unregistered in onDestroyView. Until this line runs,
        // mBroadcastManager is null, which onDestroyView checks and which sendSeekBroadcast,
        // startSeek and stopSeek depend on.
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * Actions the receiver listens for. It is registered with LocalBroadcastManager, so only
     * broadcasts sent within this app's process reach it.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");
        return filter;
    }

    /**
     * Passes the selected track's artist and title to Comments. It does nothing when there is no
     * adapter or no track is selected.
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
     * Uses the same extras as the comments screen, but opens Lyrics.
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

    /**
     * Init sliding panel
     * @param rootView - fragment view
     */
    private void initSlidePanel(View rootView) {
        // Binds every panel view and attaches its listeners; onCreateView calls it before anything
        // else touches these fields.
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

        // Sets the anchored state to a quarter of the panel's slide range, a fraction between 0
        // and 1.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel,
                                            SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState
            ) {
                // Seek updates run while the panel is expanded or anchored and stop when it
                // collapses; the HIDDEN state changes nothing. The action bar is hidden while the
                // panel is expanded. It is shown again on collapse or anchor only when the list is
                // scrolled to its top.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    stopSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }

                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    startSeek();
                    hideActionBar();
                }

                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    startSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
            }
        });

        // sliding buttons
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous are chosen by the adapter, not by the service; status
                // broadcasts 1, 2 and 3 reuse the same calls.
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
                // Only asks MusicService to play. The buttons are swapped when the service answers
                // with status 6.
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
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored random flag. showRandomState then turns repeat off when random
                // becomes on, so after a click at most one of the two flags is stored as true.
                boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
                isRandom = !isRandom;
                SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
                showRandomState();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the random toggle; showRepeatState turns random off when repeat becomes
                // on.
                boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
                isRepeat = !isRepeat;
                SettingsManager.setValue(getActivity(), "media_player_repeat", isRepeat);
                showRepeatState();
            }
        });

        seek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser
                    ) {
                        // The receiver's own setProgress calls also reach this listener, with
                        // fromUser false. Without this check, every progress update from the
                        // service would be sent back as a seek request.
                        if (fromUser) {
                            sendSeekBroadcast(progress);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    /**
     * Uses the same units as the position and duration extras, because the receiver sets the bar's
     * max from the duration. It needs mBroadcastManager, which onActivityCreated sets.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the player to stop sending seek updates. Panel collapse and onPause call it.
     */
    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    /**
     * Asks the player to send seek updates again. Panel expand or anchor and onResume call it.
     */
    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * If both stored flags are true, onResume's order (random first, then repeat) leaves random
     * on: this method clears repeat before showRepeatState reads it.
     */
    private void showRandomState() {
        boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if (isRandom) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            // set repeat off - random enable
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Mirrors showRandomState. On a repeat click it is the one that wins, clearing random.
     */
    private void showRepeatState() {
        boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if (isRepeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            // set random off - repeat enable
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Asks MusicService to show its player. Nothing is sent when the fragment has no activity.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent serviceIntent = new Intent(getActivity(), MusicService.class);
            serviceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(serviceIntent);
        }
    }

    /**
     * Start details task for current playing track
     */
    private void showTrackDetails() {
        // Collapses the panel and shows "artist - title" at once, hiding bitrate, size and
        // duration until TrackDetailsTask reports them. The task gets the VK duration in its
        // constructor and a Track carrying the stream URL.
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(track.artist + " - " + track.title);
                // hide all
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                // get track details
                Track vkTrack = new Track(track.title, track.artist);
                vkTrack.setURL(track.url);
                vkTrack.setDuration(track.duration);
                TrackDetailsTask task = new TrackDetailsTask(vkTrack.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track track) {
                        // Each field is shown only when the result has it: a null bitrate or size,
                        // or a zero duration, stays hidden. For example, a bitrate of "320" is
                        // shown as "320Kb".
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
                        // Collapses the panel again after the labels change, so it stays in the
                        // same visible state as before the details arrived.
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                task.execute(vkTrack);
            }
        }
    }

    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetAudioList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-marks this fragment as current on each resume and redraws the random and repeat
        // icons, but only when the view exists.
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }

        // Seek updates restart when the panel is expanded or anchored on resume, the states in
        // which onPause stops them.
        if (trackSlidePanel != null && (
                trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED
        )) {
            startSeek();
        }

        // run vk auth
        if (mAdapter != null && mAdapter.getCount() == 0) {
            // Runs only while the list is empty. With sync on and no SDK instance, it installs a
            // listener and starts auth: success fetches the list, failure shows a toast, and
            // missing credentials open the direct-connect prompt. With sync on and an SDK
            // instance, nothing happens here. With sync off, the prompt shows directly.
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetAudioList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The empty-response code gets its own message. Other failures show
                            // the error's own text, and only when that text is not null.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.vk_direct_auth_empty_response),
                                            Toast.LENGTH_LONG).show();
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

    @Override
    public void onDestroyView() {
        // mBroadcastManager stays null if onActivityCreated never ran, hence the check before
        // unregistering.
        super.onDestroyView();
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops seek updates for the same panel states in which onResume restarts them, keeping
        // the two calls paired.
        if (trackSlidePanel != null && (
                trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED
        )) {
            stopSeek();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Paging works in two steps. Check #1 ends a pending load when the item count grows. Check #2
     * starts the next page when few rows remain below the view. For example, after a first page
     * the count goes from 0 to its new total, so mCurrentPage becomes 1. mLastPage is true only if
     * 2 exceeds mTotalPageCount.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount
    ) {
        // Check #1
        if (mLoading) {
            // A count that has not grown means the requested page has not arrived yet, so mLoading
            // stays true and check #2 cannot fire again.
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                mLastPage = mCurrentPage + 1 > mTotalPageCount;
            }
        }

        // Check #2
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <=
                (firstVisibleItem + mVisibleThreshold)) {
            // Fires when the rows below the view are within mVisibleThreshold of the first visible
            // row. For example, 100 items, 10 visible and the first visible at 86 gives 90 <= 91,
            // so the next page is requested.
            runGetAudioList();
            // The request runs asynchronously, so this flag blocks repeat requests until check #1
            // sees the list grow or the error parser clears it.
            mLoading = true;
        }
    }

    /**
     * Get track list
     */
    protected void runGetAudioList() {
        // The offset is page count times page size. It is 0 on the first call, and after one page
        // has arrived and onScroll has counted it, it is exactly one page in. Any exception thrown
        // while building the request is only logged, leaving the progress bar visible.
        try {
            // run vk api
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            final VKParameters vkParameters =
                    VKUtil.paramsFrom("offset", String.valueOf(
                            mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);

            if (mId != null && mId.length() > 0) {
                // When mId is null or empty, no owner_id is sent.
                vkParameters.put("owner_id", mIsCommunity?"-" + mId : mId);
            }

            final VKRequest request = VKApi.audios().get(vkParameters);
            runGetAudio(request);
        } catch (Exception ex) {
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    /**
     * Takes the request itself so that a rate-limit retry resends the same request with the same
     * offset.
     */
    private void runGetAudio(final VKRequest request){
        request.executeWithListener(new VKRequest.VKRequestListener() {
            // 3 - max count of try
            public static final int MAX_TRY = 3;
            @Override
            public void onComplete(VKResponse response) {
                // Only a VKAudioArray result is used. Any other model only clears the progress
                // indicators.
                if (response.parsedModel instanceof VKAudioArray) {
                    VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;
                    if (vkAudioList.size() > 0) {
                        // The totals come from the response's overall count, not from its size.
                        // For example, a count of 250 with pages of 100 items gives 250 / 100 + 1
                        // = 3 pages.
                        mTotalItemsCount = vkAudioList.getCount();
                        mTotalPageCount = mTotalItemsCount /
                                Const.VK_TOTAL_ITEMS + 1;
                        // Rows are added only while the view is attached, but the totals are
                        // updated either way.
                        if (getView() != null && isAdded()) {
                            for (VKApiAudio audio : vkAudioList) {
                                mAdapter.add(audio);
                            }
                        }
                    } else {
                        // "Not found" appears only when nothing has ever loaded; an empty later
                        // page leaves the existing rows unchanged.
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
                // Parses the nested API error when there is one, since that carries the VK error
                // code; otherwise it parses the SDK error itself.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            /**
             * Parse vk error
             * @param error - vk error
             */
            private void parse(VKError error) {
                // Code 6 is resent through resendLater while mTryCount is below MAX_TRY, and each
                // resend increments the counter. Any other outcome clears mLoading and shows the
                // message. Code 5 also starts re-authorization while under the limit. Once
                // mTryCount reaches MAX_TRY, code 5 returns before the toast, so that error is
                // shown to no one.
                String msg = String.format("Error %d: %s", error.errorCode,
                        error.errorMessage);
                // 6 - too many requests: retry after a pause
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetAudio(request);
                        }
                    });
                    ++mTryCount;
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    // 5 - authorization failed
                    if (error.errorCode == 5) {
                        if (mTryCount >= MAX_TRY) {
                            return;
                        }
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                        ++mTryCount;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Add audio track to list for AsyncTask
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                // request from audios
                ArrayList <VKRequest> requests = new ArrayList<VKRequest>();
                for (VKApiAudio audio : params) {
                    VKParameters vkParameters = VKUtil.paramsFrom("audio_id", audio.id);
                    vkParameters.put("owner_id", audio.owner_id);
                    VKRequest vkRequest = VKApi.audios().add(vkParameters);
                    requests.add(vkRequest);
                }

                // run request
                VKBatchRequest vkBatchRequest = new VKBatchRequest(
                        requests.toArray(new VKRequest[requests.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);
                        mSuccess = true;
                        if (getActivity() != null) {
                            // Marks the host activity's result as OK; a caller sees it only if it
                            // started that activity for a result.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        mSuccess = false;
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }
                    /**
                     * Parse vk error
                     * @param error - vk error
                     */
                    private void parse(VKError error) {
                        // Code 5 additionally starts VK re-authorization. Every error, including
                        // code 5, ends with its message shown as a toast when an activity is
                        // present.
                        String msg = String.format("Error %d: %s", error.errorCode,
                                error.errorMessage);
                        // 5 - authorization failed
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Exceptions while building or sending the batch are logged with Logger.error, and
                // no toast is shown.
                mSuccess = false;
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Drives the selection mode started by a long click: it builds the menu, runs favorite or
     * download on the checked rows, and resets the selection when the mode ends.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called.
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(
                    R.menu.context_vk_group_playlist_menu, menu);
            // The download item is shown only when mApp.isCanDownload() allows it.
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if (downloadItem != null) {
                downloadItem.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        // Called each time the action mode is shown.
        // Always called after onCreateActionMode, but may be
        // called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false; // Return false if nothing is done.
        }

        // Called when the user selects a contextual menu item.
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            boolean isProcessed = true;
            switch (item.getItemId()) {
                case R.id.action_favorite: {
                    // add track to memory
                    if (mAdapter != null) {
                        // Collects the track at each key of the checked array. The keys hold only
                        // selected rows, because checkListViewActionItem deletes unchecked ones.
                        // The tracks go to VKAddAudioTask, and the mode finishes without waiting
                        // for the result.
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKAudioArray list = new VKAudioArray();
                            int i = 0;
                            int key;
                            while (i < checked.size()) {
                                key = checked.keyAt(i);
                                VKApiAudio track = mAdapter.getItem(key);
                                list.add(track);
                                i++;
                            }
                            VKAddAudioTask task = new VKAddAudioTask();
                            task.execute(list.toArray(new VKApiAudio[list.size()]));
                        }
                    }
                    actionMode.finish();
                }
                break;

                case R.id.action_download: {
                    // download current tracks
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); ++i) {
                            int key = positions.keyAt(i);
                            if (positions.get(key)) {
                                VKApiAudio track = (VKApiAudio) lv.getItemAtPosition(key);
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
                    actionMode.finish();
                }
                break;
                default:
                    // Menu items this callback does not handle return false, so other handlers may
                    // process them.
                    isProcessed = false;
                    break;
            }
            return isProcessed;
        }

        // Called when the user exits the action mode.
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears every checked position and redraws the rows. Setting mActionMode to null lets
            // item clicks play tracks again and lets the next long click start a new mode.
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
