/*
 * Shows a VK user's friends list in a fragment. The user's id and names come from the launching
 * intent, and the names go into the action bar subtitle. A video_parent flag from the same intent
 * is passed to the fragment. setFriendsCount stores a friend count and rebuilds the menu, so a
 * count item can display it.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.fragment.VKFriendsFragment;
import com.vk.sdk.VKUIHelper;

import java.util.Locale;

public class VKFriends extends BaseActivity {

    private MusicApp mApp;
    private String mId;
    private String mFirstName;
    private String mLastName;
    private boolean mIsVideoParent;
    private int mFriendsCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the content view is set, so it precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_friends);
        mApp = (MusicApp) getApplication();

        if (null == mFirstName) {
            Intent intent = getIntent();
            if (null != intent) {
                mFirstName = intent.getStringExtra("first_name");
            }
        }

        if (null == mLastName) {
            Intent intent = getIntent();
            if (null != intent) {
                mLastName = intent.getStringExtra("last_name");
            }
        }

        if (null == mId) {
            Intent intent = getIntent();
            if (null != intent) {
                mId = intent.getStringExtra("id");
                // Runs after both names are read, because the subtitle is built from them.
                restoreTitle();
            }
        }
        final Intent intent = getIntent();
        // The flag stays false unless the extra is present; for example, it is true when the
        // screen is opened from VKFriendVideo's friends item.
        if (null != intent && intent.hasExtra("video_parent")) {
            mIsVideoParent = intent.getBooleanExtra("video_parent", false);
        }

        // The fragment is added only on a fresh start, so a recreated activity keeps its restored
        // fragment.
        if (savedInstanceState == null) {
            replaceFragment(VKFriendsFragment.newInstance(mId, mIsVideoParent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Results go to the VK SDK helper only when an intent came back; any exception is
            // logged rather than thrown.
            if (data != null) {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Logger.error(VKFriends.this, e);
        }
    }

    private void restoreTitle() {
        final ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setTitle(getString(R.string.title_activity_friends));
            if (null == mFirstName && null == mLastName) {
                ab.setSubtitle(null);
            } else {
                ab.setSubtitle(mFirstName + " " + mLastName);
            }
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vk_friends, menu);
        final MenuItem item = menu.findItem(R.id.action_friends_count);
        if (null != item) {
            // A count of zero or less hides the item. For a count of 42 the title becomes "42",
            // formatted in the default locale.
            if (mFriendsCount > 0) {
                item.setTitle(
                        String.format(Locale.getDefault(), "%d",
                                mFriendsCount
                        )
                );
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Stores the count and invalidates the menu, so onCreateOptionsMenu redraws the count item
     * with the new value.
     */
    public void setFriendsCount(int friendsCount) {
        mFriendsCount = friendsCount;
        supportInvalidateOptionsMenu();
    }

}
