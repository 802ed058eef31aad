/*
 * Shows friends from VK, Last.fm or both, depending on which syncs are enabled. onCreate starts
 * any needed authorisation, reads the "video_parent" flag and, on first creation, adds the VK
 * fragment plus an action-bar list to switch services when both are on, or otherwise the one
 * enabled service's fragment. Fragments report their count through setFriendsCount, which rebuilds
 * the menu so onCreateOptionsMenu shows the number or hides it at zero.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.LastFMFriendsFragment;
import com.renrovan.tubik.ui.fragment.VKFriendsFragment;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Locale;

public class Friends extends BaseActivity {
    private int mFriendsCount;
    private String mSubtitle;
    private boolean mIsVideoParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress window feature must be requested before super.onCreate adds content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        MusicApp mApp = (MusicApp) getApplication();
        if (VKSdk.instance() == null && mApp.isSyncVK())
            mApp.runVKAuth();
        if (mApp.isSyncLastFM() && mApp.getLastFMSession() == null)
            mApp.runLastFMAuth();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("video_parent")) {
                mIsVideoParent = intent.getBooleanExtra("video_parent", false);
            }
        }
        // The spinner is set up only on first creation, together with the initial fragment.
        if (savedInstanceState == null)
            if (mApp.isSyncLastFM() && mApp.isSyncVK()) {
                replaceFragment(VKFriendsFragment.newInstance(mIsVideoParent));
                initFriendsSpinner(getSupportActionBar());
            } else {
                if (mApp.isSyncVK())
                    replaceFragment(VKFriendsFragment.newInstance(mIsVideoParent));
                else if (mApp.isSyncLastFM())
                    replaceFragment(LastFMFriendsFragment.newInstance());
            }

    }

    private void initFriendsSpinner(ActionBar ab) {
        final ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.vk_spin));
        data.add(getString(R.string.lastfm_spin));

        ArrayAdapter<CharSequence> list = new ArrayAdapter<>(this,
                R.layout.subtitled_friends_spinner_item, android.R.id.text1,
                data.toArray(new String[data.size()]));

        list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setListNavigationCallbacks(list, new ActionBar.OnNavigationListener() {
            // The first callback is only consumed, returning true, so the VK fragment added in
            // onCreate stays; later selections clear the count, swap the fragment for position 0
            // or 1 and store the subtitle.
            private boolean isFirstCall = true;

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                boolean result = false;
                if (isFirstCall) {
                    isFirstCall = false;
                    result = true;
                } else {
                    mFriendsCount = 0;
                    supportInvalidateOptionsMenu();
                    switch (itemPosition) {
                        case 0:
                            replaceFragment(VKFriendsFragment.newInstance(mIsVideoParent));
                            break;
                        case 1:
                            replaceFragment(LastFMFriendsFragment.newInstance());
                            break;
                    }
                    mSubtitle = data.get(itemPosition);
                }
                return result;
            }
        });

        ab.setDisplayShowTitleEnabled(false);
        ab.setSubtitle(mSubtitle);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.friends, menu);
        MenuItem item = menu.findItem(R.id.action_friends_count);
        if (item != null) {
            // A count of zero or below hides the item.
            if (mFriendsCount > 0) {
                item.setTitle(String.format(Locale.getDefault(), "%d", mFriendsCount));
                item.setVisible(true);
            } else
                item.setVisible(false);
        }
        return true;
    }


    /**
     * Invalidating makes onCreateOptionsMenu run again with the new count.
     */
    public void setFriendsCount(int amount) {
        this.mFriendsCount = amount;
        supportInvalidateOptionsMenu();
    }
}
