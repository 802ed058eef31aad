/*
 * Loads a Last.fm top-track chart in a background task and shows it in a list whose rows can play,
 * download or love tracks. GetTopTracksTask picks the overall chart or a genre chart from the
 * app's settings, then builds a TopTrackListAdapter and wires its click events. The adapter
 * outlives the view, so the list is loaded again only while no adapter exists. Playback goes
 * through play(): a track without a URL starts the inherited link search, and onSearchFound,
 * onSearchClearProgress and onSearchNext feed the result back into the adapter. A local broadcast
 * receiver follows player status and link updates, but only while this fragment is registered as
 * the playing one.
 */
package com.renrovan.tubik.ui.fragment.slide;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.adapter.TopTrackListAdapter;
import com.renrovan.tubik.ui.fragment.BaseSearchableFragment;

import de.umass.lastfm.Chart;
import de.umass.lastfm.Session;
import de.umass.lastfm.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * The Tracks tab: Last.fm top tracks, overall ("top_overall") or of a genre picked from the
 * favourite genres ("top_favorite_genre") or at random ("top_random_genre"). A track without a
 * link gets one through the search before it plays.
 */
public class LastFMTopTrackListFragment extends BaseSearchableFragment {
    /**
     * Fallback tag, used when neither the stored tag pool nor a refill of it yields any genre.
     */
    private static final String DEFAULT_GENRE = "relax";

