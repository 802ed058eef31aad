/*
 * Shows a VK wall, given by the id, name and community extras, as either a tracks list or a video
 * list chosen from an action-bar spinner. The chosen mode is stored in mApp through
 * setLastVKWallMode, so it carries over to later launches. An intent type of music or video
 * overrides it at start. selectFragment swaps the content fragment and records the mode; the
 * spinner calls it only when the selection differs from the stored mode.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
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
import com.renrovan.tubik.ui.fragment.VKWallTracksFragment;
import com.renrovan.tubik.ui.fragment.VKWallVideoFragment;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VKWall extends BaseActivity {

    private ArrayAdapter<String> mSearchTypeListAdapter;
    public static final int REQUEST_UPDATE = 1000;
    private String mId;
    private String mName;
    private String mType;
    /**
     * Read from the community extra, default false, and passed to whichever fragment is shown.
     */
    private boolean mIsCommunity;

    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_wall);

        if (mName == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mName = intent.getStringExtra("name");

            }
        }

        if (mType == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mType = intent.getStringExtra("type");

            }
        }

        if (mId == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mId = intent.getStringExtra("id");

            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            mIsCommunity =  intent.getBooleanExtra("community", false);
        }

        ActionBar ab = getSupportActionBar();
        if (mName == null) {
            ab.setSubtitle(null);
        } else {
            ab.setSubtitle(mName);
        }

        // The type "music" selects mode 0 and "video" selects mode 1. Any other or missing type
        // keeps the mode stored from the last visit.
        if (mType != null) {
            if (mType.compareTo("music") == 0) {
                mApp.setLastVKWallMode(0);
            }
            if (mType.compareTo("video") == 0) {
                mApp.setLastVKWallMode(1);
            }
        }


        // After recreation the fragment manager restores the shown fragment, so a fragment is
        // placed only on first creation.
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
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results without a data intent are skipped; the VK SDK gets the rest, and its failures
        // are only logged.
        if (intent != null) {
            try {
                VKUIHelper.onActivityResult(this, requestCode, responseCode, intent);
            } catch (Exception ex) {
                Logger.error(this, ex);
            }
        }
    }

    /**
     * Position 0 shows wall tracks and 1 shows wall videos. Any other position places no fragment
     * but is still stored as the last mode.
     */
    private void selectFragment(int position) {
        // place the fragment according to the position
        switch (position) {
            case 0:
                replaceFragment(VKWallTracksFragment.newInstance(mId, mIsCommunity));
                break;
            case 1:
                replaceFragment(VKWallVideoFragment.newInstance(mId, mIsCommunity));
                break;
        }
        mApp.setLastVKWallMode(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vk_wall, menu);

        final MenuItem spinnerItem = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);

        List<String> typeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vk_wall_types_array)));
        mSearchTypeListAdapter = new ArrayAdapter<String>(this.getSupportActionBar().getThemedContext(),
                R.layout.spinner_list_item, typeList);

        // The listener is attached before the adapter and selection are set. The first selection
        // it reports equals the stored mode, so it does not replace the fragment again.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (mApp.getLastVKWallMode() != position)
                    selectFragment(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setAdapter(mSearchTypeListAdapter);
        spinner.setSelection(mApp.getLastVKWallMode());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
