/*
 * Shows one album's details and track list, with a sliding player panel below it. The list has a
 * header holding the cover, title and artist, and a footer holding the wiki summary, play count
 * and listener count. onViewCreated reads the id, album and artist arguments and runs
 * GetAlbumDetailTask, which fetches the album info from Last.fm off the main thread. Its
 * onPostExecute builds a TrackListAdapter and, when sync is on, starts a SearchManager over the
 * tracks. Player buttons start MusicService with action intents. Seek and playback status come
 * back as local broadcasts to a receiver that is registered in onActivityCreated and unregistered
 * in onDestroyView. A long press on a row opens an action mode that loves or downloads the checked
 * tracks.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.text.Html;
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

import com.androidquery.AQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SearchManager;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.AlbumInside;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.TrackListAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;

import de.umass.lastfm.Album;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Session;
import de.umass.util.StringUtilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Host activity must be AlbumInside, because header, footer and image handling cast getActivity()
 * to it.
 */
public class AlbumInsideFragment extends BaseFragment {

    /**
     * Key passed to every album.getInfo call that GetAlbumDetailTask makes.
     */
    private static final String LASTFM_API_KEY = "YOUR_LASTFM_API_KEY";

    private ImageView logo;
    private TextView title;
    private TextView artist;
    private TextView summary;
    private TextView details;
    private TextView playCount;
    private TextView listeners;
    private TrackListAdapter mAdapter;
    private ScrollDetectingListView lv;
    private ProgressBar progress;
    /**
     * Sent as an MBID when StringUtilities.isMbid accepts it; otherwise artist and album name are
     * sent instead. Also stored as the tag of the title view.
     */
    private String mId;
    private String mAlbum;
    private String mArtist;
    /**
     * Extra-large cover URL from the last successful load, also handed to the AlbumInside
     * activity.
     */
    private String mImageURL;
    /**
     * Non-null exactly while the selection action mode is open; item clicks then toggle checks
     * instead of playing.
     */
    private ActionMode mActionMode;
    /**
     * When true, onResume runs GetAlbumDetailTask again once and resets the flag.
     */
    private boolean isReloadOnResume;
    /**
     * Replaced on every successful load; the old instance is stopped first, and the current one is
     * stopped in onDestroyView.
     */
    private SearchManager searchManager;

    //player menu
    private ImageButton btnComments;
    private ImageButton btnLyrics;
    private ImageButton btnShare;
    private TextView slideTrackName;
    private TextView slideTrackBitrate;
    private TextView slideTrackDuration;
    private TextView slideTrackSize;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private ImageView btnNext;
    private ImageView btnPrev;
    private ImageView btnRepeat;
    private ImageView btnRandom;
    private ImageView btnPause;
    private ImageView btnPlay;
    private ImageView ivYoutube;

