/*
 * Shows tracks or videos for the VK id from the launching intent, switching between two fragments
 * from a spinner in the action bar. The name and a community flag also come from the intent, and
 * the name becomes the subtitle. The chosen mode index is stored in the application object, so the
 * next visit opens the same mode. A wall item, visible when VK sync is on, opens the wall with the
 * same id, name and flag.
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
import com.renrovan.tubik.ui.fragment.VKGroupTracksFragment;
import com.renrovan.tubik.ui.fragment.VKGroupVideoFragment;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class VKGroup extends BaseActivity {

    private String mId;
    private String mName;
    private boolean mIsCommunity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_group);

        if (null == mName) {
            Intent intent = getIntent();
            if (null != intent) {
                mName = intent.getStringExtra("name");
            }
        }

        if (null == mId) {
            Intent intent = getIntent();
            if (null != intent) {
                mId = intent.getStringExtra("id");
            }
        }

        final Intent intent = getIntent();
        if (null != intent) {
            // Defaults to false when the extra is missing; both fragments and the wall receive
            // this flag.
            mIsCommunity = intent.getBooleanExtra("community", false);
        }
        final ActionBar ab = getSupportActionBar();
        // The subtitle is the passed name, or is cleared when no name was passed.
        if (null == mName) {
            ab.setSubtitle(null);
        } else {
            ab.setSubtitle(mName);
        }
        // On a fresh start, the last saved mode picks the first fragment; a recreated activity
        // keeps its restored one.
        if (savedInstanceState == null) {
            selectFragment(mApp.getLastVKGroupMode());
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
            if (data != null) {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Logger.error(this, e);
        }
    }


    /**
     * Index 0 shows tracks and 1 shows videos. Any other index replaces nothing but is still saved
     * as the last mode.
     */
    private void selectFragment(int index) {
        switch (index) {
            case 0:
                replaceFragment(VKGroupTracksFragment.newInstance(mId, mIsCommunity));
                break;
            case 1:
                replaceFragment(VKGroupVideoFragment.newInstance(mId, mIsCommunity));
                break;
        }
        mApp.setLastVKGroupMode(index);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vk_group, menu);
        MenuItem item = menu.findItem(R.id.action_wall);
        if (null != item) {
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showWall();
                    return true;
                }
            });
        }
        final MenuItem spinnerItem = menu.findItem(R.id.spinner);
        final Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);
        // Spinner labels come from a string array resource. A label's position is used directly as
        // the mode index passed to selectFragment.
        final ArrayList<String> types = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vk_group_types_array)));
        mSearchTypeListAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.spinner_list_item, types);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports selections made in code, such as setSelection below.
                // Comparing with the saved mode stops the current fragment from being replaced by
                // an identical one.
                if (mApp.getLastVKGroupMode() != position) {
                    selectFragment(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setAdapter(mSearchTypeListAdapter);
        // Restores the spinner to the saved mode; because the position equals the saved value, the
        // listener changes nothing.
        spinner.setSelection(mApp.getLastVKGroupMode());
        return true;
    }


    private void showWall() {
        Intent intent = new Intent(this, VKWall.class);
        intent.putExtra("id", mId);
        intent.putExtra("name", mName);
        intent.putExtra("community", mIsCommunity);
        // Request code 1000 is passed, but onActivityResult here only forwards returned intents to
        // the VK SDK helper.
        startActivityForResult(intent, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The settings item is consumed with no further action; all other items go to the base
            // class.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private ArrayAdapter<String> mSearchTypeListAdapter;
}
