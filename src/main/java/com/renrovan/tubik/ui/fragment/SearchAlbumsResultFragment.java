/*
 * Shows Last.fm album.search results in a list that fetches further pages as the user scrolls, and
 * lets the user select albums to save them as playlist files. onActivityCreated starts the first
 * SearchAlbumsTask. Each task sends the current mQuery and mCurrentPage, waits at most 15 seconds,
 * and in onPostExecute either creates the adapter or appends rows to it. onScroll and
 * onPostExecute share mLoading, mPreviousTotal, mCurrentPage and mLastPage to decide when the next
 * page is requested. A long click opens an action mode whose add action writes one .remote file
 * for each checked position and, when Last.fm sync is on, also adds that album on Last.fm.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMAddAlbumTask;
import com.renrovan.tubik.ui.AlbumInside;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.SearchAlbumListAdapter;

import de.umass.lastfm.Album;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Session;
import de.umass.xml.DomElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SearchAlbumsResultFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private ListView lv;
    private TextView tvNotFound;
    private String mQuery;
    private SearchAlbumListAdapter mAdapter;
    private ProgressBar pbLoad;
    private ActionMode mActionMode;
    
    /**
     * Number of rows left below the visible ones at which onScroll asks for the next page.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page number sent by the next SearchAlbumsTask. It starts at 1 and is only advanced in
     * onScroll when the row count grows.
     */
    private int mCurrentPage = 1;
    /**
     * Row count seen when the last requested page arrived. A larger count tells onScroll that the
     * pending page has landed.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because the first request, from runSearch, is already running before any scroll
     * event arrives.
     */
    private boolean mLoading = true;
    /**
     * Once set, onScroll makes no further requests from its threshold check.
     */
    private boolean mLastPage = false;

    /**
     * Set from totalResults in search(). Until the first response it is 1.
     */
    private int mTotalPageCount = 1;
    private Integer mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30;
    
    /**
     * Each key of the checked-position array is one selected row. Unchecked rows are deleted from
     * that array in checkGridViewActionItem, so its size is the number of albums saved and the
     * number shown in the toast.
     */
    private void addSelectedToPlaylist() {
        final MusicApp app = (MusicApp) getActivity().getApplication();
        String playlistHomePath = app.getPlaylistHome();
        SparseBooleanArray itemsChecked = lv.getCheckedItemPositions();
        for (int pos = 0; pos < itemsChecked.size(); pos++) {
            int posSelected = itemsChecked.keyAt(pos);
            final Album album = mAdapter.getItem(posSelected);
            final String artist = album.getArtist();
            final String albumName = album.getName();
            final StoreList fileData = new StoreList();
            // The StoreList entries are written in this order: large image URL, artist, album
            // name.
            fileData.put(album.getImageURL(ImageSize.LARGE));
            fileData.put(artist);
            fileData.put(albumName);
            
            String safeArtistName = artist;
            String safeAlbumName = albumName;
            
            // Removing slashes keeps the name a single file inside playlistHomePath. For example,
            // artist "AC/DC" and album "Back" give "ACDC - Back.remote".
            if (safeArtistName.indexOf("/") >= 0) safeArtistName = safeArtistName.replace("/", "");
            if (safeAlbumName.indexOf("/") >= 0) safeAlbumName = safeAlbumName.replace("/", "");
            
            String fileName = safeArtistName + " - " + safeAlbumName;
            
            // Two selected albums with the same artist and name map to the same file path.
            fileData.flush(playlistHomePath + fileName + ".remote", getActivity());
            
            // The Last.fm add is attempted for each album whether or not the file was written.
            addAlbumToLastFm(app, album);
        }
        Toast.makeText(getActivity(), getString(R.string.albums_was_added_to_playlist, itemsChecked.size()), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns at once when sync is off. With no session yet, it registers a listener and starts
     * authentication; on success the listener calls this method again for the same album. On
     * failure, a timeout shows the auth-timeout toast and other errors show their message, but
     * only while the fragment still has an activity and, for other errors, only when the message
     * is non-null.
     */
    private void addAlbumToLastFm(final MusicApp app, final Album album) {
        if (app == null || !app.isSyncLastFM()) return;
        Session s = app.getLastFMSession();
        if (s == null) {
            app.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
                @Override
                public void onLastFMSessionExists() {
                    addAlbumToLastFm(app, album);
                }
                
                @Override
                public void onLastFMSessionFail(Exception e) {
                    if (e instanceof TimeoutException) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = e.getMessage();
                        if (message != null && getActivity() != null) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            app.runLastFMAuth();
        } else {
            LastFMAddAlbumTask task = new LastFMAddAlbumTask(s);
            task.execute(album.getArtist(), album.getName());
        }
    }
    
    /**
     * Callbacks for the selection mode started by a long click. The add action saves the checked
     * albums and then finishes the mode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_search_albumlist_menu, menu);

            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.action_add:
                addSelectedToPlaylist();
                mode.finish();
                return true;
            default:
                return false;
            }
        }

        // Clears the checked positions and redraws the rows so that no row stays marked. Setting
        // mActionMode to null makes a later click open the album instead of toggling it.
        public void onDestroyActionMode(ActionMode mode) {
            if (mAdapter != null) {
                lv.getCheckedItemPositions().clear();
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };
    
    /**
     * Stores the query under "query"; onCreateView reads it back from there.
     */
    public static SearchAlbumsResultFragment newInstance(final String q) {
        SearchAlbumsResultFragment f = new SearchAlbumsResultFragment();
        Bundle args = new Bundle();
        args.putString("query", q);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_albums, container, false);
        if (view != null) {
            mQuery = getArguments().getString("query");
            
            lv = (ListView) view.findViewById(R.id.listResult);
            tvNotFound = (TextView) view.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) view.findViewById(R.id.progressBar);
        }
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This listener drives all requests after the first one.
        lv.setOnScrollListener(this);
        
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        runSearch();
    }
    
    /**
     * When the adapter survives from an earlier view, the existing rows are reattached instead of
     * searching again.
     */
    private void runSearch() {
        if (mAdapter == null) {
            SearchAlbumsTask task = new SearchAlbumsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            lv.setAdapter(mAdapter);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                
                // With 3 pages, after the second page arrives mCurrentPage becomes 3 and 3+1 > 3.
                // One final request is then made for page 3, and further paging stops. A page past
                // mTotalPageCount is not requested.
                if (mCurrentPage+1 > mTotalPageCount) {
                    mLastPage = true;
                    if (mCurrentPage <= mTotalPageCount) {
                        SearchAlbumsTask task = new SearchAlbumsTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        // mLoading is set after the task starts. Because the flag is only checked on the main
        // thread, later scroll events cannot start a second request for the same page.
        if (!mLastPage) {
            if (!mLoading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))) {
                SearchAlbumsTask task = new SearchAlbumsTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mLoading = true;
            }
        }
    }
    
    /**
     * In selection mode, a click toggles the row; otherwise it opens the album. A long click
     * starts selection mode only when it is not already active.
     */
    private void initAdapterEvents() {
        mAdapter.setOnItemClickListener(new SearchAlbumListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Album album) {
                if (mActionMode == null) {
                    showAlbum(album);
                } else {
                    checkGridViewActionItem(position);
                }
            }
            
            @Override
            public void onItemLongClick(int position) {
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    // The action mode is started first, so checkGridViewActionItem can set its
                    // title.
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkGridViewActionItem(position);
                }
            }
            
            private void showAlbum(Album album) {
                // AlbumInside receives the MusicBrainz id, album name and artist as extras "id",
                // "album" and "artist".
                Intent intent = new Intent(getActivity(), AlbumInside.class);
                intent.putExtra("id", album.getMbid());
                intent.putExtra("album", album.getName());
                intent.putExtra("artist", album.getArtist());
                getActivity().startActivity(intent);
            }
            
            // Toggles the row's checked state. When the row is unchecked, its key is deleted so
            // that the array's size counts only checked rows. When no rows remain, finishing the
            // mode runs onDestroyActionMode; otherwise the title shows the count, for example "3 "
            // followed by the selected string.
            private void checkGridViewActionItem(final int position) {
                if (mAdapter != null) {
                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                    boolean checkState = false;
                    if (!checked.get(position)) checkState = true;
                    lv.setItemChecked(position, checkState);
                    if (!checkState) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    checked = lv.getCheckedItemPositions();
                    if (checked.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checked.size() + " " + getString(R.string.selected));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Each task builds its own cached thread pool, runs one search on it and shuts the pool down
     * in the finally block.
     */
    private class SearchAlbumsTask extends AsyncTask<Void, Void, Collection<Album>> {
        
        private Future<Collection<Album>> mFuture;
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        
        @Override
        protected Collection<Album> doInBackground(Void... params) {
            try {
                mFuture = executor.submit(new Callable<Collection<Album>>() {
                    public Collection<Album> call() throws Exception {
                        return search();
                    }
                });
                // A timeout, an error from search() or an interruption all end as null, which
                // onPostExecute treats as a failed request. shutdownNow then interrupts the worker
                // if it is still running.
                return mFuture.get(15L, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.debug(this, e);
                return null;
            } finally {
                executor.shutdownNow();
            }
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Also cancels the inner future, so a cancelled task interrupts the request running on
            // its own pool.
            if (mFuture != null) mFuture.cancel(true);
        }
        
        /**
         * Runs on the pool thread and reads mCurrentPage as it is when the call starts. An
         * unsuccessful response gives an empty list, not null, so onPostExecute shows no
         * connection toast for it.
         */
        public Collection<Album> search() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("album", mQuery); 
            params.put("page", String.valueOf(mCurrentPage)); 
            params.put("limit", String.valueOf(Const.LASTFM_TOTAL_ITEMS_30)); 
            
            de.umass.lastfm.Result result = Caller.getInstance().call("album.search", "YOUR_LASTFM_API_KEY", params);
            
            if (!result.isSuccessful()) return Collections.emptyList();
            
            DomElement element = result.getContentElement();
            DomElement elementAlbum = element.getChild("albummatches");
            
            try {
                // If totalResults is missing or not a number, the error is logged and the previous
                // counts are kept, so paging goes on using the old page count.
                DomElement el = element.getChild("opensearch:totalResults");
                mTotalItemsCount = Integer.valueOf(el.getText());

                // Rounds the division up. If the constant is 30, 95 results give 4 pages, and
                // exactly 90 results give 3.
                mTotalPageCount = (mTotalItemsCount + Const.LASTFM_TOTAL_ITEMS_30 - 1)/Const.LASTFM_TOTAL_ITEMS_30;
            }catch (Exception e) {
                if (getActivity() != null) Logger.error(getActivity(), e);
            }
            return ResponseBuilder.buildCollection(elementAlbum, Album.class);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
        }
        
        @Override
        protected void onPostExecute(Collection<Album> result) {
            // The UI is only touched while the fragment is still attached with a view. The
            // progress indicators below are reset in every case.
            if (!isCancelled() && getView() != null && isAdded()) {
                if (result == null) {
                    if (getActivity() != null) {
                        if (!Tools.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        }
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                } else {
                    
                    // The first non-null result creates the adapter and wires its click handlers.
                    // Later pages are appended to it.
                    if (mAdapter == null) {
                        mAdapter = new SearchAlbumListAdapter(getActivity(), R.layout.row_search_albums_item, result);
                        initAdapterEvents();
                        lv.setAdapter(mAdapter);
                    } else {
                        try {
                            for (Album a : result) {
                                mAdapter.add(a);
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.debug(this, e);
                        }
                    }
                    
                    // Not-found is shown only when the list ended up with no rows, so an empty
                    // later page keeps the rows already shown.
                    if ((mAdapter != null && mAdapter.getCount() == 0) || (mAdapter == null && result.size() == 0)) {
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A later page that added no rows may be requested again on the next scroll.
            if (mAdapter != null && mAdapter.getCount() > 0 && (result == null || result.isEmpty())) {
                mLoading = false;
            }
            // Progress is hidden whether the result succeeded, failed or came back empty.
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }
    }
}
