/*
 * Shows Last.fm artist.search results in a list that fetches further pages as the user scrolls.
 * onActivityCreated starts the first SearchArtistTask. Each task sends mQuery and mCurrentPage,
 * waits at most 15 seconds, and in onPostExecute either creates the adapter or appends the new
 * artists. onScroll and onPostExecute share mLoading, mPreviousTotal, mCurrentPage and mLastPage
 * to decide when to request the next page. mTotalPageCount comes from totalResults in each
 * response.
 */
package com.renrovan.tubik.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.adapter.SearchArtistListAdapter;

import de.umass.lastfm.Artist;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ResponseBuilder;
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

public class SearchArtistResultFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private ListView lv;
    private TextView tvNotFound;
    private String mQuery;
    private SearchArtistListAdapter mAdapter;
    private ProgressBar pbLoad;
    
    /**
     * Rows remaining below the visible ones at which onScroll requests another page.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page sent by the next request, starting at 1 and advanced in onScroll.
     */
    private int mCurrentPage = 1;
    /**
     * Row count after the last page arrived. Growth past it marks a pending page as received.
     */
    private int mPreviousTotal = 0;
    /**
     * True at start because the first request is already running before any scroll event.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;
    
    private int mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30;
    /**
     * Stays 1 until a response reports totalResults.
     */
    private int mTotalPageCount = 1;
    
    public static SearchArtistResultFragment newInstance(final String q) {
        SearchArtistResultFragment f = new SearchArtistResultFragment();
        Bundle args = new Bundle();
        args.putString("query", q);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_artist, container, false);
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
        lv.setOnScrollListener(this);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        runSearch();
    }
    
    /**
     * Starts the first search only when there is no adapter; otherwise it does nothing.
     */
    private void runSearch() {
        if (mAdapter == null) {
            SearchArtistTask task = new SearchArtistTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
                
                // Once the next page number would pass the page count, one last request is made
                // if that page exists, and paging stops.
                if (mCurrentPage+1 > mTotalPageCount) {
                    mLastPage = true;
                    if (mCurrentPage <= mTotalPageCount) {
                        SearchArtistTask task = new SearchArtistTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        if (!mLastPage) {
            // The remaining rows are the total minus the visible ones. The next page is requested
            // once that number is no more than the first visible index plus the threshold.
            if (!mLoading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))) {
                SearchArtistTask task = new SearchArtistTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mLoading = true;
            }
        }
    }
    
    /**
     * Each task owns a cached thread pool that runs its single search and is shut down in the
     * finally block.
     */
    private class SearchArtistTask extends AsyncTask<Void, Void, Collection<Artist>> {
        
        private Future<Collection<Artist>> mFuture;
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        
        @Override
        protected Collection<Artist> doInBackground(Void... params) {
            try {
                mFuture = executor.submit(new Callable<Collection<Artist>>() {
                    public Collection<Artist> call() throws Exception {
                        return search();
                    }
                });
                // Timeouts and errors both become null; onPostExecute treats null as a failed
                // request.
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
            // Interrupts the search still running on the task's own pool.
            if (mFuture != null) mFuture.cancel(true);
        }
        
        /**
         * Reads mCurrentPage when it runs. A failed API result returns an empty list rather than
         * null. An unreadable totalResults value is logged and the old page count is kept.
         */
        public Collection<Artist> search() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("artist", mQuery); 
            params.put("page", String.valueOf(mCurrentPage)); 
            params.put("limit", String.valueOf(Const.LASTFM_TOTAL_ITEMS_30)); 
            
            de.umass.lastfm.Result result = Caller.getInstance().call("artist.search", "YOUR_LASTFM_API_KEY", params);
            
            if (!result.isSuccessful()) return Collections.emptyList();
            
            DomElement element = result.getContentElement();
            DomElement elementArtist = element.getChild("artistmatches");
            
            try {
                DomElement el = element.getChild("opensearch:totalResults");
                mTotalItemsCount = Integer.valueOf(el.getText());

                // Division rounded up. If the constant is 30, 61 results give 3 and 60 give 2.
                mTotalPageCount = (mTotalItemsCount + Const.LASTFM_TOTAL_ITEMS_30 - 1)/Const.LASTFM_TOTAL_ITEMS_30;
            }catch (Exception e) {
                if (getActivity() != null) Logger.error(getActivity(), e);
            }
            return ResponseBuilder.buildCollection(elementArtist, Artist.class);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
        }
        
        @Override
        protected void onPostExecute(Collection<Artist> result) {
            // The UI is changed only while the fragment is attached with a view. The progress
            // indicators are reset afterwards in every case.
            if (!isCancelled() && getView() != null && isAdded()) {
                if (result == null) {
                    if (getActivity() != null) {
                        if (!Tools.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        }
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                } else {
                    
                    // The first non-null result creates the adapter; later pages are added to it.
                    if (mAdapter == null) {
                        mAdapter = new SearchArtistListAdapter(getActivity(), R.layout.row_search_artist_item, result);
                        lv.setAdapter(mAdapter);
                    } else {
                        for (Artist a : result) {
                            mAdapter.add(a);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    
                    // Not-found appears only when the list has no rows at all.
                    if ((mAdapter != null && mAdapter.getCount() == 0) || (mAdapter == null && result.size() == 0)) {
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A later page that added no rows may be requested again on the next scroll.
            if (mAdapter != null && mAdapter.getCount() > 0 && (result == null || result.isEmpty())) {
                mLoading = false;
            }
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }
    }
}
