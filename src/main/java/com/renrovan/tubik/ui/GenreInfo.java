/*
 * Shows information about one genre: the "url", "code" and "name" extras are read, the name
 * becomes the action-bar subtitle, and on first creation all three go to GenreInfoFragment, so a
 * restored fragment is not replaced.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.GenreInfoFragment;

public class GenreInfo extends BaseActivity {
    private String mGenreUrl;
    private String mGenreCode;
    private String mGenreName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_info);
        Intent intent = getIntent();
        if (intent != null) {
            mGenreUrl = intent.getStringExtra("url");
            mGenreCode = intent.getStringExtra("code");
            mGenreName = intent.getStringExtra("name");
        }
        ActionBar ab = getSupportActionBar();
        // The name may be null when the intent lacks the "name" extra.
        ab.setSubtitle(mGenreName);
        if (savedInstanceState == null)
            replaceFragment(GenreInfoFragment.newInstance(mGenreUrl, mGenreName, mGenreCode));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.genre_info, menu);
        return true;
    }
}
