/*
 * Shows the user's VK audio list as a paged, selectable list and plays it through MusicService,
 * with a sliding panel that holds the current track, a seek bar and the player controls. Rows
 * arrive page by page: runGetAudioList builds a request whose offset is the adapter's row count,
 * runGetAudio appends the results, and onScroll uses the shared paging fields to decide when the
 * next page is due. Playback state comes back as local broadcasts to the receiver registered in
 * onActivityCreated. That receiver updates the seek bar and, for "service" statuses, moves the
 * adapter to the next or previous track, pauses it or shows the track's details. Long-pressing a
 * row starts an action mode whose items download the checked rows, love them on Last.fm or delete
 * them. Views are bound in onCreateView, the receiver and most listeners are attached in
 * onActivityCreated, and the receiver is removed in onDestroyView.
 */
package com.renrovan.tubik.ui.fragment;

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
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.VKTrackPlaylistAdapter;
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

public class VKTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener
{

    private ScrollDetectingListView lv;
    private TextView tvNotFound;
    private VKTrackPlaylistAdapter mAdapter;
    private ProgressBar pbLoad;
    private View mHeaderView;

    /**
     * Created and registered in onActivityCreated and unregistered in onDestroyView, so it
     * receives broadcasts only while the view exists. onReceive also checks isAdded and getView
     * before touching any widget.
     */
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Retry budget shared by every audio request this fragment sends. parse compares it with
     * MAX_TRY and only ever increments it, so the limit applies to the fragment instance as a
     * whole, not to each request.
     */
    private int mTryCount;

    /**
     * Number of rows still below the last visible one at which onScroll starts loading the next
     * page.
     */
    private final int mVisibleThreshold = 5;
    /**
     * mPreviousTotal is the row count at the last page that arrived. onScroll treats a growing
     * count as proof that a pending page has landed.
     */
    private int mCurrentPage = 0, mPreviousTotal = 0;
    /**
     * mLoading starts true because onActivityCreated or onResume issues the first request. This
     * keeps onScroll from firing a second request for the first page while the list is still
     * empty.
     */
    private boolean mLoading = true, mLastPage = false;
    /**
     * Both are replaced by runGetAudio from the server's total count once a non-empty page
     * arrives. Until then the page count of 1 only matters if onScroll sees new rows before that
     * update, which cannot happen because the update runs before the rows are added.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;

    /**
     * Non-null while the multi-select action mode is open. The item listeners use it to tell a
     * plain tap, which plays, from a tap that toggles a selection.
     */
    private ActionMode mActionMode;

    private SlidingUpPanelLayout trackSlidePanel;
    private ImageView btnNext, btnPrev, btnPlay, btnPause, btnRepeat, btnRandom, ivPlayer, ivYoutube;
    private ImageButton btnComments, btnLyrics, btnShare;

    private TextView slideTrackName, slideTrackBitrate, slideTrackSize, slideTrackDuration, tvTotalTime, tvCurrentTime;
    private SeekBar seek;

    public static VKTrackPlaylistFragment newInstance()
    {
        return new VKTrackPlaylistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);

