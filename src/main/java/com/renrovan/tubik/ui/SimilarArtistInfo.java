/*
 * Shows artists similar to the one named in the launching intent's "artist" extra, putting that
 * name in the action bar subtitle and hosting SimilarArtistListFragment for it.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.SimilarArtistListFragment;

public class SimilarArtistInfo extends BaseActivity {

    private String mArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_artist_info);

        Intent intent = getIntent();
        if (intent != null) {
            mArtist = intent.getStringExtra("artist");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(mArtist);
            }
        }

        // Added only on a fresh start; after recreation the restored fragment is kept instead of
        // being replaced.
        if (savedInstanceState == null) {
            replaceFragment(SimilarArtistListFragment.newInstance(mArtist));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.similar_artist_info, menu);
        return true;
    }
}
