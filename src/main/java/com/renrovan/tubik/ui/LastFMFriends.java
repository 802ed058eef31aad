/*
 * Shows the friends of the Last.fm user named in the "name" extra, using a fragment built from
 * that name, and puts the friend count in the action bar. setFriendsCount stores the count and
 * invalidates the menu, and onCreateOptionsMenu then shows the count as a menu item title or hides
 * the item.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.LastFMFriendsFragment;

import java.util.Locale;

public class LastFMFriends extends BaseActivity {

    private String mName;
    private String mRealName;
    private MusicApp mApp;
    private int mFriendsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lastfm_friends);

        mApp = (MusicApp) getApplication();

        if (mName == null) {
            Intent data = getIntent();
            if (data != null) {
                mName = data.getStringExtra("name");
            }
        }
        if (mRealName == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mRealName = intent.getStringExtra("real_name");
            }
        }
        restoreTitle();

        // The fragment is created only on a fresh start; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            replaceFragment(LastFMFriendsFragment.newInstance(mName));
        }
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_activity_friends));
            // Subtitle is the name plus " " and the real name when one is set, e.g. "rj Richard".
            actionBar.setSubtitle(mName == null && mRealName == null ? null : mName + (mRealName == null ? "" : (" " + mRealName)));
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lastfm_friends, menu);

        MenuItem friendsMenuItem = menu.findItem(R.id.action_friends_count);
        if (friendsMenuItem != null) {
            // A count of zero or below hides the item; 42 shows as "42" in the default locale's
            // digits.
            if (mFriendsCount > 0) {
                friendsMenuItem.setTitle(String.format(Locale.getDefault(), "%d", mFriendsCount));
                friendsMenuItem.setVisible(true);
            } else {
                friendsMenuItem.setVisible(false);
            }
        }

        return true;
    }

    /**
     * Rebuilds the menu so the new count appears at once.
     */
    public void setFriendsCount(int count) {
        mFriendsCount = count;
        supportInvalidateOptionsMenu();
    }

}