        if(rootView != null)
        {
            // The slide panel widgets must be bound here, before onViewCreated and
            // onActivityCreated attach listeners to ivPlayer, ivYoutube, btnComments and
            // btnLyrics.
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView)rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar)rootView.findViewById(R.id.progressBar);
            mHeaderView = rootView.findViewById(R.id.headerView);

            // The adapter owns the loaded VKApiAudio rows and the selected track. runGetAudioList
            // derives its paging offset from the adapter's count, so rows must only be added or
            // removed through it.
            mAdapter = new VKTrackPlaylistAdapter(getActivity(), R.layout.row_vk_tracks_item);
            lv.setAdapter(mAdapter);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The fragment is its own scroll listener, and that listener drives the paging in
        // onScroll.
        lv.setOnScrollListener(this);

        ivPlayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {showPlayer();}
        });

        ivYoutube.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {openYoutubeSearch();}
        });
    }

    /**
     * Uses the panel's track text, which showTrackDetails sets to "artist - title", as the YouTube
     * search query.
     */
    private void openYoutubeSearch()
    {
        String title = getSelectedYoutubeTitle();

        if(title != null)
        {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    private String getSelectedYoutubeTitle()
    {
        if(slideTrackName.getText() != null)
        {
            return slideTrackName.getText().toString();
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment with the app as the current play fragment. The receiver's
        // compareFragmentToPlay checks depend on it, and onResume repeats the registration.
        mApp.setCurrentPlayFragment(this);

        if(mApp.isSyncLastFM())
        {
            // Last.fm authorisation starts only when Last.fm sync is on and no session exists yet.
            // The favourite action later needs that session.
            if(mApp.getLastFMSession() == null) mApp.runLastFMAuth();
        }

        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {openLastFMCommentsActivity();}
        });

        // With VK sync on, the first page is requested straight away and the lyrics button is
        // shown. With it off, the list stays empty and onResume asks for a direct VK connection
        // instead.
        if(mApp.isSyncVK())
        {
            btnLyrics.setVisibility(View.VISIBLE);
            btnLyrics.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {openLyricsActivity();}
            });

            runGetAudioList();
        }
        else
        {
            btnLyrics.setVisibility(View.GONE);
        }

        // A long press opens the action mode and selects the row. While the mode is open, a tap
        // toggles the row's selection instead of playing it.
        mAdapter.setOnItemClickListener(new VKTrackPlaylistAdapter.OnItemClickListener()
        {
            @Override
            public void onItemLongClick(int position)
            {
                // A long press during an already open action mode does nothing; toggling is left
                // to the normal click.
                if(mActionMode == null)
                {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiAudio track)
            {
                if(mActionMode == null)
                {
                    if(mAdapter != null)
                    {
                        mAdapter.play(track);
                    }
                }
                else
                {
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row's checked state in the ListView and keeps the action mode title in
            // step with the number of checked rows. When the last row is unchecked, it finishes
            // the mode.
            private void checkListViewActionItem(int position)
            {
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                if (checked != null)
                {
                    boolean isCheck = !checked.get(position);
                    lv.setItemChecked(position, isCheck);
                    if(!isCheck)
                    {
                        // Deleting the unchecked entry makes the array's size equal the number of
                        // checked rows. This also makes every remaining key a checked row, which
                        // the delete action relies on when it walks the keys.
                        lv.getCheckedItemPositions().delete(position);
                    }

                    checked = lv.getCheckedItemPositions();
                    // finish() triggers onDestroyActionMode, which clears the checks and resets
                    // mActionMode to null, so the next tap plays again.
                    if (checked.size() == 0)
                    {
                        mActionMode.finish();
                    }
                    else
                    {
                        mActionMode.setTitle(checked.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });

        // Handles "seek" progress updates and "service" status codes from the player. Any other
        // action passes through without effect.
        mMessageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if(action != null)
                {
                    // Broadcasts can arrive after the fragment is detached or its view is gone.
                    // The guard keeps them from touching released widgets or calling getString
                    // without an activity.
                    if(isAdded() && getView() != null)
                    {
                        if(action.compareTo("seek") == 0)
                        {
                            int seekPos = intent.getIntExtra("position", -1);
                            int duration = intent.getIntExtra("duration", -1);

                            // -1 is the default for a missing extra, so an update goes through
                            // only when it carries both the position and the duration.
                            if(seekPos != -1 && duration != -1)
                            {
                                seek.setMax(duration);
                                seek.setProgress(seekPos);
                                tvCurrentTime.setText(Tools.toHumanStringDuration(seekPos));
                                tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                            }
                        }
                        else if(action.compareTo("service") == 0 && mAdapter != null)
                        {
                            int status = intent.getIntExtra("status", -1);

                            // Each status that changes the track or the play state acts only if
                            // compareFragmentToPlay accepts this fragment's name. The country
                            // lookup for status 5 runs without that check.
                            switch (status)
                            {
                                // Statuses 1 and 2 fall into the same branch and both advance the
                                // adapter to the next track.
                                case 1:
                                case 2:
                                {
                                    if(mApp.compareFragmentToPlay(getFragmentName()))
                                    {
                                        mAdapter.playNext();
                                    }
                                }
                                break;

                                case 3:
                                {
                                    if(mApp.compareFragmentToPlay(getFragmentName()))
                                    {
                                        mAdapter.playPrevious();
                                    }
                                }
                                break;

                                // Swaps the pause button for the play button and tells the adapter
                                // to pause. The buttons follow the service's reports rather than
                                // their own clicks.
                                case 4:
                                {
                                    if(mApp.compareFragmentToPlay(getFragmentName()))
                                    {
                                        btnPause.setVisibility(View.GONE);
                                        btnPlay.setVisibility(View.VISIBLE);
                                        mAdapter.pause();
                                    }
                                }
                                break;

                                // Looks up the country for the current IP in the background. It
                                // shows the us_server_io_error toast only if the result is "us",
                                // the activity still exists and the device is online.
                                case 5:
                                {
                                    GetCountryByIPTask task = new GetCountryByIPTask();
                                    task.setOnResultListener(new GetCountryByIPTask.OnResultListener()
                                    {
                                        @Override
                                        public void onComplete(String country)
                                        {
                                            if(getActivity() != null && Tools.isOnline(getActivity()))
                                            {
                                                if(country.compareTo("us") == 0)
                                                {
                                                    Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });

                                    task.execute(getString(R.string.infodb_id));
                                }
                                break;

                                // Requires a selected track. It shows the pause button, fills the
                                // panel through showTrackDetails and marks the adapter's row as
                                // playing.
                                case 6:
                                {
                                    if(mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null)
                                    {
                                        btnPause.setVisibility(View.VISIBLE);
                                        btnPlay.setVisibility(View.GONE);
                                        showTrackDetails();
                                        mAdapter.setPlayStatus();
                                    }
                                }
                                break;

                                // Resets the time labels and the seek bar and hides the whole
                                // panel, but only while a track is selected.
                                case 7:
                                {
                                    if(mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null)
                                    {
                                        tvTotalTime.setText("");
                                        tvCurrentTime.setText("");
                                        seek.setProgress(0);
                                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        };

        // Registration happens last, after all listeners are set up. sendSeekBroadcast, startSeek
        // and stopSeek also use this manager, so panel events before this point would find it
        // null.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    /**
     * Builds the filter with "service" as its first action and adds "seek" and "update_link".
     */
    public IntentFilter getFilter()
    {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("update_link");

        return filter;
    }

    /**
     * Hook from BaseFragment. It lets the base class's VK setup run first and then requests the
     * next page of audio.
     */
    @Override
    protected void onInitVK()
    {
        super.onInitVK();
        runGetAudioList();
    }

    /**
     * Opens Comments for the adapter's selected track, passing its artist and title. It does
     * nothing when no track is selected.
     */
    private void openLastFMCommentsActivity()
    {
        if(mAdapter != null)
        {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null)
            {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_name", track.title);
                startActivity(intent);
            }
        }
    }

    private void openLyricsActivity()
    {
        if(mAdapter != null)
        {
            VKApiAudio track = mAdapter.getSelectedTrack();
            if(track != null)
            {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_name", track.title);
                startActivity(intent);
            }
        }
    }

    /**
     * Binds every panel widget and wires the panel state changes, the playback buttons, the random
     * and repeat toggles and the seek bar. Play and pause only send intents to MusicService; the
     * visible button swaps when the service answers with status 4 or 6.
     */
    private void initSlidePanel(View rootView)
    {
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

        // In the ANCHORED state the panel stops at a quarter of its slide range. That is the state
        // where the header and the action bar stay visible while seek updates run.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
        {
            @Override
            public void onPanelSlide(View view, float slideOffset) {}

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState)
            {
                // Seek updates are requested only while the panel is open (EXPANDED or ANCHORED)
                // and stopped when it collapses. The header and the action bar are hidden only in
                // the fully expanded state.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0)
                {
                    mHeaderView.setVisibility(View.VISIBLE);
                    stopSeek();
                    showActionBar();
                }

                if(newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0)
                {
                    mHeaderView.setVisibility(View.GONE);
                    startSeek();
                    hideActionBar();
                }

                if(newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0)
                {
                    mHeaderView.setVisibility(View.VISIBLE);
                    startSeek();
                    showActionBar();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAdapter.playNext();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAdapter.playPrevious();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(intent);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(intent);
            }
        });

        // Shares the panel's track text through openShareDialog, which BaseFragment provides.
        btnShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(slideTrackName != null) openShareDialog(slideTrackName.getText().toString());
            }
        });

        // Flips the stored random flag and then redraws the icons. showRandomState turns repeat
        // off whenever random ends up on.
        btnRandom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean isValue = SettingsManager.isValue(getActivity(), "media_player_random", false);
                SettingsManager.setValue(getActivity(), "media_player_random", !isValue);
                showRandomState();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean isValue = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
                SettingsManager.setValue(getActivity(), "media_player_repeat", !isValue);
                showRepeatState();
            }
        });

        // Only changes made by the user are broadcast. The receiver's own setProgress calls for
        // "seek" updates have fromUser false, so they are never echoed back to the player as seek
        // commands.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser) sendSeekBroadcast(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Asks the player, through the same local broadcast manager, to jump to the given position.
     * The position uses the same units as the "seek" broadcast's position and duration, which set
     * the bar's progress and max.
     */
    private void sendSeekBroadcast(int progress)
    {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * SEEK_OFF and SEEK_ON toggle the player's stream of "seek" progress broadcasts. The panel
     * listener, onPause and onResume pair them by panel state.
     */
    private void stopSeek()
    {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek()
    {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Keeps random and repeat mutually exclusive: when random is on, the repeat setting is also
     * written back as false and its icon reset. Calling it before showRepeatState, as onResume
     * does, means random wins if both flags were stored as true.
     */
    private void showRandomState()
    {
        boolean isValue = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if(isValue)
        {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
        else
        {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Mirror of showRandomState: when repeat is on, the random setting is cleared and its icon
     * reset.
     */
    private void showRepeatState()
    {
        boolean isValue = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if(isValue)
        {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
        else
        {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Asks MusicService to show its player UI, and does nothing once the fragment has no activity.
     */
    private void showPlayer()
    {
        if(getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(intent);
        }
    }

    /**
     * Shows the selected track's name in the collapsed panel right away and hides bitrate, size
     * and duration. TrackDetailsTask then fills in whichever of those it can determine.
     */
    private void showTrackDetails()
    {
        if(mAdapter != null)
        {
            VKApiAudio vkTrack = mAdapter.getSelectedTrack();
            if(vkTrack != null)
            {
                trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slideTrackName.setText(vkTrack.artist + " - " + vkTrack.title);
                slideTrackBitrate.setVisibility(View.GONE);
                slideTrackSize.setVisibility(View.GONE);
                slideTrackDuration.setVisibility(View.GONE);

                // The Track built from the VK fields carries the URL and duration into
                // TrackDetailsTask, which also gets the duration as a constructor argument.
                Track track = new Track(vkTrack.title, vkTrack.artist);
                track.setURL(vkTrack.url);
                track.setDuration(vkTrack.duration);

                TrackDetailsTask task = new TrackDetailsTask(track.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener()
                {
                    @Override
                    public void onComplete(Track track)
                    {
                        // Each detail is shown only when the task produced it: a null bitrate or
                        // size, or a duration of 0, keeps its label hidden. Example: a bitrate of
                        // "320" is shown as "320Kb".
                        String bitrate = track.getBitrate();
                        if (bitrate == null)
                        {
                            slideTrackBitrate.setVisibility(View.GONE);
                        } else
                        {
                            slideTrackBitrate.setText(bitrate + "Kb");
                            slideTrackBitrate.setVisibility(View.VISIBLE);
                        }

                        String size = track.getSize();
                        if (size == null)
                        {
                            slideTrackSize.setVisibility(View.GONE);
                        } else
                        {
                            slideTrackSize.setText(size + "Mb");
                            slideTrackSize.setVisibility(View.VISIBLE);
                        }

                        long duration = track.getDuration();
                        if (duration == 0)
                        {
                            slideTrackDuration.setVisibility(View.GONE);
                        } else
                        {
                            slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                            slideTrackDuration.setVisibility(View.VISIBLE);
                        }

                        // Collapsing again keeps the panel in its collapsed state after the labels
                        // change.
                        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });

                task.execute(track);
            }
        }
    }

    /**
     * Re-registers as the current play fragment and redraws the random and repeat icons from
     * settings. With an empty list, it also starts VK authorisation or asks for a direct VK
     * connection.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(mApp != null)
        {
            mApp.setCurrentPlayFragment(this);

            if(getView() != null)
            {
                // Random is drawn before repeat, so the mutual-exclusion rule in showRandomState
                // decides the final state of both.
                showRandomState();
                showRepeatState();
            }
        }

        // The seek stream is restarted on resume for the expanded and anchored states, the same
        // states in which onPause stops it.
        if(trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                                    || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
        {
            startSeek();
        }

        // Authorisation is attempted only when nothing is loaded yet. A list that already has rows
        // is left as it is on every resume.
        if(mAdapter != null && mAdapter.getCount() == 0)
        {
            if(mApp.isSyncVK())
            {
                // When sync is on but the VK SDK has no instance yet, the auth listener is
                // installed before runVKAuth starts. On success it loads the first page; on
                // failure it shows a toast.
                if (VKSdk.instance() == null)
                {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener()
                    {
                        @Override
                        public void onVKAuthSuccess()
                        {
                            runGetAudioList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error)
                        {
                            // The empty-direct-auth error gets its own localised message. Any
                            // other failure shows the error's own message, or nothing if that
                            // message is null.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE)
                            {
                                if(getActivity() != null) Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                String msg = error.errorMessage;
                                if (msg != null)
                                {
                                    if(getActivity() != null) Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onVKAuthNeedCredentials()
                        {
                            confirmConnectToVKDirect();
                        }
                    });

                    mApp.runVKAuth();
                }
            }
            else
            {
                // Reached only with VK sync off. The user is asked to connect to VK directly,
                // since no audio can be loaded otherwise.
                confirmConnectToVKDirect();
            }
        }
    }

    /**
     * Pairs with the registration in onActivityCreated. The null check covers a view destroyed
     * before that registration ever happened.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(mBroadcastManager != null)
        {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Stops the seek stream only in the panel states where it was started, so a collapsed panel
     * sends no extra SEEK_OFF.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(trackSlidePanel != null && (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                                    || trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
        {
            stopSeek();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    /**
     * Suppose a page size of 100 and a server count of 250, so mTotalPageCount is 3. When the
     * first page lands the total grows from 0 to 100, so mCurrentPage becomes 1 and 2 > 3 is
     * false. With 10 rows visible from row 86, 100-10 <= 86+5 triggers page two. After the third
     * page, mCurrentPage is 3, 4 > 3 sets mLastPage and scrolling stops requesting.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if(mLoading)
        {
            // While a request is pending, only a larger row count ends the loading state. An empty
            // page adds no rows, so mLoading stays true and no further pages are requested.
            if(totalItemCount > mPreviousTotal)
            {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                // mCurrentPage counts pages already received.
                mCurrentPage++;

                if(mCurrentPage + 1 > mTotalPageCount)
                {
                    mLastPage = true;
                }
            }
        }

        // totalItemCount - visibleItemCount is the first visible index at which the list's end is
        // in view. Loading starts mVisibleThreshold rows before that point.
        if(!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))
        {
            runGetAudioList();
            mLoading = true;
        }
    }

    /**
     * Shows both progress indicators and requests the next page. Any exception while building or
     * sending the request is only logged, and the progress indicators stay visible.
     */
    protected void runGetAudioList()
    {
        try
        {
            showActionBarProgress();

            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            // The offset is the number of rows loaded, less those deleted since, as the server
            // shifts later tracks up over them. count requests one full page.
            VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mAdapter.getCount()));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);

            // The parameters go to VKApi's audio get request. Its response is expected to parse
            // into a VKAudioArray, which runGetAudio checks for.
            VKRequest request = VKApi.audios().get(vkParameters);

            runGetAudio(request);
        }
        catch (final Exception ex)
        {
            if(getActivity() != null)
            {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    /**
     * Sends the request and handles the result on the listener. The same request object is reused
     * for retries, so its offset stays the one computed when it was built.
     */
    private void runGetAudio(final VKRequest request)
    {
        request.executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onComplete(VKResponse response)
            {
                // A response that is not a VKAudioArray changes no rows but still clears the
                // progress indicators below.
                if (response.parsedModel instanceof VKAudioArray)
                {
                    VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;
                    if (vkAudioList.size() > 0)
                    {
                        // The page count is recomputed before any row is added, so onScroll, which
                        // reacts to the new row count, compares against the new count. Example: a
                        // count of 250 with a page size of 100 gives 250/100+1 = 3.
                        mTotalItemsCount = vkAudioList.getCount();
                        mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;

                        // If the view is gone by the time the response arrives, the rows are
                        // dropped, but the page totals above are still updated.
                        if(getView() != null && isAdded())
                        {
                            for (VKApiAudio audio : vkAudioList)
                            {
                                mAdapter.add(audio);
                            }
                        }
                    }
                    else
                    {
                        // An empty page shows "not found" only when the list has no rows at all.
                        // An empty later page just ends loading.
                        if (mAdapter.getCount() == 0)
                        {
                            tvNotFound.setVisibility(View.VISIBLE);
                        }
                    }
                }

                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(VKError error)
            {
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);

                // The nested apiError, when present, is parsed in place of the outer error.
                if (error.apiError == null)
                {
                    parse(error);
                }
                else
                {
                    parse(error.apiError);
                }
            }

            // Upper bound on mTryCount for both the code-6 retries and the code-5
            // re-authorisations.
            public static final int MAX_TRY = 3;

            private void parse(VKError error)
            {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

                // Error code 6 re-executes the same request object after a pause, up to MAX_TRY
                // times.
                if(error.errorCode == 6 && mTryCount < MAX_TRY)
                {
                    resendLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runGetAudio(request);
                        }
                    });
                    mTryCount++;
                }
                else
                {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;

                    if(error.errorCode == 5)
                    {
                        // Once the budget is spent, a code-5 error returns here, before the toast,
                        // so it shows no message at all.
                        if(mTryCount >= MAX_TRY) return;

                        // Starts VK authorisation again with Const.VK_SCOPE, and the attempt
                        // counts against the same budget as the retries.
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                        mTryCount++;
                    }

                    if(getActivity() != null) Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends one audio delete request per track as a single VK batch. The rows have already been
     * removed from the adapter by the delete action, and the listener here only reports errors.
     */
    protected void runDeleteAudioTask(VKAudioArray params)
    {
        try
        {
            ArrayList<VKRequest> requests = new ArrayList<>();

            for(VKApiAudio vkAudio : params)
            {
                VKParameters vkParameters = VKUtil.paramsFrom("audio_id", vkAudio.id);
                vkParameters.put("owner_id", vkAudio.owner_id);
                VKRequest vkRequest = VKApi.audios().delete(vkParameters);
                requests.add(vkRequest);
            }

            // The batch takes a plain array, so the list is copied into an array sized to the
            // number of tracks.
            VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
            vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener()
            {
                @Override
                public void onError(VKError error)
                {
                    if (error.apiError == null)
                    {
                        parse(error);
                    } else
                    {
                        parse(error.apiError);
                    }
                }

                private void parse(VKError error)
                {
                    String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                    // Like runGetAudio's parse, a code-5 error triggers VK authorisation, but
                    // without a retry budget. Every error is shown as a toast with its code and
                    // message.
                    if (error.errorCode == 5)
                    {
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }

                    if(getActivity() != null) Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            });


        } catch (Exception ex)
        {
            if (getActivity() != null)
            {
                Logger.error(getActivity(), ex);
            }
        }
    }

    /**
     * Drives the multi-select context menu. Each action reads the ListView's checked positions and
     * finishes the mode when done, and onDestroyActionMode clears the selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.context_vk_playlist_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.action_download);
            if (menuItem != null)
            {
                // The download item is shown only when mApp.isCanDownload() allows it.
                menuItem.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The menu is fixed once created, so returning false reports that nothing changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            boolean result = false;
            switch (item.getItemId())
            {
                case R.id.action_download:
                {
                    // Each checked row becomes a separate DOWNLOAD intent to MusicService. A row
                    // whose audio has no URL is skipped silently.
                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                    if (checked != null)
                    {
                        for (int i = 0; i < checked.size(); i++)
                        {
                            int pos = checked.keyAt(i);
                            if (checked.get(pos))
                            {
                                VKApiAudio vkTrack = (VKApiAudio) lv.getItemAtPosition(pos);
                                Intent intent = new Intent(mApp, MusicService.class);
                                intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");

                                if (vkTrack != null && vkTrack.url != null)
                                {

                                    intent.putExtra("track_uri", vkTrack.url);
                                    intent.putExtra("track_name", vkTrack.title);
                                    intent.putExtra("track_artist", vkTrack.artist);
                                    mApp.startService(intent);
                                }
                            }
                        }
                    }
                    mode.finish();
                    result = true;
                }
                break;

                case R.id.action_favorite:
                {
                    // Loving tracks needs Last.fm sync on and a live session. Without them nothing
                    // is sent, but the mode still finishes below.
                    if(mAdapter != null && mApp != null && mApp.isSyncLastFM())
                    {
                        Session session = mApp.getLastFMSession();
                        if (session != null)
                        {
                            SparseBooleanArray checked = lv.getCheckedItemPositions();
                            if (checked != null)
                            {
                                for (int i = 0; i < checked.size(); i++)
                                {
                                    int pos = checked.keyAt(i);
                                    if (checked.get(pos))
                                    {
                                        VKApiAudio vkTrack = (VKApiAudio) lv.getItemAtPosition(pos);
                                        if(vkTrack != null && vkTrack.artist != null && vkTrack.title != null)
                                        {
                                            String artist = vkTrack.artist;
                                            String name = vkTrack.title;

                                            // Each checked track gets its own LastFMLoveTrackTask.
                                            // Results come back one toast per track, and only
                                            // while the fragment is still attached.
                                            LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
                                            task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent()
                                            {
                                                @Override
                                                public void onSuccess(String fullName)
                                                {
                                                    if(getView() != null && isAdded() && getActivity() != null)
                                                    {
                                                        Toast.makeText(getActivity(), getString(R.string.track_was_loved, fullName), Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFail(Exception ex)
                                                {
                                                    // Failure messages are shown with the application
                                                    // context, and only when the exception carries a
                                                    // message.
                                                    if(getView() != null && isAdded() && getActivity() != null)
                                                    {
                                                        if(mApp.getApplicationContext() != null)
                                                        {
                                                            String msg = ex.getMessage();
                                                            if(msg != null)
                                                            {
                                                                Toast.makeText(mApp.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }
                                                }
                                            });

                                            task.execute(artist, name);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The mode closes whether or not any love request was sent, so the selection
                    // is always cleared.
                    mode.finish();
                    result = true;
                }
                break;

                case R.id.action_del:
                {
                    if(mAdapter != null)
                    {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null)
                        {
                            // Collects the checked rows for the server-side delete while removing
                            // them from the adapter one at a time.
                            VKAudioArray list = new VKAudioArray();
                            for(int i=0; i < checked.size(); i++)
                            {
                                int pos = checked.keyAt(i);
                                // keyAt walks the positions in ascending order, and each removal
                                // shifts later rows up by one, so the i-th key is now at pos - i.
                                // Example: with rows 2 and 5 checked, i=0 takes row 2 and removes
                                // it; old row 5 is now row 4, which i=1 reads as 5-1. No
                                // checked.get test is needed because false entries were deleted
                                // when rows were unchecked.
                                VKApiAudio vkAudio = mAdapter.getItem(pos - i);
                                list.add(vkAudio);
                                mAdapter.remove(vkAudio);
                            }

                            // The server delete runs after the local removal. Later page requests
                            // use the reduced row count as their offset, which matches the server
                            // shifting later tracks up.
                            runDeleteAudioTask(list);
                        }
                    }
                    mode.finish();
                    result = true;
                }
                break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Clears the checks so no rows stay highlighted after the mode closes.
            // notifyDataSetChanged then redraws the rows.
            if (lv.getCheckedItemPositions() != null) lv.getCheckedItemPositions().clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            // Resetting to null returns taps to playback and lets the next long press open a new
            // mode.
            mActionMode = null;
        }
    };
}
