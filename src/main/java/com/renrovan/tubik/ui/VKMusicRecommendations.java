/*
 * An activity that hosts a VK recommendations fragment and builds its action bar menu around the
 * last VKApiAudio passed to updateActionList. That track and its URL are kept in two fields. Each
 * update invalidates the options menu, so onCreateOptionsMenu rebuilds the download and add items
 * from those fields. Download either goes through confirmDownload, when an mp3 with the same name
 * is already in the downloads folder, or sends a DOWNLOAD intent to MusicService. Add runs
 * VKAddAudioTask, which sends a VK audio add request and reports the outcome in a toast.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.ui.fragment.VKRecommendTrackPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.io.File;

public class VKMusicRecommendations extends BaseActivity {

    public static final int REQUEST_UPDATE = 1000;

    /**
     * Set together by updateActionList and not cleared anywhere here, so they stay null until the
     * first track arrives. A non-null URI is what makes the download and add items appear.
     */
    private String mDownloadURI;
    private VKApiAudio mDownloadTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vksearch);
        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // only installed on first creation.
        if (savedInstanceState == null) {
            replaceFragment(VKRecommendTrackPlaylistFragment.newInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with the VK SDK's UI helper; it is paired with the onDestroy
        // call below.
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry data reach the VK helper, and any such OK result closes this
        // activity. Exceptions are logged rather than rethrown.
        if (data != null)
            try {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                if (resultCode == RESULT_OK) {
                    finish();
                }
            } catch (Exception ex) {
                log(ex);
            }
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vk_search, menu);
        MenuItem downloadItem = menu.findItem(R.id.action_download);
        if (downloadItem != null) {
            // The item gets a listener and is shown only when a track URL is known and the app
            // allows downloads; otherwise it stays hidden.
            if (mDownloadURI != null && mApp.isCanDownload()) {
                downloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mDownloadTrack != null) {
                            String trackTitle = mDownloadTrack.artist + " - " + mDownloadTrack.title;
                            // For artist "A" and title "B" this gives "/A - B.mp3", which is
                            // appended to the downloads path.
                            String storeName = File.separatorChar + trackTitle + ".mp3";
                            File file = new File(mApp.getDownloadsPath().concat(storeName));
                            // An existing file of that name goes through confirmDownload instead
                            // of starting the download at once.
                            if (file.exists()) {
                                confirmDownload(trackTitle, file);
                            } else {
                                startDownload();
                            }
                            // Hiding the item stops a second request for the same track until the
                            // menu is rebuilt, for example by the next updateActionList.
                            if (item != null) {
                                item.setVisible(false);
                            }
                        }
                        return true;
                    }
                });
                downloadItem.setVisible(true);
            } else {
                downloadItem.setVisible(false);
            }
        }

        //Add audio
        MenuItem addItem = menu.findItem(R.id.action_add);
        if (addItem != null) {
            // The add item is shown only when VK sync is on and a track URL is known, and the
            // click sends mDownloadTrack.
            if (mApp.isSyncVK()) {
                if (mDownloadURI == null) {
                    addItem.setVisible(false);
                } else {
                    addItem.setVisible(true);
                    addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VKAddAudioTask addAudioTask = new VKAddAudioTask();
                            addAudioTask.execute(mDownloadTrack);
                            addItem.setVisible(false);
                            return true;
                        }
                    });
                }
            } else {
                addItem.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Asks MusicService to exit through an action intent, then closes this activity.
     */
    private void closeApp() {
        Intent mpservice = new Intent(this, MusicService.class);
        mpservice.setAction("com.renrovan.tubik.player.action.EXIT");
        startService(mpservice);
        finish();
    }

    private void log(Exception ex) {
        Logger.error(this, ex);
    }

    private void show(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The service receives the current track URL in the "track_uri" extra.
     */
    private void startDownload() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    /**
     * The download starts before the base class completes its own confirmation handling.
     */
    @Override
    protected void onConfirmedDownload() {
        startDownload();
        super.onConfirmedDownload();
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.action_recommendations));
        supportInvalidateOptionsMenu();
    }

    /**
     * A null argument restores the title, and a VKApiAudio is added to history and becomes the
     * current track. Other types change nothing, but the menu is still rebuilt. A null argument
     * does not clear the stored track, so its menu items remain.
     */
    @Override
    public void updateActionList(Object o) {
        if (o == null) {
            restoreTitle();
        } else if (o instanceof VKApiAudio) {
            VKApiAudio track = (VKApiAudio) o;

            mApp.putTrackToHistory(track);

            mDownloadURI = track.url;
            mDownloadTrack = track;
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Sends VK's audio add request for one track, identified by its audio_id and owner_id.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        private VKApiAudio mAudio;
        /**
         * Set by the request callbacks or the catch block to record whether the last add
         * succeeded.
         */
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                // Only the first argument is used; the menu always passes exactly one track.
                mAudio = params[0];
                VKParameters vkParameters = VKUtil.paramsFrom("audio_id", mAudio.id);
                vkParameters.put("owner_id", mAudio.owner_id);
                VKRequest vkRequest = VKApi.audios().add(vkParameters);
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        mSuccess = true;
                        // Marks the activity's result as OK, then shows the added track as "artist
                        // - title" in a toast.
                        setResult(RESULT_OK, new Intent());
                        show(getString(R.string.vk_single_track_was_added_to_list, mAudio.artist + " - " + mAudio.title));
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        mSuccess = false;
                        // The nested apiError is preferred when present, so the server's own code
                        // and message are shown.
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError error) {
                        // For example, code 5 with message "m" gives "Error 5: m".
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5: authorization failed, ask the user to log in again
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            // The task is cancelled after re-authorization starts, and the error
                            // toast is still shown.
                            cancel(true);
                        }
                        show(msg);
                    }
                });
            } catch (Exception ex) {
                // Failures while building or sending the request are only logged, with no toast.
                mSuccess = false;
                log(ex);
            }
            return null;
        }

    }
}