    private ListView lvTopTracks;
    private ProgressBar pbTopTracks;
    private TopTrackListAdapter mAdapter;
    /**
     * The latest load; kept so onDestroyView can cancel it while it is still running.
     */
    private GetTopTracksTask mTask;
    /**
     * The genre of the list, or null for the overall chart.
     */
    private String mCurrentGenre;
    /**
     * Set when the multi-select mode opens and cleared in onDestroyActionMode; row clicks read it
     * to choose between playing and checking a row.
     */
    private ActionMode mActionMode;
    private BroadcastReceiver mMessageReceiver;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Menu for multi-select: download and love act on the checked tracks and then close the mode,
     * and closing clears every check.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_search_tracks_menu, menu);
            MenuItem download = menu.findItem(R.id.action_download);
            if (download != null) {
                // Download is offered only when the app allows downloads, and love only when
                // Last.fm sync is on; loving also needs the Last.fm session.
                download.setVisible(mApp.isCanDownload());
            }
            MenuItem favorite = menu.findItem(R.id.action_favorite);
            if (favorite != null) {
                favorite.setVisible(mApp.isSyncLastFM());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is built once in onCreateActionMode, so false tells the framework that
            // nothing changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_download:
                    // mode.finish() leads to onDestroyActionMode, which clears the checked
                    // positions, so the tracks are collected before it.
                    downloadTracks(getCheckedTracks());
                    mode.finish();
                    return true;
                case R.id.action_favorite:
                    loveTracks(getCheckedTracks());
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mAdapter != null) {
                // Clearing the shared checked-position array resets the checked look of every row
                // once the list redraws.
                mAdapter.getCheckedItemPositions().clear();
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Returns a new instance of this fragment.
     */
    public static LastFMTopTrackListFragment newInstance() {
        return new LastFMTopTrackListFragment();
    }

    public LastFMTopTrackListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide_top_track_list, container, false);
        if (rootView != null) {
            lvTopTracks = (ListView) rootView.findViewById(R.id.lvTopTracks);
            pbTopTracks = (ProgressBar) rootView.findViewById(R.id.pbTopTracks);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity; any other activity fails this cast.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This build mode skips Last.fm content and sends the user to the local page.
        if (mApp.isInGooglePublic()) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).openLocalPage();
            }
            return;
        }
        // An adapter kept from an earlier view is reattached instead of loading again.
        if (mAdapter == null) {
            runGetTopTracks();
        } else {
            lvTopTracks.setAdapter(mAdapter);
        }
        // initReceiver returns early while a receiver is already registered, so a recreated view
        // does not register a second one.
        initReceiver();
    }

    @Override
    protected void onUpdateActiveFragment() {
        super.onUpdateActiveFragment();
        // A null or empty genre, as after an overall-chart load, falls back to the tab's own
        // title.
        if (mCurrentGenre != null && mCurrentGenre.length() != 0) {
            setToolbarTitle(Tools.toUpperCase(mCurrentGenre));
        } else {
            setToolbarTitle(getString(R.string.tab_tracks));
        }
    }

    @Override
    protected void initReceiver() {
        // Called by BaseFragment before onActivityCreated too; the receiver needs mApp.
        if (mApp == null || mMessageReceiver != null) {
            return;
        }
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before the list has loaded or after the view is gone are
                // dropped, since every branch needs the adapter and a live view.
                if (mAdapter == null || getView() == null || !isAdded()) {
                    return;
                }
                String action = intent.getAction();
                if ("service".equals(action)) {
                    // Only the list that owns playback follows the player.
                    if (!mApp.compareFragmentToPlay(getFragmentName())) {
                        return;
                    }
                    // A missing status reads as -1 and matches no case. Statuses 1 and 2 both move
                    // to the next track, 3 goes back, 4 pauses the adapter, and 6 resets the
                    // search retry count and refreshes the play state.
                    switch (intent.getIntExtra("status", -1)) {
                        case 1:
                        case 2:
                            Track next = mAdapter.getNextTrack();
                            if (next != null) {
                                play(next);
                            }
                            break;
                        case 3:
                            Track previous = mAdapter.getPreviousTrack();
                            if (previous != null) {
                                play(previous);
                            }
                            break;
                        case 4:
                            mAdapter.pause();
                            break;
                        case 6:
                            mSearchTryCount = 0;
                            mAdapter.setPlayStatus();
                            break;
                    }
                } else if ("update_link".equals(action)) {
                    // A new link is stored on the selected track so a later play of that row skips
                    // the search; a missing or empty URI is ignored.
                    Track track = mAdapter.getSelectedTrack();
                    String uri = intent.getStringExtra("track_uri");
                    if (track != null && uri != null && uri.length() > 0) {
                        track.setURL(uri);
                    }
                }
            }
        };
        // One receiver serves both actions; onReceive tells them apart by the intent's action.
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("update_link");
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void detachReceiver() {
        // The field is nulled afterwards so that the next initReceiver call registers a new
        // receiver.
        if (mBroadcastManager != null && mMessageReceiver != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
        mMessageReceiver = null;
    }

    @Override
    public void onDestroyView() {
        // A running load is cancelled along with the view; onPostExecute also returns early when
        // cancelled or without a view.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        super.onDestroyView();
    }

    private void runGetTopTracks() {
        // mTask is replaced so that onDestroyView cancels the latest load.
        mTask = new GetTopTracksTask();
        mTask.execute();
    }

    /**
     * Plays a track that has a link; one without gets a row spinner and a link search first.
     */
    private void play(Track track) {
        // This fragment is marked as the playing one first, so the receiver's
        // compareFragmentToPlay check accepts the player's broadcasts for it.
        mApp.setCurrentPlayFragment(this);
        if (track.getURL() != null) {
            mAdapter.play(track);
        } else {
            // The row spinner shows while the link is looked up; onSearchFound and
            // onSearchClearProgress clear it.
            mAdapter.setProgressBar(mAdapter.getPosition(track));
            updateTrackLink(track);
        }
    }

    @Override
    protected void onSearchFound(final Track found) {
        if (getActivity() == null) {
            return;
        }
        // The adapter and its rows are changed only on the UI thread, whatever thread delivers the
        // result.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter == null || found == null || found.getURL() == null) {
                    return;
                }
                // The found link is given to the list's own track, so the list keeps its order.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Track track = mAdapter.getItem(i);
                    // Rows match on name and artist, ignoring case, so a found "HELLO" by "adele"
                    // matches a row "Hello" by "Adele"; only the first match gets the link and
                    // plays.
                    if (track.getName().equalsIgnoreCase(found.getName()) && track.getArtist().equalsIgnoreCase(found.getArtist())) {
                        track.setURL(found.getURL());
                        mAdapter.clearProgressBar();
                        mAdapter.play(track);
                        return;
                    }
                }
            }
        });
    }

    @Override
    protected void onSearchClearProgress() {
        if (mAdapter != null) {
            mAdapter.clearProgressBar();
        }
    }

    @Override
    protected void onSearchNext() {
        // Moves on through play(), so a next track without a link starts its own search.
        if (mAdapter != null) {
            Track next = mAdapter.getNextTrack();
            if (next != null) {
                play(next);
            }
        }
    }

    private ArrayList<Track> getCheckedTracks() {
        ArrayList<Track> tracks = new ArrayList<>();
        // Keys are adapter positions; entries can hold false, so only true values count.
        SparseBooleanArray positions = mAdapter.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                tracks.add(mAdapter.getItem(positions.keyAt(i)));
            }
        }
        return tracks;
    }

    private void loveTracks(ArrayList<Track> tracks) {
        Session session = mApp.getLastFMSession();
        // Without a Last.fm session nothing is sent and no message is shown.
        if (session == null) {
            return;
        }
        for (Track track : tracks) {
            // One task and listener per track, so every track gets its own success or failure
            // toast; the task takes the artist first, then the name.
            LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
            task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                @Override
                public void onSuccess(String name) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.track_was_loved, name), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFail(Exception e) {
                    if (getActivity() != null && e.getMessage() != null) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            task.execute(track.getArtist(), track.getName());
        }
    }

    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new TopTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Track track) {
                if (mActionMode == null) {
                    play(track);
                } else {
                    checkItem(position);
                }
            }

            @Override
            public void onItemLongClick(int position, Track track) {
                if (mActionMode == null) {
                    // A long press only starts selection mode; while the mode is open, further
                    // long presses do nothing and plain clicks toggle rows.
                    mActionMode = ((MainActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkItem(position);
                }
            }

            // An unchecked position is removed, so the array counts checked rows only; with none
            // left the action mode ends.
            private void checkItem(int position) {
                SparseBooleanArray states = mAdapter.getCheckedItemPositions();
                // An absent position reads as false, so the first click on a row checks it.
                boolean newState = !states.get(position);
                mAdapter.setItemChecked(position, newState);
                if (!newState) {
                    mAdapter.deleteCheckedItem(position);
                }
                if (mAdapter.getCheckedItemPositions().size() == 0) {
                    mActionMode.finish();
                } else {
                    // The title carries the count: three checked rows show "3 " followed by the
                    // selected string.
                    mActionMode.setTitle(mAdapter.getCheckedItemPositions().size() + " " + getString(R.string.selected));
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private class GetTopTracksTask extends AsyncTask<Void, Void, Collection<Track>> {
        /**
         * Stays null for the overall chart, and onPostExecute copies it into mCurrentGenre, so the
         * title falls back to the tab name.
         */
        private String mGenre;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pbTopTracks != null) {
                pbTopTracks.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Collection<Track> doInBackground(Void... params) {
            try {
                // The overall chart takes precedence over the genre settings; otherwise
                // favourite-genre mode picks from the favourites and any other mode takes a random
                // stored tag.
                if (mApp.getIsTopOverall()) {
                    return Track.toCollection(Chart.getTopTracks("YOUR_LASTFM_API_KEY").getPageResults());
                }
                mGenre = mApp.getIsTopByFavoriteGenre() ? getFavoriteGenre() : getRandomGenre();
                return Track.toCollection(Tag.getTopTracks(mGenre, "YOUR_LASTFM_API_KEY"));
            } catch (Exception ex) {
                Logger.debug(this, ex);
                return null;
            }
        }

        private String getFavoriteGenre() {
            ArrayList<String> favorites = mApp.getFavoriteGenreList();
            // With no favourites, the pick falls back to the random tag pool rather than to the
            // default genre.
            if (favorites == null || favorites.size() == 0) {
                return getRandomGenre();
            }
            return favorites.get(new Random().nextInt(favorites.size()));
        }

        /**
         * Takes a random tag from the stored tag list and removes it, so tags do not repeat until
         * the list is used up; an empty list is refilled from Last.fm top tags or the app's genres.
         */
        private String getRandomGenre() {
            ArrayList<String> tagList = mApp.getStoredTagList();
            if (tagList == null || tagList.size() == 0) {
                Collection<Tag> topTags = Tag.getTopTags("YOUR_LASTFM_API_KEY");
                // Refill from Last.fm top tags when any come back, otherwise from the app's own
                // genre codes; whatever saveTagList returns becomes the pool.
                tagList = topTags.size() > 0 ? mApp.saveTagList(topTags) : mApp.saveTagList(mApp.getAllGenreCodes());
            }
            if (tagList == null || tagList.size() == 0) {
                return DEFAULT_GENRE;
            }
            String result = tagList.get(new Random().nextInt(tagList.size()));
            // The chosen tag is removed from the stored pool and the pool is flushed, so a pool of
            // five leaves four for the next random load.
            mApp.removeTag(result);
            mApp.flushTagList();
            return result;
        }

        @Override
        protected void onPostExecute(Collection<Track> tracks) {
            super.onPostExecute(tracks);
            // Nothing is shown if the task was cancelled or the fragment has lost its view.
            if (isCancelled() || getView() == null || !isAdded()) {
                return;
            }
            pbTopTracks.setVisibility(View.GONE);
            // mCurrentGenre is updated even when loading fails, so onUpdateActiveFragment titles
            // the tab with the genre that was tried.
            mCurrentGenre = mGenre;
            // The title is set here only while the fragment is visible; otherwise
            // onUpdateActiveFragment sets it when the tab becomes active.
            if (isVisible() && mCurrentGenre != null) {
                setToolbarTitle(Tools.toUpperCase(mCurrentGenre));
            }
            if (tracks == null || tracks.size() == 0) {
                // An empty result leaves no adapter, so the next onActivityCreated loads again;
                // the toast appears only when the device is offline.
                if (!Tools.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The tracks are copied into a new list for the adapter, and its click events are
            // wired before the list shows it.
            mAdapter = new TopTrackListAdapter(getActivity(), R.layout.row_top_track_item, new ArrayList<>(tracks));
            initAdapterEvents();
            lvTopTracks.setAdapter(mAdapter);
        }
    }
}
