/*
 * Shows a grid of top albums for one genre tag from Last.fm's tag.getTopAlbums, one page per
 * request, and loads the next page as the user scrolls near the end. GetAlbumListTask and onScroll
 * share mCurrentPage, mLoading, mPreviousTotal and mLastPage: a finished request grows the
 * adapter, and onScroll sees the larger item count, advances the page and may start the next
 * request. The first non-empty result creates the adapter and later results are appended; an empty
 * first result shows a fallback panel instead. A long press starts a selection mode whose add
 * action writes one .remote playlist file per selected album and can add each album to the Last.fm
 * library. Scroll direction also hides or shows the action bar.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.CountFilesTask;
import com.renrovan.tubik.tools.task.LastFMAddAlbumTask;
import com.renrovan.tubik.ui.AlbumInside;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.AlbumListAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingGridView;

import de.umass.lastfm.Album;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AlbumListFragment extends BaseFragment implements AbsListView.OnScrollListener, ScrollDetectingGridView.OnScrollStateListener {
    private static final String ARG_GENRE_VALUE = "genre_value";
    private AlbumListAdapter mAdapter;
    private ScrollDetectingGridView gv;
    private ProgressBar progress;
    private RelativeLayout tinyControlPanel;

    private String mGenre;

    /**
     * Tasks started by initGridView are kept here so onDestroyView can cancel any that have not
     * finished.
     */
    private ArrayList<GetAlbumListTask> albumListTaskArrayList;
    /**
     * With 50 items, 12 visible and the first visible at 33, 50 - 12 = 38 <= 33 + 5, so the next
     * page is requested.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page number sent with each tag.getTopAlbums call, read when the call runs; onScroll advances
     * it once a page's items show up in the grid.
     */
    private int mCurrentPage = 1;
    /**
     * Grid item count recorded after the last page arrived; a larger count in onScroll means a new
     * page was added.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because onViewCreated starts the first request before any scrolling.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;

    private View viewActionBarBackground;

    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.context_albumlist_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.action_add:
                    addSelectedToPlaylist();
                    // Finishing the mode runs onDestroyActionMode, which clears the selection.
                    mode.finish();
                    result = true;
                    break;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            if (mAdapter != null) {
                mAdapter.getCheckedItemPositions().clear();
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Only checked positions stay as keys, because checkGridViewActionItem deletes unchecked ones,
     * so each key is a selected album. Each album's image URL, artist and name are written in that
     * order to its own file under the playlist home.
     */
    private void addSelectedToPlaylist() {
        MusicApp app = (MusicApp) getActivity().getApplication();
        String playlistHomePath = app.getPlaylistHome();

        SparseBooleanArray arr = mAdapter.getCheckedItemPositions();

        for (int i = 0; i < arr.size(); i++) {
            int key = arr.keyAt(i);

            Album albumItem = mAdapter.getItem(key);

            String artist = albumItem.getArtist();
            String album = albumItem.getName();

            StoreList storeList = new StoreList();

            storeList.put(albumItem.getImageURL(ImageSize.LARGE));
            storeList.put(artist);
            storeList.put(album);

            // A "/" in the artist or album name would be read as a directory separator in the
            // .remote file name, so it is removed, including a "/" at index 0.
            if (artist.indexOf("/") >= 0) {
                artist = artist.replace("/", "");
            }
            if (album.indexOf("/") >= 0) {
                album = album.replace("/", "");
            }

            // For artist "AC/DC" and album "Back in Black" the file is "<playlist home>ACDC - Back
            // in Black.remote".
            storeList.flush(playlistHomePath + artist + " - " + album + ".remote", getActivity());

            addAlbumToLastFm(app, albumItem);
        }

        // The count in the message is the number of selected albums.
        Toast.makeText(getActivity(), getString(R.string.albums_was_added_to_playlist, arr.size()), Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing unless Last.fm sync is on. Without a session it registers a listener and starts
     * authentication, and this method runs again once a session exists; with a session the album
     * is sent by LastFMAddAlbumTask.
     */
    private void addAlbumToLastFm(MusicApp app, Album albumItem) {
        if (app != null && app.isSyncLastFM()) {

            Session session = app.getLastFMSession();

            if (session == null) {
                app.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
                    @Override
                    public void onLastFMSessionExists() {
                        // Re-enters this method, which reads the session again now that
                        // authentication succeeded.
                        addAlbumToLastFm(app, albumItem);
                    }

                    @Override
                    public void onLastFMSessionFail(Exception e) {

                        // A timeout gets a fixed message; any other error is shown only when it
                        // has a message. Both check getActivity because the callback can arrive
                        // after the fragment is detached.
                        if (e instanceof TimeoutException) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = e.getMessage();
                            if (errorMessage != null) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    }
                });
                app.runLastFMAuth();
            } else {
                LastFMAddAlbumTask lastFMAddAlbumTask = new LastFMAddAlbumTask(session);
                lastFMAddAlbumTask.execute(albumItem.getArtist(), albumItem.getName());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_list, container, false);
        if (rootView != null) {
            gv = (ScrollDetectingGridView) rootView.findViewById(R.id.gridView);

            progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
            tinyControlPanel = (RelativeLayout) rootView.findViewById(R.id.tinyControlPanel);

            viewActionBarBackground = rootView.findViewById(R.id.viewActionBarBackground);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created anew for each view, since onDestroyView empties it.
        albumListTaskArrayList = new ArrayList<>();
        // Set before initGridView starts its task, which reads mGenre on a background thread.
        mGenre = getArguments().getString(ARG_GENRE_VALUE);

        // The adapter outlives the view, so a recreated view reuses the loaded albums instead of
        // fetching page 1 again.
        if (mAdapter == null) {
            initGridView();
        } else {
            gv.setAdapter(mAdapter);
        }

        gv.setOnScrollListener(this);
        gv.setOnScrollStateListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops unfinished requests from delivering results to a view that no longer
        // exists.
        for (GetAlbumListTask task : albumListTaskArrayList) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        albumListTaskArrayList.clear();
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mApp != null) {
            // An auth run is started only when online and no token is held yet.
            if (mApp.checkConnection() && mApp.getZaycevToken() == null) {
                mApp.runZaycevAuth();
            }
        }
    }

    private void initGridView() {
        GetAlbumListTask task = new GetAlbumListTask();
        task.execute();
        albumListTaskArrayList.add(task);
    }

    public static Fragment newInstance(String genre) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GENRE_VALUE, genre);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Each run submits the network call to its own executor and waits on it, so the wait can be
     * bounded and the call interrupted. A timeout or any error yields null, which onPostExecute
     * treats as a failed load.
     */
    private class GetAlbumListTask extends AsyncTask<Void, Void, Collection<Album>> {

        private Future<Collection<Album>> mFuture;
        /**
         * One pool per task instance; it is shut down after the single call it runs.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());


        public GetAlbumListTask() {
            super();
        }

        @Override
        protected Collection<Album> doInBackground(Void... voids) {

            Collection<Album> as = null;
            try {

                mFuture = executor.submit(new Callable<Collection<Album>>() {
                    @Override
                    public Collection<Album> call() throws Exception {
                        return getTopAlbums(mGenre, "YOUR_LASTFM_API_KEY");
                    }
                });

                as = mFuture.get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.debug(this, e);
            } finally {
                // shutdownNow interrupts the worker if the call is still running after a timeout
                // or error.
                executor.shutdownNow();
            }
            return as;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }

        /**
         * Sends the tag and the current page, then builds Album objects from the response.
         */
        public Collection<Album> getTopAlbums(String tag, String key) {
            Result r = Caller.getInstance().call("tag.getTopAlbums", key, "tag", tag, "page", String.valueOf(mCurrentPage));

            return ResponseBuilder.buildCollection(r, Album.class);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Collection<Album> collection) {

            // A cancelled task leaves the grid and loading flags untouched.
            if (!isCancelled()) {

                if (getView() != null && AlbumListFragment.this.isAdded()) {
                    if (collection == null) {
                        // Clearing mLoading without advancing the page lets the next onScroll
                        // request the same page again.
                        mLoading = false;
                        if (getActivity() != null) {
                            if (!Tools.isOnline(getActivity())) {
                                Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // The first non-empty page creates the adapter; every later page is
                        // appended to it.
                        if (mAdapter == null) {
                            if (collection.size() > 0) {
                                tinyControlPanel.setVisibility(View.GONE);

                                mAdapter = new AlbumListAdapter(getActivity(), R.layout.row_album_list_item, collection);
                                initAdapterEvents();
                                gv.setAdapter(mAdapter);

                            } else {
                                // An empty first page shows the fallback panel instead of an empty
                                // grid.
                                showTinyControlPanel();
                            }
                        } else {
                            for (Album album : collection) {
                                mAdapter.add(album);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    progress.setVisibility(View.GONE);
                } else {
                    // With no view, only the loading flag is reset so paging is not blocked.
                    mLoading = false;
                }
            }
            super.onPostExecute(collection);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // When a request is pending and the grid has grown, the page arrived: with a first page of
        // 50 items, mPreviousTotal becomes 50 and mCurrentPage becomes 2.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                if (mCurrentPage + 1 > 20) {
                    mLastPage = true;
                    new GetAlbumListTask().execute();
                }
            }
        }

        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            new GetAlbumListTask().execute();
            mLoading = true;
        }

        if (mInitialScroll == 0) {// if it's first scrolling, initialise offset.
            detectOffset();
        }
    }

    /**
     * Compares the grid's vertical offset with the last one seen. Scrolling up shows the action
     * bar, with its background only when away from the top; scrolling down hides both.
     */
    private void detectOffset() {
        int scrolledOffset = gv.getVerticalScrollOffset();// get current offset
        if (scrolledOffset != mInitialScroll) {// skip if an offset is the same
            boolean isScrollUp = (scrolledOffset - mInitialScroll) < 0;
            mInitialScroll = scrolledOffset;// remember offset

            if (isScrollUp) {
                showActionBar();
                // At offset 0 the background is hidden so the bar sits directly over the top of
                // the grid.
                viewActionBarBackground.setVisibility(mInitialScroll == 0 ? View.GONE : View.VISIBLE);
            } else {
                hideActionBar();
                viewActionBarBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last vertical offset seen, shared by detectOffset and onScrollStart; 0 is both the top of
     * the grid and the starting value.
     */
    private int mInitialScroll = 0;

    @Override
    public void onScrollStart() {
        // When a scroll starts it only hides a visible bar on downward movement; showing the bar
        // is left to detectOffset when the scroll ends.
        if (getIsActionBarVisible()) {
            int scrolledOffset = gv.getVerticalScrollOffset();// get current offset
            if (scrolledOffset != mInitialScroll) {// skip if an offset is the same
                boolean isScrollUp = (scrolledOffset - mInitialScroll) < 0;
                mInitialScroll = scrolledOffset;// remember offset

                if (!isScrollUp) {
                    hideActionBar();
                    viewActionBarBackground.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onScrollEnd() {
        detectOffset();
    }

    /**
     * A long press starts selection mode and checks the pressed item; while the mode is active a
     * tap toggles an item, otherwise a tap opens the album screen.
     */
    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new AlbumListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position, Album album) {
                if (mActionMode == null) {

                    // Kept so later taps toggle selection and so the callback can clear it when
                    // the mode ends.
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkGridViewActionItem(position);

                }
            }

            @Override
            public void onItemClick(int position, Album album) {
                if (mActionMode == null) {
                    showAlbum(album);
                } else {
                    checkGridViewActionItem(position);
                }
            }

            private void showAlbum(Album album) {
                Intent i = new Intent(getActivity(), AlbumInside.class);
                // The album screen receives the MusicBrainz id, album name and artist under these
                // keys.
                i.putExtra("id", album.getMbid());
                i.putExtra("album", album.getName());
                i.putExtra("artist", album.getArtist());
                getActivity().startActivity(i);
            }
            // Toggles one position. Unchecking also deletes the key, so the array size counts only
            // checked items: unchecking the last selected album brings the size to 0 and ends the
            // mode, which clears the selection.
            private void checkGridViewActionItem(int position) {
                if (mAdapter != null) {
                    SparseBooleanArray arr = mAdapter.getCheckedItemPositions();
                    boolean check = !arr.get(position);
                    mAdapter.setItemChecked(position, check);

                    if (!check) mAdapter.deleteCheckedItem(position);

                    arr = mAdapter.getCheckedItemPositions();

                    if (arr.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(arr.size() + " " + getString(R.string.selected));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Shown when the first page has no albums. It counts .mp3 files in the last local folder in
     * the background and routes the local folder and radio buttons to MainActivity pages.
     */
    private void showTinyControlPanel() {
        Toast.makeText(getActivity(), R.string.lastfm_update_services, Toast.LENGTH_LONG).show();
        tinyControlPanel.setVisibility(View.VISIBLE);

        RelativeLayout btnLocalFolder = (RelativeLayout) tinyControlPanel.findViewById(R.id.btnLocalFolder);

        RelativeLayout btnRadio = (RelativeLayout) tinyControlPanel.findViewById(R.id.btnRadio);
        RelativeLayout btnServices = (RelativeLayout) tinyControlPanel.findViewById(R.id.btnServices);

        final TextView tvLocalFolderItemsCount = (TextView) tinyControlPanel.findViewById(R.id.tvLocalFolderItemsCount);
        CountFilesTask task = new CountFilesTask();
        task.setLoadFolderListener(new CountFilesTask.OnLoadFolderListener() {
            @Override
            public void onComplete(int count) {
                // The count arrives asynchronously, so the text is set only while the fragment
                // still has its view.
                if (getView() != null && AlbumListFragment.this.isAdded()) {
                    // A count of 0 leaves the label text unchanged.
                    if (count > 0) {
                        tvLocalFolderItemsCount.setText(String.format("%d %s", count, getString(R.string.tracks)));
                    }
                }
            }
        });

        task.execute(mApp.getLastLocalPath(), ".mp3");

        btnLocalFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) (getActivity())).openLocalPage();
            }
        });

        btnRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) (getActivity())).openRadioPage();
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        // Tells MainActivity that section 1 is now attached.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(1);
    }


}
