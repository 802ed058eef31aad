/*
 * Starts one background Last.fm query in onCreate with the artist name and shows a progress bar
 * while it runs. It then fills the grid with the albums or shows the not-found text. The task is
 * cancelled in onDestroy, and its result is ignored once the task is cancelled or the activity is
 * finishing, so the views are not touched after the screen closes.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.adapter.ArtistAlbumListAdapter;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;

import java.util.Collection;

/**
 * Shows the Last.fm top albums of the "artist" extra, which also becomes the subtitle; a tap on
 * an album opens AlbumInside.
 */
public class ArtistInfo extends BaseActivity {

    private String mArtist;
    private GridView gv;
    private ProgressBar progress;
    private TextView tvNotFound;
    private GetTopAlbumsTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_info);

        gv = (GridView) findViewById(R.id.gridView);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        tvNotFound = (TextView) findViewById(R.id.tvNotFound);

        Intent intent = getIntent();
        if (intent != null) {
            // Null when the extra is missing, and the task still runs with that null.
            mArtist = intent.getStringExtra("artist");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(mArtist);
            }
        }

        mTask = new GetTopAlbumsTask();
        mTask.execute(mArtist);
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // Interrupts a running query. onPostExecute also checks isCancelled, in case a result
            // still arrives.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    private class GetTopAlbumsTask extends AsyncTask<String, Void, Collection<Album>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides a not-found message from an earlier load before the new one starts.
            progress.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
        }

        @Override
        protected Collection<Album> doInBackground(String... params) {
            try {
                return Artist.getTopAlbums(params[0], "YOUR_LASTFM_API_KEY");
            } catch (Exception ex) {
                Logger.debug(ArtistInfo.this, ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Collection<Album> albums) {
            super.onPostExecute(albums);
            if (isCancelled() || isFinishing()) {
                return;
            }
            progress.setVisibility(View.GONE);
            // A failed request (null) and an empty collection both end in the not-found text, and
            // the grid then gets no adapter.
            if (albums == null || albums.isEmpty()) {
                tvNotFound.setVisibility(View.VISIBLE);
            } else {
                gv.setAdapter(new ArtistAlbumListAdapter(ArtistInfo.this, R.layout.row_artist_album_item, albums));
            }
        }
    }
}