    private ImageView ivPlayer;
    private SlidingUpPanelLayout trackSlidePanel;
    private SeekBar seek;
    /**
     * Built in onActivityCreated and handles the "seek", "service" and "update_link" actions
     * listed by getFilter.
     */
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Stores the three values under the keys "id", "album" and "artist", which onViewCreated reads
     * back; creating the fragment any other way leaves getArguments() null there.
     */
    public static Fragment newInstance(String id, String album, String artist) {
        Fragment fragment = new AlbumInsideFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("album", album);
        args.putString("artist", artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_album_inside, container, false);
        if (rootView != null) {
            // Runs first so every player-panel field is set before onViewCreated and
            // onActivityCreated use them.
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.trackList);
            // The progress bar is looked up in the activity's layout, not in this fragment's view.
            progress = (ProgressBar) getActivity().findViewById(R.id.progressBar);
            // The header is added here, before onPostExecute calls setAdapter, so the list shows
            // it. Because this one header sits at list position 0, list positions are one higher
            // than adapter positions.
            View headerView = inflater.inflate(R.layout.listview_head_album_inside, null);
            if (headerView != null) {
                title = (TextView) headerView.findViewById(R.id.title);
                artist = (TextView) headerView.findViewById(R.id.artist);
                logo = (ImageView) headerView.findViewById(R.id.logo);
                // Tapping the header or footer calls updateActionList(null) on the activity.
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AlbumInside) getActivity()).updateActionList(null);
                    }
                });
                lv.addHeaderView(headerView);
            }
            View footView = inflater.inflate(R.layout.listview_foot_album_inside, null);
            if (footView != null) {
                summary = (TextView) footView.findViewById(R.id.summary);
                details = (TextView) footView.findViewById(R.id.details);
                playCount = (TextView) footView.findViewById(R.id.playcount);
                listeners = (TextView) footView.findViewById(R.id.listeners);
                footView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AlbumInside) getActivity()).updateActionList(null);
                    }
                });
                lv.addFooterView(footView);
            }
        }
        return rootView;
    }

    /**
     * Seek updates run only while the panel is expanded or anchored. Turning them off here pairs
     * with the SEEK_ON that onResume sends for the same states.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            stopSeek();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as the current play fragment again and redraws both toggle
        // icons, since the stored flags may have changed while it was paused.
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }

        // The EXPANDED and ANCHORED states restart seek updates here, matching onPause.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            startSeek();
        }
        // The flag is cleared right after the task starts, so each request causes one reload.
        if (isReloadOnResume) {
            GetAlbumDetailTask task = new GetAlbumDetailTask();
            task.execute();
            isReloadOnResume = false;
        }
    }

    /**
     * Binds the panel views and wires their listeners. MusicService is driven by service intents,
     * and seek tracking is switched on and off by local broadcasts.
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

        // Sets the anchored stop at 0.25 of the panel's slide range.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Comparing enum constants with compareTo == 0 is an equality test. When
                // collapsed, seek updates stop, and the action bar returns only if the list is
                // scrolled to its top, the same rule the scroll listener follows.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    AlbumInsideFragment.this.stopSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
                // Fully expanded always hides the action bar; anchored, below, behaves like
                // collapsed for the action bar but keeps seek updates running.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    AlbumInsideFragment.this.startSeek();
                    hideActionBar();
                }
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    AlbumInsideFragment.this.startSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
            }
        });

        // Next and previous go through the adapter, which tracks which row is current.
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
        // Play and pause only ask the service. The play/pause button swap happens later, when the
        // service broadcasts status 4 or 6 back to the receiver.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mServiceIntent = new Intent(getActivity(), MusicService.class);
                mServiceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(mServiceIntent);
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mServiceIntent = new Intent(getActivity(), MusicService.class);
                mServiceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(mServiceIntent);
            }
        });
        // Shares the panel's current "artist - name" text.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });
        // Flips the stored random flag (default false). showRandomState then redraws it, and when
        // random is now on it also turns repeat off.
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = true;
                if (SettingsManager.isValue(getActivity(), "media_player_random", false)) {
                    value = false;
                }
                SettingsManager.setValue(getActivity(), "media_player_random", value);
                showRandomState();
            }
        });
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = true;
                if (SettingsManager.isValue(getActivity(), "media_player_repeat", false)) {
                    value = false;
                }
                SettingsManager.setValue(getActivity(), "media_player_repeat", value);
                showRepeatState();
            }
        });

        // Only user drags are sent back. The receiver's own setProgress calls arrive with fromUser
        // false, so they do not echo a seek to the player.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    AlbumInsideFragment.this.sendSeekBroadcast(progress);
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
     * Writes as well as reads. If random is on, repeat is forced off and its icon reset. For
     * example, with both flags true, calling this leaves random on and repeat off.
     */
    private void showRandomState() {
        boolean isChecked = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if (isChecked) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Mirror of showRandomState: if repeat is on, random is forced off. Whichever of the two runs
     * last decides when both flags were true, and onResume calls repeat second.
     */
    private void showRepeatState() {
        boolean isChecked = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if (isChecked) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Does nothing unless the adapter exists and has a selected track. openLyricsActivity below
     * follows the same rule.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            Track selectedTrack = mAdapter.getSelectedTrack();
            if (selectedTrack != null) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", selectedTrack.getArtist());
                intent.putExtra("track_name", selectedTrack.getName());
                startActivity(intent);
            }
        }
    }

    private void openLyricsActivity() {
        if (mAdapter != null) {
            Track selectedTrack = mAdapter.getSelectedTrack();
            if (selectedTrack != null) {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", selectedTrack.getArtist());
                intent.putExtra("track_name", selectedTrack.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * The position uses the same units as the seek bar's max, which the receiver sets from the
     * "duration" extra.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Asks MusicService to show its player; skipped once the fragment has no activity.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent mServiceIntent = new Intent(getActivity(), MusicService.class);
            mServiceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(mServiceIntent);
        }
    }

    /**
     * Collapses the panel, then fills it from the selected track. A null bitrate or size hides its
     * field, and so does a duration of 0. For example, bitrate "320" shows as "320Kb" and size "8"
     * as "8Mb".
     */
    private void showTrackDetails() {
        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (mAdapter != null) {
            Track track = mAdapter.getSelectedTrack();
            if (track != null) {
                slideTrackName.setText(track.getArtist() + " - " + track.getName());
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
                int duration = track.getDuration();
                if (duration == 0) {
                    slideTrackDuration.setVisibility(View.GONE);
                } else {
                    slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                    slideTrackDuration.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mApp is used here without a null check, unlike onResume.
        mApp.setCurrentPlayFragment(this);
        // The comments button is always shown; the lyrics button is shown and wired only when
        // mApp.isSyncVK() is true.
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });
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
        // Handles local broadcasts, telling the three actions apart by comparing the action
        // string.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.compareTo("seek") == 0) {
                        // Both extras default to -1, and the update is skipped unless both were
                        // sent.
                        int position = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        if (position != -1 && duration != -1) {
                            // The max is set before the progress, because a SeekBar clamps
                            // progress to its current max. With an old max of 100, a new position
                            // of 150000 would otherwise be cut to 100.
                            seek.setMax(duration);
                            seek.setProgress(position);
                            tvCurrentTime.setText(Tools.toHumanStringDuration(position));
                            tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("service") == 0) {
                        // Status messages are ignored until the adapter exists, apart from none:
                        // even status 5 is inside this check.
                        if (mAdapter != null) {
                            int status = intent.getIntExtra("status", -1);
                            switch (status) {
                                // Statuses 1 and 2 both advance to the next track. Every branch
                                // except 5 acts only when mApp reports this fragment's name as the
                                // one playing.
                                case 1:
                                case 2: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playNext();
                                    }
                                    break;
                                }
                                case 3: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playPrevious();
                                    }
                                    break;
                                }
                                // Status 4 shows the play button and puts the adapter into its
                                // paused state.
                                case 4: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        btnPause.setVisibility(View.GONE);
                                        btnPlay.setVisibility(View.VISIBLE);
                                        mAdapter.pause();
                                    }
                                    break;
                                }
                                // Status 6 swaps to the pause button, refreshes the panel and
                                // marks the adapter as playing, but only if a track is selected.
                                case 6: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        Track track = mAdapter.getSelectedTrack();
                                        if (track != null) {
                                            btnPause.setVisibility(View.VISIBLE);
                                            btnPlay.setVisibility(View.GONE);
                                            showTrackDetails();
                                            mAdapter.setPlayStatus();
                                        }
                                    }
                                    break;
                                }
                                // Status 5 is not tied to the playing fragment. It looks up the
                                // country with the infodb_id string. Online, a toast appears only
                                // when the result equals "us"; offline, a no-connection toast
                                // appears instead.
                                case 5: {
                                    GetCountryByIPTask getCountryByIPTask = new GetCountryByIPTask();
                                    getCountryByIPTask.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                        @Override
                                        public void onComplete(String value) {
                                            if (getActivity() != null) {
                                                if (Tools.isOnline(getActivity())) {
                                                    if (value.compareTo("us") == 0) {
                                                        Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                    getCountryByIPTask.execute(getString(R.string.infodb_id));
                                    break;
                                }
                                // Status 7 clears both time labels and resets the seek bar to 0
                                // before refreshing the panel details.
                                case 7: {
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        Track track = mAdapter.getSelectedTrack();
                                        if (track != null) {
                                            tvTotalTime.setText("");
                                            tvCurrentTime.setText("");
                                            seek.setProgress(0);
                                            showTrackDetails();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (action.compareTo("update_link") == 0) {
                        if (intent.hasExtra("track_uri")) {
                            if (mAdapter != null && getView() != null && isAdded()) {
                                Track track = mAdapter.getSelectedTrack();
                                if (track != null) {
                                    String trackUri = intent.getStringExtra("track_uri");
                                    if (trackUri != null && trackUri.length() > 0) {
                                        track.setURL(trackUri);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // Registered with the app-local manager, so only broadcasts sent inside this process reach
        // the receiver.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * Matches the three actions that the receiver compares against; an action added here needs its
     * own branch there.
     */
    public IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter("service");
        intentFilter.addAction("seek");
        intentFilter.addAction("update_link");
        return intentFilter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cover tap opens the player, and the other logo opens a search for the panel's
        // current text.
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
        // Shows the action bar only when a scroll moves upward and lands exactly at offset 0; any
        // other change hides it. For example, 120 to 0 shows it, 120 to 80 and 0 to 40 hide it.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mInitialScroll = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // mInitialScroll keeps the last seen offset, so repeated onScroll calls with an
                // unchanged offset do nothing.
                int height = lv.getVerticalScrollOffset();
                if (height != mInitialScroll) {
                    boolean isScrollUp = (height - mInitialScroll < 0);
                    mInitialScroll = height;
                    if (isScrollUp && mInitialScroll == 0) {
                        showActionBar();
                    } else {
                        hideActionBar();
                    }
                }
            }
        });
        // Requires the bundle set by newInstance; values missing from it come back as null.
        mId = getArguments().getString("id");
        mAlbum = getArguments().getString("album");
        mArtist = getArguments().getString("artist");
        title.setTag(mId);
        title.setText(mAlbum);
        artist.setText(mArtist);
        // First load of the album details; onResume can start another when isReloadOnResume is
        // set.
        GetAlbumDetailTask task = new GetAlbumDetailTask();
        task.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search manager is stopped only when an adapter exists. The receiver is unregistered
        // whenever a manager was obtained.
        if (mAdapter != null) {
            if (searchManager != null) {
                searchManager.stop();
            }
        }
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Searches using the panel's current text. The overload below uses the track's full title.
     */
    private void openYoutubeSearch() {
        String title = getSelectedYoutubeTitle();
        if (title != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    private void openYoutubeSearch(Track track) {
        String title = track.getFullTitle();
        if (title != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    /**
     * Returns the panel's displayed "artist - name", or null when the view has no text object.
     */
    private String getSelectedYoutubeTitle() {
        return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
    }

    /**
     * Called after each new adapter is set, because the listener belongs to that adapter instance.
     */
    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new TrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press opens the action mode only if none is open, vibrates, and checks
                // the pressed row, shifted by one for the header.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position + 1);
                }
            }

            @Override
            public void onItemClick(int position, Track track) {
                // Outside selection mode, a downloadable track plays. Any other track updates the
                // adapter's actions and opens a search for its full title.
                if (mActionMode == null) {
                    if (mAdapter != null) {
                        if (track.isDownloadAvailable()) {
                            mAdapter.play(track);
                        } else {
                            mAdapter.updateActions(track);
                            openYoutubeSearch(track);
                        }
                    }
                } else {
                    checkListViewActionItem(position + 1);
                }
            }

            // Toggles one list position. An unchecked entry is deleted from the sparse array, so
            // size() counts only checked rows. For example, unchecking one of two rows leaves size
            // 1 and the title "1 selected". Reaching 0 finishes the mode, which runs
            // onDestroyActionMode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                if (checked != null) {
                    boolean value = false;
                    if (!checked.get(position)) {
                        value = true;
                    }
                    lv.setItemChecked(position, value);
                    if (!value) {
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
    }

    /**
     * Drives the selection action mode; its menu acts on the list's checked positions.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_album_inside_fragment_menu, menu);
            MenuItem item = menu.findItem(R.id.action_download);
            if (item != null) {
                // Download appears only when mApp.isCanDownload() allows it.
                item.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (mApp != null) {
                MenuItem item = menu.findItem(R.id.action_favorite);
                if (item != null) {
                    if (mApp.isSyncLastFM()) {
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }
                }
            }
            return false; // Return false if nothing is done
        }


        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Stays true for handled items; unknown ids return false so other handlers can take
            // them.
            boolean returnValue = true;
            switch (item.getItemId()) {
                case R.id.action_favorite:
                    // Needs an adapter, Last.fm sync and a session. Each checked track with both
                    // artist and name starts its own LastFMLoveTrackTask, and the mode closes in
                    // every case.
                    if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            SparseBooleanArray checked = lv.getCheckedItemPositions();
                            if (checked != null) {
                                for (int i = 0; i < checked.size(); i++) {
                                    int key = checked.keyAt(i);
                                    boolean value = checked.get(key);
                                    // A SparseBooleanArray can hold keys whose value is false, so
                                    // each entry is checked, not just its key.
                                    if (value) {
                                        Track track = (Track) lv.getItemAtPosition(key);
                                        if (track != null) {
                                            if (track.getArtist() != null && track.getName() != null) {
                                                String artist = track.getArtist();
                                                String trackName = track.getName();
                                                LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
                                                task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                    @Override
                                                    public void onSuccess(String trackName) {
                                                        // Callbacks may arrive after the view is gone, so
                                                        // toasts appear only while the fragment is still
                                                        // attached.
                                                        if (getView() != null && isAdded() && getActivity() != null) {
                                                            Toast.makeText(getActivity(), getString(R.string.track_was_loved, trackName), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFail(Exception ex) {
                                                        // A failure shows a toast only when the exception
                                                        // has a message; otherwise it is dropped silently.
                                                        if (getView() != null && isAdded() && getActivity() != null && mApp.getApplicationContext() != null) {
                                                            String msg = ex.getMessage();
                                                            if (msg != null) {
                                                                Toast.makeText(mApp.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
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
                    break;
                case R.id.action_download:
                    // Starts one DOWNLOAD service request per checked track that has a URL,
                    // carrying URI, name and artist. Tracks without a URL are skipped.
                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                    if (checked != null) {
                        for (int i = 0; i < checked.size(); i++) {
                            int key = checked.keyAt(i);
                            boolean value = checked.get(key);
                            if (value) {
                                Track track = (Track) lv.getItemAtPosition(key);
                                Intent mServiceIntent = new Intent(mApp, MusicService.class);
                                mServiceIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (track != null) {
                                    if (track.getURL() != null) {
                                        mServiceIntent.putExtra("track_uri", track.getURL());
                                        mServiceIntent.putExtra("track_name", track.getName());
                                        mServiceIntent.putExtra("track_artist", track.getArtist());
                                        mApp.startService(mServiceIntent);
                                    }
                                }
                            }
                        }
                    }
                    mode.finish();
                    break;
                default:
                    returnValue = false;
                    break;
            }
            return returnValue;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks, redraws the rows and resets mActionMode, so item clicks play
            // tracks again.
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
     * Loads album info on a background thread and fills the header, list and footer on the main
     * thread.
     */
    private class GetAlbumDetailTask extends AsyncTask<String, Void, Album> {

        @Override
        protected Album doInBackground(String... params) {
            // Tries the device language first and then English when that fails, returns null, or
            // has an empty wiki summary. For example, a "de" locale with no summary triggers a
            // second "en" call. Errors are only logged, so the result is null when both calls
            // fail.
            Album response = null;
            try {
                response = getInfo(Locale.getDefault().getLanguage(), LASTFM_API_KEY);
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
            try {
                if (response == null || response.getWikiSummary() == null || response.getWikiSummary().length() <= 0) {
                    response = getInfo(Locale.ENGLISH.getLanguage(), LASTFM_API_KEY);
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
            return response;
        }

        /**
         * Sends the MBID alone when mId is one; otherwise it sends artist and album names, plus
         * the language each time.
         */
        public Album getInfo(String lang, String apiKey) {
            Map<String, String> map = new HashMap<String, String>();
            if (StringUtilities.isMbid(mId)) {
                map.put("mbid", mId);
            } else {
                map.put("artist", mArtist);
                map.put("album", mAlbum);
            }
            map.put("lang", lang);
            // Calls album.getInfo through the library's Caller and builds an Album from the
            // result.
            de.umass.lastfm.Result result = Caller.getInstance().call("album.getInfo", apiKey, map);
            return ResponseBuilder.buildItem(result, Album.class);
        }

        @Override
        protected void onPreExecute() {
            // Progress is shown before the work starts, and onPostExecute hides it unless the task
            // was cancelled.
            progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Album result) {
            // Any exception while filling the views is logged and ignored, so the list may be left
            // partly filled.
            if (!isCancelled()) {
                if (getView() != null && isAdded()) {
                    try {
                        if (result != null) {
                            // The extra-large image is used for the header and the activity; the
                            // adapter gets the large one for its rows.
                            mImageURL = result.getImageURL(ImageSize.EXTRALARGE);
                            if (mImageURL != null && mImageURL.length() > 0) {
                                if (getActivity() != null) {
                                    ((AlbumInside) (getActivity())).setImageURL(mImageURL);
                                    AQuery aq = new AQuery(getActivity());
                                    // With images not allowed, the header logo is hidden instead
                                    // of loaded.
                                    if (mApp.isCanUseImages()) {
                                        aq.id(logo).image(mImageURL);
                                        logo.setVisibility(View.VISIBLE);
                                    } else {
                                        logo.setVisibility(View.GONE);
                                    }
                                }
                            }
                            Collection<Track> tracks = Track.toCollection(result.getTracks());
                            // Each load builds a new adapter, so earlier selection and play state
                            // are not carried over.
                            mAdapter = new TrackListAdapter(getActivity(), R.layout.row_album_list_inside_item, result.getImageURL(ImageSize.LARGE), tracks);
                            lv.setAdapter(mAdapter);
                            initAdapterEvents();

                            // The previous search is stopped before a new one may start.
                            clearSearchManager();
                            // Searching needs at least one track and sync turned on. Otherwise the
                            // user is asked to open the VK settings, but only when VK sync is off.
                            if (tracks.size() > 0 && mApp.isSyncOn()) {
                                searchManager = new SearchManager(getActivity());
                                searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {

                                    @Override
                                    public void onStart() {
                                        if (getActivity() != null) {
                                            if (Tools.isOnline(getActivity())) {
                                                showActionBarProgress();
                                            } else {
                                                Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                                                // When offline, the toast appears and this task is
                                                // marked cancelled.
                                                GetAlbumDetailTask.this.cancel(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onStop() {
                                        hideActionBarProgress();
                                    }

                                    @Override
                                    public void onProgress(Track track) {
                                        // Redraws the list as each track is processed by the
                                        // search.
                                        if (mAdapter != null) {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFail(String message) {

                                    }

                                });
                                searchManager.run(tracks);
                            } else {
                                if (!mApp.isSyncVK() && getActivity() != null) {
                                    confirmGoToVKSettings();
                                }
                            }
                            // The summary is HTML and is rendered with Html.fromHtml; a null
                            // summary hides both footer text views.
                            String details = result.getWikiSummary();
                            if (details == null) {
                                summary.setVisibility(View.GONE);
                                AlbumInsideFragment.this.details.setVisibility(View.GONE);
                            } else {
                                summary.setVisibility(View.VISIBLE);
                                AlbumInsideFragment.this.details.setVisibility(View.VISIBLE);
                                AlbumInsideFragment.this.details.setText(Html.fromHtml(details));
                            }
                            // Counts are formatted with Tools.toHumanBigInteger after the
                            // localized label.
                            playCount.setText(getString(R.string.playcount) + " " + Tools.toHumanBigInteger(result.getPlaycount()));
                            listeners.setText(getString(R.string.listeners) + " " + Tools.toHumanBigInteger(result.getListeners()));

                        } else {
                            // With no result, a toast appears only when the device is offline;
                            // other failures are silent.
                            if (!Tools.isOnline(getActivity())) {
                                Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.debug(this, ex);
                    }
                }
                // Hidden even when the view is gone, as long as the task was not cancelled.
                progress.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }

        /**
         * Stops the current search manager, if one exists, without clearing the field.
         */
        private void clearSearchManager() {
            if (searchManager != null) {
                searchManager.stop();
            }
        }
    }
}
