/*
 * Shows one named playlist as a list of local music files and drives playback through a sliding-up
 * player panel. The playlist is stored as a list of paths that LoadPlaylistTask reads off the UI
 * thread, sorts and streams into TrackPlaylistAdapter one track at a time. Panel buttons either
 * call the adapter (next, previous) or start MusicService with an action string (play, pause, show
 * player). A local BroadcastReceiver updates the seek bar and panel from "seek" and "service"
 * broadcasts. Seek updates are switched on and off by broadcasts as the panel opens and closes. A
 * long press enters an action mode for multi-select delete, which changes both the adapter and the
 * stored list.
 */
package com.renrovan.tubik.ui.fragment;

import android.annotation.TargetApi;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.TrackPlaylistAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.renrovan.tubik.ui.view.SelectFSItemDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class TrackPlaylistFragment extends BaseFragment {

    /**
     * The ListView's checked positions are the selection state for the delete action mode;
     * checkListViewActionItem reads and changes them.
     */
    private ScrollDetectingListView lv;
    /**
     * Non-null exactly while the multi-select action mode is open. Item clicks test it to choose
     * between playing a track and toggling its selection.
     */
    private ActionMode mActionMode;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private TrackPlaylistAdapter mAdapter;
    private BroadcastReceiver mMessageReceiver;
    private ImageView btnPrev, btnNext, btnPlay, btnPause, btnRepeat, btnRandom, ivPlayer, ivYoutube;
    private ImageButton btnComments, btnLyrics, btnShare;
    private TextView tvCurrentTime, tvTotalTime, slideTrackName, slideTrackBitrate, slideTrackSize, slideTrackDuration;
    private SeekBar seek;
    private LocalBroadcastManager mBroadcastManager;
    private SlidingUpPanelLayout trackSlidePanel;
    /**
     * Playlist name taken from the "name" argument in onActivityCreated. getPlaylistPath appends
     * it to the playlist home folder, so it must be set before any load or save.
     */
    private String mName;
    private boolean isPlaylistWasChanged;



    /**
     * The name is stored under the "name" key because onActivityCreated reads it back from
     * getArguments() under that key.
     */
    public static Fragment newInstance(String name) {
        Fragment fragment = new TrackPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the stored list from the adapter's current order, one path per item. It writes
     * nothing when getPlaylistPath returns an empty string, which happens when the fragment has no
     * activity.
     */
    private void savePlaylist() {
        StoreList list = new StoreList();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            list.put(mAdapter.getItem(i).getPath());
        }
        String path = getPlaylistPath();
        if (path.length() > 0) {
            list.flush(path, getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the add button from playlist_inside appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        // Only the list, empty-text and progress views are kept here. Listeners that need mApp or
        // the adapter are attached later, in onViewCreated and onActivityCreated.
        if (rootView != null) {
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    /**
     * Finds every player-panel view and attaches listeners. Each listener reads fields such as
     * mAdapter and mBroadcastManager only when it fires, and those fields are assigned later in
     * onActivityCreated.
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

        // An anchor of 0.25 lets the panel rest partly open. That resting state is the ANCHORED
        // case handled in the state listener below.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // When collapsed, seek updates are turned off. The action bar comes back only if
                // the list is scrolled to the top, so it is not shown over scrolled content.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    stopSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
                // Fully expanded, the panel covers the list. Seek updates start and the action bar
                // is hidden.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    startSeek();
                    hideActionBar();
                }
                // Anchored is partly open. Seek updates run as when expanded, but the action bar
                // follows the same scroll-at-top rule as when collapsed.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    startSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
            }
        });

        // Next and previous go through the adapter rather than the service. The adapter tracks the
        // selected track and knows its neighbours in this list.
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
        // Play and pause are sent to MusicService as start-service intents carrying an action
        // string. The visible play or pause button is swapped later, when a "service" broadcast
        // arrives.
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
                if (slideTrackName != null)
                    openShareDialog(slideTrackName.getText().toString());
            }
        });
        // Flips the stored random flag and redraws it. showRandomState clears the repeat flag
        // whenever random becomes on.
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isRandom = !SettingsManager.isValue(getActivity(), "media_player_random", false);
                SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
                showRandomState();
            }
        });
        // The mirror of the random toggle: turning repeat on clears random inside showRepeatState,
        // so the two never stay on together.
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
                // Only user drags are forwarded. The receiver calls seek.setProgress on every
                // "seek" broadcast, and forwarding those calls would send each position straight
                // back to the player.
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

    @Override
    public void onPause() {
        super.onPause();
        // Seek updates are only on while the panel is expanded or anchored, so stopSeek is only
        // sent in those states.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
            stopSeek();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These listeners are set here, not in initSlidePanel, because ivPlayer and ivYoutube are
        // looked up there during onCreateView, which runs before this.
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
     * Uses the panel's "artist - title" text as the search query. Nothing is started when
     * getSelectedYoutubeTitle returns null.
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
     * Returns null only when the TextView's text is null. Otherwise it returns whatever the panel
     * currently shows, which may be empty before any track is shown.
     */
    private String getSelectedYoutubeTitle() {
        return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
    }

    /**
     * Guarded because this can run from a click after the fragment has detached, when
     * getActivity() returns null.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent serviceIntent = new Intent(getActivity(), MusicService.class);
            serviceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(serviceIntent);
        }
    }

    /**
     * Reads the stored flag and redraws both icons. When random is on, it also writes repeat =
     * false and resets the repeat icon, which keeps the two modes exclusive.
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
     * Same as showRandomState with the roles swapped. Called after showRandomState in onResume, so
     * it shows the repeat value that showRandomState may just have cleared.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment as the current play fragment. The "service" handler below only
        // acts on most statuses when compareFragmentToPlay matches this fragment's name.
        mApp.setCurrentPlayFragment(this);
        // Read before loadPlaylist runs further down, because the load path is built from mName.
        mName = getArguments().getString("name");
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });
        // The lyrics button is shown and wired only when mApp.isSyncVK() is true; otherwise it is
        // removed from layout.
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

        // Handles the two actions from getFilter. Registered at the end of this method and
        // unregistered in onDestroyView, so it lives as long as the view.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.compareTo("seek") == 0) {
                        // A value of -1 marks a missing extra. The bar and time labels are only
                        // updated when both position and duration are present.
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
                            // Statuses 1, 2, 3, 4 and 6 act only if this fragment is the current
                            // play fragment. Status 7 resets the times and refreshes details
                            // whenever a track is selected. Any other status is ignored.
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
                                        // Shows play instead of pause and tells the adapter to
                                        // mark playback as paused.
                                        btnPause.setVisibility(View.GONE);
                                        btnPlay.setVisibility(View.VISIBLE);
                                        mAdapter.pause();
                                    }
                                    break;
                                case 6:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        // Shows pause instead of play, fills the panel from the
                                        // selected track, marks the adapter as playing, and
                                        // rebuilds the options menu.
                                        if (mAdapter.getSelectedTrack() != null) {
                                            btnPause.setVisibility(View.VISIBLE);
                                            btnPlay.setVisibility(View.GONE);
                                            showTrackDetails();
                                            mAdapter.setPlayStatus();
                                            getActivity().supportInvalidateOptionsMenu();
                                        }
                                    }
                                    break;
                                case 7:
                                    if (mAdapter.getSelectedTrack() != null) {
                                        // Clears both time labels and zeroes the bar before
                                        // showing the new selected track's details. The next
                                        // "seek" broadcast fills them in again.
                                        tvTotalTime.setText("");
                                        tvCurrentTime.setText("");
                                        seek.setProgress(0);
                                        showTrackDetails();
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());

        // Created before loadPlaylist so that LoadPlaylistTask.onPreExecute can attach it to the
        // list and onProgressUpdate can add to it.
        mAdapter = new TrackPlaylistAdapter(getActivity(), R.layout.row_playlist_item);
        loadPlaylist();
        mAdapter.setOnItemClickListener(new TrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press only opens a new action mode when none is open. The first item is
                // selected right away, with a short vibration.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, LocalTrack track) {
                // Outside the action mode a tap plays the tapped track. Inside it, the tap toggles
                // that row's selection instead.
                if (mActionMode == null) {
                    if (mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Flips the row's checked state. An unchecked entry is deleted from the
            // SparseBooleanArray, so its size counts only checked rows. For example, checking rows
            // 1 and 4 and then unchecking 1 leaves size 1 and the title "1 selected". At size 0
            // the mode is finished, and onDestroyActionMode then resets the selection state.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });

    }

    /**
     * Both action names must match the strings the receiver compares against, or broadcasts are
     * dropped before onReceive.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        return filter;
    }

    /**
     * Sends the selected track's artist and title to the Comments screen. It does nothing if the
     * adapter is not yet created or no track is selected.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            LocalTrack track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", track.getArtist());
                intent.putExtra("track_name", track.getTitle());
                startActivity(intent);
            }
        }
    }

    /**
     * Same extras as the comments screen, sent to Lyrics. Reached only through the button that is
     * wired when isSyncVK() is true.
     */
    private void openLyricsActivity() {
        if (mAdapter != null) {
            LocalTrack track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", track.getArtist());
                intent.putExtra("track_name", track.getTitle());
                startActivity(intent);
            }
        }
    }

    /**
     * Sent on the local broadcast manager, so it only reaches receivers registered in this app
     * process.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * stopSeek and startSeek send bare intents with no extras. They are driven by panel state and
     * by onPause and onResume.
     */
    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onActivityCreated. The null check covers a view destroyed
        // before the broadcast manager was assigned.
        if (mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            // The current play fragment is set again on every resume, so after switching back,
            // this fragment's list answers status broadcasts again.
            mApp.setCurrentPlayFragment(this);
            // Without a view, the random and repeat icons do not exist to redraw.
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }
        // An expanded or anchored panel restarts seek updates here, matching the states in which
        // onPause stopped them.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            startSeek();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist_inside, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Add opens the file chooser. The item then falls through to the superclass handler,
            // which is also the result returned.
            case R.id.action_add:
                addNewItem();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapses the panel first, then fills the name, bitrate, size and duration from the
     * adapter's selected track. A bitrate that is null or zero, a null size, or a duration of 0
     * hides that label instead of showing an empty value.
     */
    private void showTrackDetails() {
        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (mAdapter != null) {
            LocalTrack track = mAdapter.getSelectedTrack();
            if (track != null) {
                slideTrackName.setText(track.getArtist() + " - " + track.getTitle());
                String bitrate = track.getBitrate();
                // For example, a bitrate of "320" shows "320Kb".
                if (bitrate != null && Integer.valueOf(bitrate) != 0) {
                    slideTrackBitrate.setText(bitrate + "Kb");
                    slideTrackBitrate.setVisibility(View.VISIBLE);
                } else {
                    slideTrackBitrate.setVisibility(View.GONE);
                }
                String size = track.getSizeHumanString();
                if (size == null) {
                    slideTrackSize.setVisibility(View.GONE);
                } else {
                    slideTrackSize.setText(size + "Mb");
                    slideTrackSize.setVisibility(View.VISIBLE);
                }
                long duration = track.getDurationLong();
                if (duration == 0) {
                    slideTrackDuration.setVisibility(View.GONE);
                } else {
                    slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                    slideTrackDuration.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * isAdded guards getFragmentManager, which needs the fragment to be attached. The dialog opens
     * at the app's default music folder with multi-select and is given this playlist's name. On
     * OK, the whole list is read again from storage.
     */
    private void addNewItem() {
        if (isAdded()) {
            SelectFSItemDialog dlg = new SelectFSItemDialog();
            dlg.setInitialPath(mApp.getDefaultMusicFolder());
            dlg.setIsMultipleSelect(true);
            dlg.setPlaylistName(mName);
            dlg.setOnChoseListener(new SelectFSItemDialog.ChosenListener() {
                @Override
                public void onChoseOK(String path) {
                    loadPlaylist();
                }
            });
            dlg.show(getFragmentManager(), "choose_music_files");
        }
    }

    /**
     * Clears the adapter before the reload so tracks are not listed twice. LoadPlaylistTask then
     * refills it one track at a time.
     */
    private void loadPlaylist() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
        LoadPlaylistTask task = new LoadPlaylistTask();
        task.execute();
    }

    /**
     * Returns the playlist home folder with the name appended, or an empty string when the
     * fragment has no activity or application. Callers treat an empty string as "nothing to read
     * or write".
     */
    public String getPlaylistPath() {
        if (getActivity() != null) {
            MusicApp app = (MusicApp) getActivity().getApplication();
            if (app != null) {
                return app.getPlaylistHome() + mName;
            }
        }
        return "";
    }

    /**
     * Inflates the delete menu and runs the delete. When the mode closes, it resets the selection
     * and the mActionMode field.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_playlist_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @TargetApi(11)
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ok = false;
            switch (item.getItemId()) {
                case R.id.action_del:
                    if (mAdapter != null) {
                        // Keys come back in ascending order, and unchecked entries were already
                        // deleted, so every key is a row to remove. The same paths are removed
                        // from a fresh load of the stored list so the file matches the adapter.
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            StoreList list = new StoreList();
                            list.load(getPlaylistPath());
                            // Each earlier removal shifts later rows up by one, so the i-th key is
                            // found at pos - i. For checked rows 2 and 5, the first pass removes
                            // row 2, and the row that was 5 is now at 4 = 5 - 1.
                            for (int i = 0; i < checked.size(); i++) {
                                int pos = checked.keyAt(i);
                                // Правильный индекс элемента для удаления в адаптере, учитывая сдвиги
                                LocalTrack localTrack = mAdapter.getItem(pos - i);
                                mAdapter.remove(localTrack);
                                list.remove(localTrack.getPath());
                            }
                            // The stored list is rewritten only if something was checked and an
                            // activity exists to pass to flush.
                            if (checked.size() > 0 && getActivity() != null) {
                                list.flush(getPlaylistPath(), getActivity());
                            }
                        }
                    }
                    // The mode is finished on every delete, which runs onDestroyActionMode and
                    // clears the checks for rows that no longer exist.
                    mode.finish();
                    ok = true;
                    break;
            }
            return ok;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks and notifying the adapter removes the highlights. Setting
            // mActionMode to null makes item taps play tracks again.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Reads the stored path list in the background. It builds File objects from it, sorts them by
     * last-modified time, and publishes each music file as a LocalTrack so the list fills in
     * gradually.
     */
    private class LoadPlaylistTask extends AsyncTask<Void, LocalTrack, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // An empty path means no activity, so nothing is loaded and onPostExecute sees an
            // empty adapter.
            String path = getPlaylistPath();
            if (path.length() > 0) {
                StoreList storeList = new StoreList();
                ArrayList<String> data = storeList.load(path);
                if (data != null && data.size() > 0) {
                    ArrayList<File> listOfFiles = new ArrayList<File>(data.size());
                    for (String s : data) {
                        listOfFiles.add(new File(s));
                    }
                    File[] files = listOfFiles.toArray(new File[listOfFiles.size()]);
                    // newest files first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // Compares explicitly instead of subtracting the two longs, which
                            // could overflow. Files that do not exist report lastModified of 0 and
                            // end up at the tail.
                            return lhs.lastModified() > rhs.lastModified() ? -1 : (lhs.lastModified() < rhs.lastModified()) ? 1 : 0;
                        }
                    });

                    for (File file : files) {
                        // Paths that fail the music-file check are skipped. They stay in the
                        // stored list but never appear in the adapter.
                        if (Tools.getIsMusicFile(file)) {
                            publishProgress(new LocalTrack(file.getAbsolutePath()));
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Attaching the adapter here, on the UI thread before the background work, means the
            // progress updates append to a list that is already visible.
            lv.setAdapter(mAdapter);
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(LocalTrack... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call carries exactly one track, so only values[0] is read.
            mAdapter.add(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty result opens the add-files dialog at once and keeps the not-found text
            // hidden. Both progress indicators are then turned off whatever the count.
            if (mAdapter.getCount() == 0) {
                addNewItem();
                tvNotFound.setVisibility(View.GONE);
            }
            hideActionBarProgress();
            pbLoad.setVisibility(View.GONE);
        }
    }
}
