/*
 * Shows the tracks or the videos of a VK wall for the id, name and community flag given in the
 * launching intent, with a spinner in the action bar to switch between the two fragments. The
 * chosen mode is stored through mApp.setLastVKWallMode. It is read back when the activity opens
 * and when the spinner reports a selection. An intent type of "music" or "video" overrides the
 * stored mode before the first fragment is chosen.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.fragment.VKNewsTracksFragment;
import com.renrovan.tubik.ui.fragment.VKNewsVideoFragment;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class VKMyNews
        extends BaseActivity {
    /**
     * Read from the intent's "community" extra; false when absent.
     */
    private boolean mIsCommunity;

    private String mId, mType, mName;

    public static final int REQUEST_UPDATE = 1000;

    private ArrayAdapter<String> mSearchTypeListAdapter;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vk_wall);

        if (mName == null) {
            Intent it = getIntent();
            if (it != null) {
                mName = it.getStringExtra("name");
            }
        }

        if (mType == null) {
            Intent it = getIntent();
            if (it != null) {
                mType = it.getStringExtra("type");
            }
        }

        if (mId == null) {
            Intent it = getIntent();
            if (it != null) {
                mId = it.getStringExtra("id");
            }
        }

        Intent it = getIntent();
        if (it != null) {
            mIsCommunity = it.getBooleanExtra("community", false);
        }

        ActionBar actionBar = getSupportActionBar();
        // Without a name the subtitle is cleared rather than left from the previous state.
        if (mName == null) {
            actionBar.setSubtitle(null);
        }
        else {
            actionBar.setSubtitle(mName);
        }

        // "music" sets mode 0 and "video" sets mode 1. Any other type, or none, keeps the mode
        // stored from the last visit.
        if (mType != null) {
            if (mType.compareTo("music") == 0) {
                mApp.setLastVKWallMode(0);
            }

            if (mType.compareTo("video") == 0) {
                mApp.setLastVKWallMode(1);
            }
        }

        // On recreation the fragment manager already holds the shown fragment.
        if (savedInstanceState == null) {
            selectFragment(mApp.getLastVKWallMode());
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            if (data != null) {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        }
        catch (Exception e) {
            Logger.error(this, e);
        }
    }

    /**
     * Position 0 shows tracks and position 1 shows videos. Any other position replaces nothing but
     * is still stored as the mode.
     */
    private void selectFragment(final int position) {
        Fragment fragment;
        switch (position) {
            case 0: {
                fragment = VKNewsTracksFragment.newInstance(mId, mIsCommunity);
                replaceFragment(fragment);
                break;
            }
            case 1: {
                fragment = VKNewsVideoFragment.newInstance(mId, mIsCommunity);
                replaceFragment(fragment);
                break;
            }
        }
        mApp.setLastVKWallMode(position);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vk_wall, menu);

        MenuItem it = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(it);
        // Spinner positions follow the order of the vk_wall_types_array resource, which must match
        // the 0 and 1 cases in selectFragment.
        ArrayList<String> options = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vk_wall_types_array)));
        mSearchTypeListAdapter = new ArrayAdapter<>(
                getSupportActionBar().getThemedContext(), R.layout.spinner_list_item, options);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                // Switches only when the position differs from the stored mode. As a result, the
                // selection reported after setSelection below does not replace the fragment
                // onCreate already placed.
                if (mApp.getLastVKWallMode() != position) {
                    selectFragment(position);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {

            }
        });
        spinner.setAdapter(mSearchTypeListAdapter);
        spinner.setSelection(mApp.getLastVKWallMode());


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The settings item is consumed without any action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
