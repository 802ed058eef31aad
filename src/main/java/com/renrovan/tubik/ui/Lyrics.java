/*
 * Shows lyrics for one track, whose name and artist come from the "track_name" and "track_artist"
 * intent extras and go to a lyrics fragment.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.LyricsFragment;

public class Lyrics extends BaseActivity {

    private String mTrackName;
    private String mTrackArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar overlay feature is only requested on Honeycomb and later, and must come
        // before content is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);

        Intent data = getIntent();
        // A missing extra leaves its field null, and that null is passed on to the fragment.
        if (data != null) {
            if (data.hasExtra("track_name")) {
                mTrackName = data.getStringExtra("track_name");
            }
            if (data.hasExtra("track_artist")) {
                mTrackArtist = data.getStringExtra("track_artist");
            }
        }

        // A new fragment is made only without saved state, since the fragment manager restores the
        // old one.
        if (savedInstanceState == null) {
            replaceFragment(LyricsFragment.newInstance(mTrackName, mTrackArtist));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lyrics, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
