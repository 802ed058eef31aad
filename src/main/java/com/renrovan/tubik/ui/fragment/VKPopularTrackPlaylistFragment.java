/*
 * Shows a paged list of popular VK audio tracks together with a sliding player panel that follows
 * playback through local broadcasts. runGetAudio requests one page at an offset of mCurrentPage
 * times Const.VK_TOTAL_ITEMS, its listener appends the results to the adapter, and onScroll asks
 * for the next page as the user nears the end of the list. The broadcast receiver is registered in
 * onActivityCreated and unregistered in onDestroyView; it updates the seek bar and panel, and
 * steps the adapter only while mApp reports this fragment as the one playing. A long press opens a
 * multi-select action mode that adds the checked tracks to the user's VK audio list, loves them on
 * Last.fm, or passes them to MusicService for download. The random and repeat preferences are kept
 * mutually exclusive whenever either toggle's icon is refreshed.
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
 * Implements OnScrollListener so that the list's own scroll callbacks drive paging; the listener
 * is attached in onViewCreated.
 */
public class VKPopularTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private ScrollDetectingListView lv;
    private SlidingUpPanelLayout trackSlidePanel;
    private VKSearchTrackPlaylistAdapter mAdapter;
    private TextView tvNotFound,slideTrackName, slideTrackBitrate, slideTrackSize, slideTrackDuration, tvTotalTime, tvCurrentTime;
    private BroadcastReceiver mMessageReceiver;
    /**
     * mVisibleThreshold is how many rows may remain below the visible ones before the next page is
     * requested; mCurrentPage counts the pages whose rows have arrived and sets the next request's
     * offset; mPreviousTotal is the item count seen when the last page arrived; mTryCount is
     * shared by every request and is compared against MAX_TRY in the request listener.
     */
    private int mTotalPageCount, mVisibleThreshold = 5, mCurrentPage = 0, mPreviousTotal = 0, mTryCount;
    /**
     * mLoading starts true so that the first onScroll after the initial page arrives records that
     * page instead of requesting another; once mLastPage is set, onScroll stops requesting pages.
     */
    private boolean mLoading = true, mLastPage = false;
    private ImageView btnPrev, btnNext, btnPlay, btnPause, btnRepeat, btnRandom, ivYoutube;
    private SeekBar seek;
    private ImageButton btnComments, btnLyrics, btnShare;
    private LocalBroadcastManager mBroadcastManager;
    private ImageView ivPlayer;
    private ProgressBar pbLoad;
    /**
     * Non-null while the multi-select mode is open; item clicks then toggle checks instead of
     * playing.
     */
    private ActionMode mActionMode;
    /**
     * Overwritten with the getCount() of each non-empty response.
     */
    private int mTotalItemsCount;

    /**
     * Takes no arguments; the page limit and item count are set by the constructor.
     */
    public static Fragment newInstance() {
        return new VKPopularTrackPlaylistFragment();
    }

    /**
     * Caps paging at 200 pages; onScroll compares mCurrentPage against this limit.
     */
    public VKPopularTrackPlaylistFragment() {
        mTotalItemsCount = Const.VK_TOTAL_ITEMS;
        mTotalPageCount = 200;
    }

    /**
     * Returns the inflated root; when the inflater returns null, the view fields remain null.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);
        if (rootView != null) {
            // Must run before onViewCreated and onActivityCreated, which set listeners on the
            // player, YouTube and comment buttons found here.
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list and panel views already exist here because onCreateView found them.
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);

        //текущий плейер
        ivPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayer();
            }
        });

        //youtube поиск
        ivYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYoutubeSearch();
            }
        });
    }

    /**
     * The query is the panel's track text, which showTrackDetails sets to "artist - title";
     * nothing starts when that text is null.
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
     * Returns null only when the TextView's text is null; any other text is returned as a String.
     */
    private String getSelectedYoutubeTitle() {
        return (slideTrackName.getText() != null) ? slideTrackName.getText().toString() : null;
    }

    /**
     * Creates the adapter after the views exist and registers this fragment as the current play
     * fragment, so the status broadcasts handled below act on this list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp.setCurrentPlayFragment(this);
        mAdapter = new VKSearchTrackPlaylistAdapter(getActivity(), R.layout.row_vk_tracks_item);
        lv.setAdapter(mAdapter);
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });
        // The lyrics button is shown only when VK sync is on.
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

        // Loads the first page only when VK sync is on; otherwise loading starts from onInitVK or
        // from the auth listener set in checkVKAuth.
        if (mApp.isSyncVK()) {
            runSearch();
        }


        mAdapter.setOnItemClickListener(new VKSearchTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press opens the action mode only when none is open, vibrates, and checks
                // the pressed row as the first selection.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track) {
                // Outside the action mode a tap plays the track; inside it the tap toggles the
                // row's check.
                if (mActionMode == null) {
                    if (mAdapter != null) mAdapter.play(track);
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row's check and deletes unchecked keys so the array's size counts only
            // checked rows. For example, with rows 2 and 5 checked, tapping row 5 leaves size 1
            // and the title shows 1 and the selected string; tapping row 2 next leaves size 0 and
            // finishes the mode.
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
                        mActionMode.setTitle(positions.size()+" "+getString(R.string.selected));
                    }
                }
            }
        });

        // Ignores broadcasts once the fragment is detached or its view is gone, so no destroyed
        // widgets are touched.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && isAdded() && getView() != null) {
                    if (action.compareTo("seek") == 0) {
                        // The default of -1 marks a missing extra; the seek bar and times change
                        // only when both position and duration are present.
                        int currentPosition = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        if (currentPosition != -1 && duration != -1) {
                            seek.setMax(duration);
                            seek.setProgress(currentPosition);
                            tvCurrentTime.setText(Tools.toHumanStringDuration(currentPosition));
                            tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("service") == 0 && mAdapter != null) {
                        int status = intent.getIntExtra("status", -1);
                        switch (status) {
                            // Statuses 1 and 2 both advance the adapter to the next track; status
                            // 3 moves it back one.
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
                            // Status 5 looks up the device's country and shows the server-error
                            // toast only when online and the lookup returns "us".
                            case 5:
                                //показываю ошибок связи c сервером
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
                            // Status 4 swaps the pause button for the play button and marks the
                            // adapter paused.
                            case 4:
                                if (mApp.compareFragmentToPlay(getFragmentName())) {
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                    mAdapter.pause();
                                }
                                break;
                            // Status 6 shows the pause button, refreshes the panel from the
                            // adapter's selected track and marks the adapter playing; it requires
                            // a selected track.
                            case 6:
                                if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null) {
                                    btnPause.setVisibility(View.VISIBLE);
                                    btnPlay.setVisibility(View.GONE);
                                    showTrackDetails();
                                    mAdapter.setPlayStatus();
                                }
                                break;
                            // Status 7 clears both time labels, resets the seek bar and hides the
                            // panel; showTrackDetails collapses it again on the next status 6.
                            case 7:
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
        // Registered here and unregistered in onDestroyView, so a recreated view registers again
        // in the next onActivityCreated.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * The receiver branches on the action string, so an action added here also needs a matching
     * branch in onReceive to have any effect.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");
        return filter;
    }

    /**
     * Every handled menu action finishes the mode, which leads to onDestroyActionMode clearing the
     * checks.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_search_menu, menu);
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if (downloadItem != null) {
                // The download entry appears only when mApp.isCanDownload() returns true.
                downloadItem.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            return false;
        }

        // Returns true for the three handled items and false for any other, leaving the mode open
        // in that case.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            boolean result;
            switch (id) {
                case R.id.action_add: {
                    if (mAdapter != null) {
                        // Reads every key without testing its value, which relies on
                        // checkListViewActionItem deleting keys when rows are unchecked.
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKAudioArray list = new VKAudioArray();
                            for (int i = 0; i < checked.size(); i++) {
                                int pos = checked.keyAt(i);
                                VKApiAudio track = mAdapter.getItem(pos);
                                list.add(track);
                            }
                            // All checked tracks go to one task, which sends them to VK as one
                            // batch.
                            VKAddAudioTask task = new VKAddAudioTask();
                            task.execute(list.toArray(new VKApiAudio[list.size()]));
                        }
                    }
                    mode.finish();
                    result = true;
                } break;
                case R.id.action_favorite: {
                    //работа с lastfm
                    if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
                        Session session = mApp.getLastFMSession();
                        if (session != null) {
                            SparseBooleanArray positions = lv.getCheckedItemPositions();
                            if (positions != null) {
                                for (int i = 0; i < positions.size(); i++) {
                                    int key = positions.keyAt(i);
                                    if (positions.get(key)) {
                                        VKApiAudio track = (VKApiAudio)lv.getItemAtPosition(key);
                                        // A track missing its artist or title is skipped without a
                                        // message; each other checked track gets its own love
                                        // task.
                                        if (track != null && track.artist != null) {

                                            if (track.title != null) {
                                                String artist = track.artist;
                                                String trackName = track.title;
                                                LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
                                                task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                                    @Override
                                                    public void onSuccess(String trackFullName) {
                                                        // The result toasts are shown only while the
                                                        // fragment is still attached with a view.
                                                        if (getView() != null && isAdded() && getActivity() != null) {
                                                            Toast.makeText(getActivity(),
                                                                    getString(R.string.track_was_loved, trackFullName), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFail(Exception ex) {
                                                        if (getView() != null && isAdded() && getActivity() != null && mApp.getApplicationContext() != null) {
                                                            String msg = ex.getMessage();
                                                            // A failure whose exception has no message shows
                                                            // nothing.
                                                            if (msg != null) {
                                                                Toast.makeText(mApp.getApplicationContext(), msg,
                                                                        Toast.LENGTH_LONG).show();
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
                } break;
                case R.id.action_download : {
                    // Starts MusicService once per checked track that has a URL, passing the URL,
                    // title and artist as extras; tracks without a URL are skipped.
                    SparseBooleanArray positions =  lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);
                            if (positions.get(key)) {
                                VKApiAudio track = (VKApiAudio)lv.getItemAtPosition(key);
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
                } break;
                default: result = false;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (lv.getCheckedItemPositions() != null) lv.getCheckedItemPositions().clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Does nothing until the adapter has a selected track.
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
     * Uses the adapter's selected track, as the comments button does.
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
     * Finds every panel widget and wires its listeners; called from onCreateView before any other
     * method uses these fields.
     */
    private void initSlidePanel(View rootView) {
        btnPrev = (ImageView)rootView.findViewById(R.id.ivBackward);
        btnNext = (ImageView)rootView.findViewById(R.id.ivForward);
        btnPlay = (ImageView)rootView.findViewById(R.id.ivPlay);
        btnPause = (ImageView)rootView.findViewById(R.id.ivPause);
        btnRepeat = (ImageView)rootView.findViewById(R.id.ivRepeat);
        btnRandom = (ImageView)rootView.findViewById(R.id.ivRandom);
        btnComments = (ImageButton)rootView.findViewById(R.id.btnComment);
        btnLyrics = (ImageButton)rootView.findViewById(R.id.btnLyric);
        btnShare = (ImageButton)rootView.findViewById(R.id.btnShare);
        seek = (SeekBar)rootView.findViewById(R.id.seekProgress);
        tvTotalTime = (TextView)rootView.findViewById(R.id.tvTotalTime);
        tvCurrentTime = (TextView)rootView.findViewById(R.id.tvCurrentTime);
        trackSlidePanel = (SlidingUpPanelLayout)rootView.findViewById(R.id.sliding_layout);
        slideTrackName = (TextView)rootView.findViewById(R.id.trackName);
        slideTrackBitrate = (TextView)rootView.findViewById(R.id.bit);
        slideTrackDuration = (TextView)rootView.findViewById(R.id.duration);
        slideTrackSize = (TextView)rootView.findViewById(R.id.size);
        ivPlayer = (ImageView)rootView.findViewById(R.id.trackLogo);
        ivYoutube = (ImageView)rootView.findViewById(R.id.youtubeLogo);

        // The anchored state stops the panel at a quarter of its slide range.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Seek updates run only while the panel is expanded or anchored. The action bar
                // shows only when the list is scrolled to its top, and is hidden while the panel
                // is fully expanded.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0 ) {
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

        // Next and previous go straight through the adapter, while play and pause go to
        // MusicService; the play and pause buttons swap later, when status broadcasts 4 and 6
        // arrive.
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
                // Shares the panel's "artist - title" text.
                if (slideTrackName != null) {
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });

        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored random flag; showRandomState then clears repeat if random
                // became true.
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
                // Flips the stored repeat flag; showRepeatState then clears random if repeat
                // became true.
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent; the receiver's own setProgress calls pass fromUser
                // false, so they are not echoed back as seek requests.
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
     * Loads the first page when the base class calls this hook.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        runSearch();
    }

    /**
     * The position is in the same units as the "seek" broadcasts that set the bar's max and
     * progress.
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
     * Writing repeat as false when random is on keeps the two preferences mutually exclusive, and
     * resets the repeat icon to match.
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
     * Mirror of showRandomState: an active repeat clears the random flag and resets the random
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

    /**
     * Adds the given tracks to the user's VK audio list in one batch. The "added" toast is shown
     * once the batch completes.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {
        /**
         * Set true when the batch completes, false on a batch error or an exception.
         */
        public boolean mSuccess;
        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<>();
                for (VKApiAudio audio : params) {
                    VKParameters vkParameters = VKUtil.paramsFrom("audio_id", audio.id);
                    vkParameters.put("owner_id", audio.owner_id);
                    VKRequest vkRequest = VKApi.audios().add(vkParameters);
                    requests.add(vkRequest);
                }
                VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        mSuccess = false;
                        // The nested apiError is reported when present, otherwise the outer error.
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
                            // Marks the host activity's result as OK before showing the added
                            // toast.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        // Every error shows an "Error code: message" toast; code 5 also starts VK
                        // authorization and cancels this task.
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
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
                // Exceptions raised while building or sending the batch are logged and shown to
                // nobody.
                mSuccess = false;
                if (getActivity() != null) Logger.error(getActivity(), ex);
            }
            return null;
        }
    }
    
    /**
     * Asks MusicService to show the player; does nothing when detached.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent serviceIntent = new Intent(getActivity(), MusicService.class);
            serviceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(serviceIntent);
        }
    }

    /**
     * Sets the name at once and hides bitrate, size and duration until TrackDetailsTask returns.
     * The track's duration goes both into the Track and into the task's constructor.
     */
    private void showTrackDetails() {
        if (mAdapter != null) {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if (track != null) {
                // Collapsing brings the panel back into view after status 7 has hidden it.
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(track.artist+" - "+track.title);
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);
                Track vkTrack = new Track(track.title, track.artist);
                vkTrack.setURL(track.url);
                vkTrack.setDuration(track.duration);
                TrackDetailsTask task = new TrackDetailsTask(vkTrack.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track track) {
                        String bitrate = track.getBitrate();
                        if (bitrate == null) {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else {
                            // Labels are built as number plus unit, so a bitrate of "320" shows as
                            // "320Kb" and a size of "8.5" as "8.5Mb"; a duration of 0 hides its
                            // label.
                            slideTrackBitrate.setText(bitrate+ "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }
                        String size = track.getSize();
                        if (size == null) {
                            slideTrackSize.setVisibility(View.GONE);
                        } else {
                            slideTrackSize.setText(size+ "Mb");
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
                task.execute(vkTrack);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view destroyed before onActivityCreated registered the receiver.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                showRandomState();
                showRepeatState();
            }
        }
        // Seek updates resume on return for the expanded and the anchored panel, the same states
        // in which onPause stops them.
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            startSeek();
        }
        // Checks VK auth last, so an empty list can start a load after returning.
        checkVKAuth();
    }

    /**
     * Acts only when the list is empty and the fragment is active. With VK sync on and no SDK
     * instance it runs auth and loads on success; with sync on and an instance present it does
     * nothing; with sync off it asks to connect.
     */
    private void checkVKAuth() {
        if (mAdapter != null && isFragmentActive() && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runSearch();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // This error code gets its own string; any other error shows its
                            // message only when it has one.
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

    @Override
    public void onPause() {
        // Stops seek updates for the same two panel states in which onResume restarts them.
        super.onPause();
        if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            stopSeek();
        }
    }

    /**
     * Loads the page at the current offset; mCurrentPage is not reset here.
     */
    private void runSearch() {
        runGetAudio();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Example: after the first page arrives, totalItemCount rises above 0, so mLoading becomes
     * false and mCurrentPage becomes 1. With 50 rows, 10 visible and the first at 35, 50 minus 10
     * is 40, and 5 plus 35 is also 40, so the next page is requested and mLoading is set.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                // After the 200th increment, mCurrentPage plus one is 201, which exceeds 200, so
                // mLastPage is set and one final request is sent; after that the threshold branch
                // never runs.
                if ((mCurrentPage + 1) > mTotalPageCount) {
                    mLastPage = true;
                    runGetAudio();
                }
            }
        }

        // While mLoading is true no request is sent, so scrolling cannot start a second load
        // before the pending page arrives.
        if (!mLastPage) {
            if (!mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
                runGetAudio();
                mLoading = true;
            }
        }
    }

    private void runGetAudio() {
        try {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
            // The offset is the number of pages already loaded times the page size, so on page 2
            // it is twice Const.VK_TOTAL_ITEMS.
            final VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            VKRequest request = VKApi.audios().getPopular(vkParameters);

            runGetAudio(request);
        } catch (Exception ex) {
            // Exceptions while building the request are logged at debug level only.
            if (getActivity() != null) Logger.debug(getActivity(), ex);
        }
    }

    /**
     * Kept separate from runGetAudio() so a retry can send the same request object again.
     */
    private void runGetAudio(final VKRequest request) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Only a VKAudioArray result is handled; rows are added only while the view
                // exists, and an empty page shows the not-found text only when the list is still
                // empty.
                if (response.parsedModel instanceof VKAudioArray) {
                    VKAudioArray vkAudioList = (VKAudioArray)response.parsedModel;
                    if (vkAudioList.size() > 0) {
                        mTotalItemsCount = vkAudioList.getCount();
                        if (getView() != null && isAdded()) {
                            for (VKApiAudio audio : vkAudioList) {
                                mAdapter.add(audio);
                            }
                        }
                    } else if (mAdapter.getCount() == 0) {
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                }
                // The progress indicators are hidden on every completion, whatever the result.
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(VKError error) {
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            // MAX_TRY limits both the resends and the re-authorizations, and each of them counts
            // against the shared mTryCount.
            private final int MAX_TRY = 3;
            private void parse(VKError error) {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                // Error code 6 resends the same request after a pause.
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetAudio(request);
                        }
                    });
                    mTryCount++;
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    if (error.errorCode == 5) {
                        // Once mTryCount has reached three, a code 5 error returns here, without
                        // authorizing and without a toast.
                        if (mTryCount >= MAX_TRY) return;
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                        mTryCount++;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }});
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        checkVKAuth();
    }
}
