/*
 * Loads the remote list once in onCreate with AQuery, turns each entry into a BGInfo added to the
 * grid adapter, and hides the progress bar when the callback ends, on success or failure. A tap
 * writes the chosen image link to the settings and raises the app's update-background flag.
 * BaseActivity.onResume clears that flag and redraws the background of the screen the user comes
 * back to.
 */
package com.renrovan.tubik.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.BGInfo;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.adapter.BGListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote background picker: lists the background images of the update server as thumbnails. A
 * tap stores the image link under "bg_link" and flags the background for reloading, as a local
 * pick in the settings does.
 */
public class BackgroundActivity extends BaseActivity {
    private static final String BG_LIST_URL = "http://updates.example/android/update/abcmusic/bg/main.php?action=list";

    private ProgressBar pbLoad;
    private TextView tvNotFound;
    private BGListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);

        pbLoad = (ProgressBar) findViewById(R.id.progressBar);
        tvNotFound = (TextView) findViewById(R.id.tvNotFound);
        GridView gv = (GridView) findViewById(R.id.gridView);

        mAdapter = new BGListAdapter(this, R.layout.row_bg_item);
        // Only a plain tap picks a background; a long press does nothing.
        mAdapter.setOnItemClickListener(new BGListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, BGInfo bgInfo) {
                SettingsManager.setValue(mApp, "bg_link", bgInfo.getImageLink());
                // The screen is not redrawn here: the activity below redraws itself when it
                // resumes and sees the flag.
                mApp.setIsUpdateBackground(true);
                finish();
            }

            @Override
            public void onItemLongClick(int position, BGInfo bgInfo) {
            }
        });
        gv.setAdapter(mAdapter);

        pbLoad.setVisibility(View.VISIBLE);
        new AQuery(this).ajax(BG_LIST_URL, JSONObject.class, mBGListCallback);
    }

    /**
     * A field initialiser runs when the object is built, before onCreate, so the callback already
     * exists when ajax is called.
     */
    private AjaxCallback<JSONObject> mBGListCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // A response that arrives after finish is dropped, so no toast or view change reaches
            // a closing screen.
            if (isFinishing()) {
                return;
            }
            if (json == null) {
                // A network error shows a fixed message. Other failures show the status message
                // when there is one, and otherwise nothing.
                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                    Toast.makeText(BackgroundActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                } else if (status.getMessage() != null) {
                    Toast.makeText(BackgroundActivity.this, status.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    JSONArray arr = json.optJSONArray("Backgrounds");
                    // A missing "Backgrounds" array gives an empty list without an error.
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        BGInfo bg = new BGInfo();
                        // getString throws when an entry has no "image", which ends the loop: the
                        // entries already added stay and the later ones are skipped. "thumb" is
                        // optional and stays null when it is absent.
                        bg.setImageLink(item.getString("image"));
                        bg.setThumbImage(item.optString("thumb", null));
                        mAdapter.add(bg);
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
            pbLoad.setVisibility(View.GONE);
            // The not-found text follows the adapter count, so it also shows when the request
            // failed.
            tvNotFound.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };
}
