/*
 * Opens the comments screen for one track: the optional "track_name" and "track_artist" extras
 * (null when absent) are passed to CommentsFragment, which is added only on first creation so a
 * restored fragment is not added twice.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.CommentsFragment;

/**
 * Shows the comments of a track
 */
public class Comments extends BaseActivity {
    private String mTrackName;
    private String mTrackArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("track_name"))
                mTrackName = intent.getStringExtra("track_name");
            if (intent.hasExtra("track_artist"))
                mTrackArtist = intent.getStringExtra("track_artist");
        }

        if (savedInstanceState == null)
            replaceFragment(CommentsFragment.newInstance(mTrackName, mTrackArtist));
    }
}
