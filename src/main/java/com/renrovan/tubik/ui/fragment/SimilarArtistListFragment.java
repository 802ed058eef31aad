/*
 * Shows a grid of artists similar to the one named in the fragment's arguments, looked up through
 * the Last.fm library. newInstance stores the name in the argument bundle, and onCreateView binds
 * the grid and progress bar. onViewCreated then reads the name back and starts
 * GetSimilarArtistListTask. The task runs the lookup on its own executor so that it can stop
 * waiting after a timeout. On the UI side it fills the grid with an ArtistListAdapter, but only if
 * the fragment is still attached.
 */
package com.renrovan.tubik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.adapter.ArtistListAdapter;

import de.umass.lastfm.Artist;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SimilarArtistListFragment extends BaseFragment {

    private static final String ARG_ARTIST_VALUE = "artist";

    private GridView gv;
    private ProgressBar progress;
    private String mArtist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_list, container, false);
        if (rootView != null) {
            gv = (GridView) rootView.findViewById(R.id.gridView);
            progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires arguments set through newInstance, since getArguments is null otherwise;
        // mArtist must be assigned before the task starts because the background call reads it.
        mArtist = getArguments().getString(ARG_ARTIST_VALUE);
        initGridView();
        super.onViewCreated(view, savedInstanceState);
    }

	private void initGridView() {
        GetSimilarArtistListTask task = new GetSimilarArtistListTask();
        task.execute();
	}

    public static Fragment newInstance(String artist) {
        SimilarArtistListFragment fragment = new SimilarArtistListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ARTIST_VALUE,artist);
        fragment.setArguments(args);
        return fragment;
    }

    private class GetSimilarArtistListTask extends AsyncTask<Void, Void, Collection<Artist>> {
        /**
         * Each task owns its own pool, which is shut down in the finally block of doInBackground
         * so the worker is interrupted whether the call returns, times out or throws.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        private Future<Collection<Artist>> mFuture;
        @Override
        protected Collection<Artist> doInBackground(Void... params) {
            // Stays null on a timeout or any exception, and onPostExecute treats null as no
            // result.
            Collection<Artist> collection = null;
            try {
              mFuture = executor.submit(new Callable<Collection<Artist>>() {
                    @Override
                    public Collection<Artist> call() throws Exception {
                        // Asks for at most 50 similar artists.
                        return Artist.getSimilar(mArtist, 50, "YOUR_LASTFM_API_KEY");
                    }
                });
                // give up on the request after 15 seconds
                collection = mFuture.get(15, TimeUnit.SECONDS);
            } catch(Exception ex) {
                if(getActivity()!=null) {
                    Logger.debug(getActivity(), ex);
                }
            } finally {
                executor.shutdownNow();
            }
            return collection;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(mFuture!=null) {
                // Interrupts the worker thread if it is still running, so a cancelled task does
                // not keep the request going.
                mFuture.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Collection<Artist> artists) {
            // The fragment may have been detached or its view destroyed while the request ran, so
            // the grid is only touched when a result exists and the view and activity are still
            // present.
            if(artists!=null && !isCancelled() && getView()!=null && isAdded()) {
                ArtistListAdapter adapter = new ArtistListAdapter(getActivity(),
                        R.layout.row_similar_artist_list_item,artists);
                gv.setAdapter(adapter);
                progress.setVisibility(View.GONE);
            }
            super.onPostExecute(artists);
        }
    }

}
