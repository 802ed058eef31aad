/*
 * Runs a paged track search against a remote HTML catalogue and shows the results in a list with a
 * sliding player panel. runSearch sends the first request, and onScroll asks for more pages as the
 * list nears its end. mSpacesCallback parses each page with Jsoup into Track rows for mAdapter and
 * sets the page counters that onScroll reads. Play and pause go to MusicService as intents, and
 * the service's state comes back as local "service" and "seek" broadcasts, which mMessageReceiver
 * turns into button, seek bar and panel updates. A long press starts a multi-select action mode
 * whose menu loves tracks on Last.fm or queues downloads.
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

import java.net.URLEncoder;
import java.util.Locale;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.task.TrackDetailsTask;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.SpacesSearchTrackPlaylistAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;

import de.umass.lastfm.Session;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as its own scroll listener, because paging is driven from onScroll rather than by a footer
 * or a button.
 */
public class SpacesSearchTrackListFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private ScrollDetectingListView lv;
    private ImageView btnPrev;
    private ImageView btnNext;
    private ImageView btnPlay;
    private ImageView btnPause;
    private ImageView btnRandom;
    private ImageView btnRepeat;
    private ImageButton btnComments;
    private ImageButton btnLyrics;
    private ImageButton btnShare;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    /**
     * How close to the end of the list, in rows, the next page is requested; see the threshold
     * test in onScroll.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page number sent as the request's page parameter. The callback overwrites it with the page
     * number parsed from the response, and onScroll then increments it.
     */
    private int mCurrentPage = 0;
    /**
     * Row count seen when the last page arrived; a larger count in onScroll means the pending
     * request has been answered.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because onActivityCreated sends the first request before any scrolling, so
     * onScroll must wait for rows instead of requesting again.
     */
    private boolean mLoading = true;
    /**
     * Once set, nothing in this class clears it, so paging stops for the rest of this fragment's
     * life.
     */
    private boolean mLastPage = false;
    private int mTotalItemsCount = 20;
    /**
     * Taken from the third token of the page header in the callback; the default of 1 holds until
     * the first response is parsed.
     */
    private int mTotalPageCount = 1;
    private int mTryCount;
    private String mQuery;

    /**
     * Created in onActivityCreated; the receiver, click handlers and callback all check or use it,
     * so they must not run before that.
     */
    private SpacesSearchTrackPlaylistAdapter mAdapter;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; it touches views, so it
     * must not outlive them.
     */
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;

    private SeekBar seek;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;

    private SlidingUpPanelLayout trackSlidePanel;

    private ImageView ivPlayer;
    private ImageView ivYoutube;
    private TextView slideTrackName;
    private TextView slideTrackBitrate;
    private TextView slideTrackDuration;
    private TextView slideTrackSize;

    /**
     * Shown while the panel is collapsed or anchored and hidden while it is expanded.
     */
    private View mHeaderView;

    /**
     * Non-null only while multi-select is active; while set, a tap toggles a row's check instead
     * of playing it.
     */
    private ActionMode mActionMode;

    private AQuery aq;

    /**
     * The only way shown here to pass the query. onViewCreated reads it from the arguments, so a
     * fragment built without them fails there with a NullPointerException.
     */
    public static Fragment newInstance(String query) {
        Fragment fragment = (Fragment) new SpacesSearchTrackListFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initSlidePanel binds every player control here, before onViewCreated and
        // onActivityCreated attach listeners to ivPlayer, ivYoutube and the buttons.
        View rootView = inflater.inflate(R.layout.fragment_spaces_playlist, container, false);
        if (rootView != null) {
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            mHeaderView = rootView.findViewById(R.id.headerView);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);
        // Read here, before onActivityCreated calls runSearch, which URL-encodes it. A null query
        // makes the encode call throw, and runGetAudio's catch only logs it.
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
     * Searches YouTube with the panel title, which showTrackDetails sets to "artist - name".
     * Nothing happens when the title is null.
     */
    private void openYoutubeSearch() {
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
        // Must exist before runSearch below, since runGetAudio sends its request through it.
        aq = new AQuery(getActivity());

        // Starts Last.fm auth when sync is on but no session exists yet; the favourite action in
        // the action mode does nothing without a session.
        if (mApp.isSyncLastFM() && mApp.getLastFMSession() == null) {
            mApp.runLastFMAuth();
        }

        // Marks this fragment as the current player owner. The receiver's compareFragmentToPlay
        // checks then let only the owning fragment react to next, previous, pause and start
        // statuses.
        mApp.setCurrentPlayFragment(this);

        mAdapter = new SpacesSearchTrackPlaylistAdapter(getActivity(), R.layout.row_spaces_tracks_item);
        lv.setAdapter(mAdapter);

        // Comments are offered for every selected track, but lyrics only when VK sync is enabled.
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

        // First request: mCurrentPage is still 0 and mLoading is true, so onScroll will not
        // request again until rows arrive.
        runSearch();

        mAdapter.setOnItemClickListener(new SpacesSearchTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // Only the first long press starts the action mode and checks its row; later long
                // presses while it is open are ignored.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, Track track) {
                // Outside the action mode a tap plays the track through the adapter; inside it the
                // same tap toggles the row's check.
                if (mActionMode == null) {
                    if (mAdapter != null) {
                        mAdapter.play(track);
                    }
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Flips the checked state at a position and deletes unchecked keys, so size() counts
            // only checked rows. With rows 2 and 5 checked, tapping 5 unchecks and deletes it,
            // leaving size 1 and the title "1 " plus the selected string. When the count reaches 0
            // the mode finishes, and onDestroyActionMode clears the checks.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                if (checked != null) {
                    boolean isChecked = !checked.get(position);
                    lv.setItemChecked(position, isChecked);

                    if (!isChecked) {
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

        // Ignores broadcasts once the fragment is detached or its view is gone, because every
        // branch below writes to views.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null
                        && isAdded()
                        && getView() != null) {
                    // A "seek" broadcast must carry both extras; -1 is the default that marks a
                    // missing one, and then nothing is updated.
                    if (action.compareTo("seek") == 0) {
                        int position = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);

                        if (position != -1 && duration != -1) {
                            seek.setProgress(position);
                            seek.setMax(duration);

                            tvCurrentTime.setText(Tools.toHumanStringDuration(position));
                            tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("service") == 0
                            && mAdapter != null) {
                        // A missing status becomes -1, which matches no case. Each case only acts
                        // when this fragment owns playback, except case 5.
                        int status = intent.getIntExtra("status", -1);
                        switch (status) {
                            case 1:
                            case 2:
                                // Statuses 1 and 2 both advance the adapter to the next track.
                                if (mApp.compareFragmentToPlay(getFragmentName()))
                                    mAdapter.playNext();
                                break;
                            case 3:
                                if (mApp.compareFragmentToPlay(getFragmentName()))
                                    mAdapter.playPrevious();
                                break;
                            case 4:
                                if (mApp.compareFragmentToPlay(getFragmentName())) {
                                    // Case 4 pauses the adapter and swaps the pause button back to
                                    // play. The play and pause buttons never swap themselves, so
                                    // this and case 6 keep them in step with the service.
                                    mAdapter.pause();
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                }
                                break;
                            case 5:
                                // Case 5 looks up the country by IP in the background and shows a
                                // long toast only when the activity still exists, the device is
                                // online and the result equals "us".
                                GetCountryByIPTask task = new GetCountryByIPTask();
                                task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                    @Override
                                    public void onComplete(String country) {
                                        if (getActivity() != null
                                                && Tools.isOnline(getActivity())
                                                && country.compareTo("us") == 0) {
                                            Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                task.execute(getString(R.string.infodb_id));
                                break;
                            case 6:
                                // Case 6 needs a selected track. It shows the pause button, fills
                                // the panel through showTrackDetails and tells the adapter it is
                                // playing.
                                if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null) {
                                    btnPause.setVisibility(View.VISIBLE);
                                    btnPlay.setVisibility(View.GONE);
                                    showTrackDetails();
                                    mAdapter.setPlayStatus();
                                }
                                break;
                            case 7:
                                // Case 7 clears both time labels, resets the seek bar to 0 and
                                // hides the panel entirely.
                                if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null) {
                                    tvTotalTime.setText("");
                                    tvCurrentTime.setText("");
                                    seek.setProgress(0);
                                    trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                }
                                break;
                        }
                    }
                }
            }
        };

        // Registered on the activity's local manager with the filter from getFilter; onDestroyView
        // removes the registration.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * Runs the search again once VK is initialised, using whatever page state the fragment holds
     * at that moment.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        runSearch();
    }

    /**
     * "update_link" is part of the filter, but the receiver has no branch for it, so such
     * broadcasts have no effect here.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");
        return filter;
    }

    /**
     * Opens comments for the adapter's selected track, passing its artist and name; without a
     * selected track nothing happens.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            Track track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", track.getArtist());
                intent.putExtra("track_name", track.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * Same contract as the comments screen, but opens lyrics; it is reachable only through the
     * button shown when VK sync is on.
     */
    private void openLyricsActivity() {
        if (mAdapter != null) {
            Track track = mAdapter.getSelectedTrack();
            if (track != null) {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", track.getArtist());
                intent.putExtra("track_name", track.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * Called from onCreateView, so every control is bound before any listener elsewhere is
     * attached.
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

        // Lets the panel stop a quarter of the way open, which produces the ANCHORED state handled
        // below.
        trackSlidePanel.setAnchorPoint(0.25f);

        // Collapsed shows the header and action bar and stops seek updates. Expanded hides both
        // and starts updates, and anchored shows both but keeps updates running. Any other state,
        // such as hidden or dragging, changes nothing.
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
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
        // MusicService and are reflected only when its status broadcast comes back.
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
            public void onClick(View view) {
                Intent intentService = new Intent(getActivity(), MusicService.class);
                intentService.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(intentService);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentService = new Intent(getActivity(), MusicService.class);
                intentService.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(intentService);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the panel title, which has the "artist - name" form that showTrackDetails
                // sets.
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });

        // Flips the stored flag, then showRandomState redraws it and, if random is now on, turns
        // repeat off.
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = SettingsManager.isValue(getActivity(), "media_player_random", false);
                SettingsManager.setValue(getActivity(), "media_player_random", value == false);
                showRandomState();
            }
        });

        // Mirror of the random toggle; showRepeatState turns random off when repeat becomes on.
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
                SettingsManager.setValue(getActivity(), "media_player_repeat", value == false);
                showRepeatState();
            }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are sent on. The receiver's setProgress calls arrive with
                // fromUser false, so updates coming from the service are not echoed back as seeks.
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
     * Sends the seek bar value as is; its max was set from the service's duration, so the position
     * uses the same units as the "seek" broadcast.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the player to stop sending "seek" progress broadcasts; used when the panel collapses
     * and on pause.
     */
    private void stopSeek() {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SEEK_OFF");
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Counterpart of stopSeek, sent when the panel is expanded or anchored and on resume in those
     * states.
     */
    private void startSeek() {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SEEK_ON");
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps random and repeat from both being on. When random is set it also writes repeat as
     * false and resets the repeat icon; with repeat on, a tap on random leaves only random
     * selected.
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
     * Same rule from the repeat side: turning repeat on clears the random setting and its icon.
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

    /**
     * Guards on the activity because the service is started through it; a detached fragment does
     * nothing.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent intentService = new Intent(getActivity(), MusicService.class);
            intentService.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(intentService);
        }
    }

    /**
     * Fills the collapsed panel for the adapter's selected track. The title is set at once, while
     * the bitrate, size and duration labels stay hidden until TrackDetailsTask returns.
     */
    private void showTrackDetails() {
        if (mAdapter != null) {
            Track track = mAdapter.getSelectedTrack();
            if (track != null) {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                slideTrackName.setText(track.getArtist() + " - " + track.getName());

                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);

                // The task gets a new Track built from the name, artist, URL and duration, not the
                // adapter's own Track object.
                Track vkTrack = new Track(track.getName(), track.getArtist());
                vkTrack.setURL(track.getURL());
                vkTrack.setDuration(track.getDuration());

                TrackDetailsTask task = new TrackDetailsTask(vkTrack.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track track) {
                        // The bitrate label is shown with a "Kb" suffix only when the task found a
                        // value; a null hides it.
                        String bitrate = track.getBitrate();
                        if (bitrate == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            slideTrackBitrate.setText(bitrate + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }

                        // Size follows the same rule, with an "Mb" suffix.
                        String size = track.getSize();
                        if (size == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(size + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }

                        // A duration of 0 is treated as unknown and hides the label; otherwise it
                        // is formatted by Tools.toHumanStringDuration.
                        long duration = track.getDuration();
                        if (duration == 0)
                            slideTrackDuration.setVisibility(View.GONE);
                        else {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }

                        // Collapses again after the labels change, in case the panel was moved
                        // while the task ran.
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                task.execute(vkTrack);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The manager is set only in onActivityCreated, so a view destroyed before that has
        // nothing to unregister.
        if ( mBroadcastManager!= null )
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            // Claims player ownership again, since another fragment may have become current while
            // this one was paused, then redraws both toggles from the stored settings.
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }

        // Seek updates resume for an expanded or anchored panel, the same states onPause stops.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            startSeek();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops seek updates only in the panel states that started them.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            stopSeek();
        }
    }

    /**
     * Single entry point for a search, used at start-up and after VK initialisation.
     */
    private void runSearch() {
        runGetAudio();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // While a request is pending, a row count above mPreviousTotal means its page has been
        // added. For example, the first 20 rows raise the count from 0 to 20, which clears
        // mLoading, records 20 and advances mCurrentPage.
        if(mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;

                // mCurrentPage is now the next page to ask for, so with mTotalPageCount = 3 the
                // flag trips once it reaches 3. That last page is still asked for here, unless it
                // is past the end, and mLastPage stops the threshold check below from ever
                // requesting again.
                if ((mCurrentPage + 1) > mTotalPageCount) {
                    mLastPage = true;
                    if (mCurrentPage <= mTotalPageCount) runGetAudio();
                }
            }
        }
        // Requests the next page when the rows left below the visible window are within the
        // threshold. With 20 rows, 8 visible and the first visible at 7, 20 - 8 = 12 and 5 + 7 =
        // 12, so a request is sent and mLoading set.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
            runGetAudio();
            mLoading = true;
        }
    }

    /**
     * Shows both progress indicators and hides the not-found label, then sends the request
     * asynchronously. Only mSpacesCallback hides the progress again.
     */
    private void runGetAudio() {
        try {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            // mCurrentPage is sent as the page parameter P, and mQuery is inserted URL encoded
            // as UTF-8.
            String url = String.format(Locale.US, "http://spaces.ru/musicat/search/index/?CK=1&Dtype=1&P=%d&T=28&cfms=\u041d\u0430\u0439\u0442\u0438&link_id=299735&sq=%s", mCurrentPage, URLEncoder.encode(mQuery, "UTF-8"));

            // The response body comes back as a String and goes to mSpacesCallback, which updates
            // the page counters and the adapter.
            aq.ajax(url, String.class, mSpacesCallback);
        } catch (Exception e) {
            if (getActivity() != null)
                Logger.debug(getActivity(), e);
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_spaces_search_menu, menu);
            // The download action is shown only when the app allows downloads.
            MenuItem item = menu.findItem(R.id.action_download);
            if (item != null)
                item.setVisible(mApp.isCanDownload());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was not changed, so the items set in
            // onCreateActionMode stay as they are.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_favorite:
                    // Needs Last.fm sync and a session. Without them no track is loved, but the
                    // mode still finishes below.
                    if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            SparseBooleanArray checked = lv.getCheckedItemPositions();
                            if (checked != null) {
                                // Walks the stored positions and acts only on entries still true.
                                // getItemAtPosition maps each position back to its Track.
                                for (int i = 0; i < checked.size(); i++) {
                                    int key = checked.keyAt(i);
                                    if (checked.get(key)) {
                                        Track selectedTrack = (Track) lv.getItemAtPosition(key);
                                        // Tracks lacking an artist or name are skipped, since the
                                        // love request takes both.
                                        if (selectedTrack != null && selectedTrack.getArtist() != null && selectedTrack.getName() != null) {
                                            String artist = selectedTrack.getArtist();
                                            String track = selectedTrack.getName();

                                            // One task per checked track, so selecting three
                                            // tracks sends three separate requests.
                                            LastFMLoveTrackTask lastFMLoveTask = new LastFMLoveTrackTask(session);
                                            lastFMLoveTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                @Override
                                                public void onSuccess(String trackInfo) {
                                                    // The success toast is shown only while the fragment
                                                    // is still attached to a live view.
                                                    if (getView() != null
                                                            && isAdded()
                                                            && getActivity() != null) {
                                                        Toast.makeText(getActivity(), getString(R.string.track_was_loved, trackInfo), Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFail(Exception ex) {
                                                    if (getView() != null
                                                            && isAdded()
                                                            && getActivity() != null
                                                            && mApp.getApplicationContext() != null) {
                                                        // On failure the exception message is shown through
                                                        // the application context; a null message shows
                                                        // nothing.
                                                        String errorMessage = ex.getMessage();
                                                        if (errorMessage != null)
                                                            Toast.makeText(mApp.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                            lastFMLoveTask.execute(artist, track);

                                        }

                                    }
                                }
                            }
                        }
                    }
                    // Finishing the mode runs onDestroyActionMode, which clears the checks.
                    mode.finish();
                    return true;
                case R.id.action_download:
                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                    if (checked != null) {
                        for (int i = 0; i < checked.size(); i++) {
                            int key = checked.keyAt(i);
                            if (checked.get(key)) {
                                // Each checked track becomes its own DOWNLOAD intent to
                                // MusicService. Tracks with no URL are skipped; the parser leaves
                                // the URL unset when a row has no matching link.
                                Track selectedTrack = (Track) lv.getItemAtPosition(key);
                                Intent intent = new Intent(mApp, MusicService.class);
                                intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (selectedTrack != null && selectedTrack.getURL() != null) {
                                    intent.putExtra("track_uri", selectedTrack.getURL());
                                    intent.putExtra("track_name", selectedTrack.getName());
                                    intent.putExtra("track_artist", selectedTrack.getArtist());
                                    mApp.startService(intent);
                                }
                            }
                        }
                    }

                    // Like the favourite branch, the mode closes even if no download was started.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears all checks, redraws the rows and nulls mActionMode, so later taps play tracks
            // again.
            SparseBooleanArray checked = lv.getCheckedItemPositions();
            if (checked != null) {
                checked.clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    private AjaxCallback<String> mSpacesCallback = new AjaxCallback<String>() {
        public void callback(String url, String html, AjaxStatus status) {
            // A failed request delivers no content; treat it as an empty page
            Document document = Jsoup.parse(html != null ? html : "");
            // The "blk" element's text is expected to hold the current page number as its first
            // space-separated token and the page count as its third.
            Elements totalItems = document.getElementsByClass("blk");

            if (totalItems.text() != null && totalItems.text().length() > 0) {
                String[] items = totalItems.text().split(" ");

                // With fewer than three tokens no rows are added and the page counters stay
                // unchanged. With three tokens whose first is 2 and third is 7, mCurrentPage
                // becomes 2 and mTotalPageCount 7.
                if (items.length > 2) {
                    mCurrentPage = Integer.parseInt(items[0]);
                    mTotalPageCount = Integer.parseInt(items[2]);
                    mTotalItemsCount = mTotalPageCount * 20;

                    // Each "bord-botm" element with text is one result row.
                    Elements elements = document.getElementsByClass("bord-botm");
                    for (Element element : elements) {
                        if (element.text() != null && element.text().length() != 0) {
                            String artist = "";
                            String track;
                            // Splits on ":" into artist and name. "A: B" gives artist "A" and name
                            // "B", "A: B: C" keeps only "A" and "B", and text without a colon
                            // becomes the name with an empty artist.
                            String[] title = element.text().split(":");
                            if (title.length > 1) {
                                artist = title[0].trim();
                                track = title[1]. trim();
                            } else {
                                track = element.text();
                            }
                            Track item = new Track(track, artist);
                            // The first href containing ".mp3" after its first character becomes
                            // the URL. An href starting with ".mp3" does not match, and a row with
                            // no match keeps no URL.
                            Elements links = element.getElementsByTag("a");
                            for (Element textLink : links) {
                                String link = textLink.attr("href");
                                if (link.indexOf(".mp3") > 0) {
                                    item.setURL(link);
                                    break;
                                }
                            }
                            mAdapter.add(item);
                        }
                    }
                }
            }
            // Progress is hidden after every response, whether or not any rows were parsed.
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);

            // The not-found label depends on the adapter's total count, not on this page, so an
            // empty later page does not show it once earlier rows exist.
            if (mAdapter.getCount() > 0)
                tvNotFound.setVisibility(View.GONE);
            else
                tvNotFound.setVisibility(View.VISIBLE);
        }
    };
}
