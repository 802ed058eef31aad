/*
 * Shows popular VK tracks in a fragment and turns the track passed to updateActionList into menu
 * actions. A selected track is recorded in history, and its URL and object are kept. That makes
 * the download item visible when downloads are allowed, and the add item visible when VK sync is
 * on. Download asks the music service to fetch the URL, going through a confirmation first when a
 * file with the same name already exists. Add sends the track to the current user's VK audio list
 * in a background task.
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
import com.renrovan.tubik.ui.fragment.VKPopularTrackPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.io.File;

public class VKMusicPopular extends BaseActivity {

    public static final int REQUEST_UPDATE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view exists, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vksearch);

        // The fragment is added only on a fresh start, so recreation keeps the restored one.
        if (savedInstanceState == null) {
            replaceFragment(VKPopularTrackPlaylistFragment.newInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Results without an intent are ignored. An OK result with an intent finishes this
            // screen after the VK SDK helper has handled it.
            if (data != null) {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                if (resultCode == RESULT_OK) {
                    finish();
                }
            }
        } catch (Exception e) {
            Logger.error(VKMusicPopular.this, e);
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
        MenuItem item = menu.findItem(R.id.action_download);
        if (null != item) {
            // Download needs both a selected track URL and permission to download.
            if (null != mDownloadURI && mApp.isCanDownload()) {
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (null != mDownloadTrack) {
                            // The target path is the downloads folder plus "artist - title.mp3".
                            // For artist A and title B on a platform whose separator is '/', that
                            // is the downloads path followed by "/A - B.mp3".
                            final String fileName = mDownloadTrack.artist + " - " + mDownloadTrack.title;
                            String outName = File.separatorChar + fileName + ".mp3";
                            final File outFile = new File(mApp.getDownloadsPath().concat(outName));
                            // An existing file goes through confirmDownload first; otherwise the
                            // download starts at once.
                            if (outFile.exists()) {
                                confirmDownload(fileName, outFile);
                            } else {
                                startDownload();
                            }
                            if (null != item) {
                                // The item is hidden after a tap so the same track is not
                                // requested twice; the next menu rebuild sets its visibility
                                // again.
                                item.setVisible(false);
                            }
                        }
                        return true;
                    }
                });
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
        // add to playlist
        item = menu.findItem(R.id.action_add);
        if (null != item) {
            // Adding needs VK sync to be on and a track to be selected.
            if (mApp.isSyncVK()) {
                if (null == mDownloadURI) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VKAddAudioTask task = new VKAddAudioTask();
                            task.execute(mDownloadTrack);
                            item.setVisible(false);
                            return true;
                        }
                    });
                }
            } else {
                item.setVisible(false);
            }
        }
        return true;
    }


    /**
     * Sends the music service its EXIT action, then closes this screen.
     */
    private void closeApp() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.EXIT");
        startService(intent);
        finish();
    }

    private VKApiAudio mDownloadTrack;
    private String mDownloadURI;

    private void log(Exception e) {
        Logger.error(this, e);
    }

    private void show(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The service receives only the track URL, under the extra key track_uri, together with the
     * DOWNLOAD action.
     */
    private void startDownload() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    @Override
    protected void onConfirmedDownload() {
        startDownload();
        super.onConfirmedDownload();
    }


    /**
     * Adds one track to the current user's VK audio list. The background step only builds and
     * sends the request and then returns null. mSuccess, the activity result and the toast are set
     * later in the listener callbacks.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        private VKApiAudio mAudio;
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                mAudio = params[0];
                // The audio is identified by its id together with its owner's id.
                final VKParameters vkParameters = VKUtil.paramsFrom("audio_id", mAudio.id);
                vkParameters.put("owner_id", mAudio.owner_id);
                final VKRequest vkRequest = VKApi.audios().add(vkParameters);
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        mSuccess = true;
                        // Sets an OK result, which the calling screen can act on when this one
                        // finishes.
                        setResult(RESULT_OK, new Intent());
                        // The toast names the track as "artist - title".
                        show(getString(R.string.vk_single_track_was_added_to_list, mAudio.artist + " - " + mAudio.title));
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        mSuccess = false;
                        // The message is built from the nested apiError when one is present, and
                        // from the outer error otherwise.
                        if (null == error.apiError) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError error) {
                        String errorMessage = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5 runs VK authorization again with the app scope and cancels this
                        // task. The formatted "Error code: message" toast is shown in both cases.
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddAudioTask.this.cancel(true);
                        }
                        show(errorMessage);
                    }
                });
            } catch (Exception e) {
                mSuccess = false;
                log(e);
            }
            return null;
        }

    }


    /**
     * Resets the title to the popular label and rebuilds the menu.
     */
    private void restoreTitle() {
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.action_popular));
        supportInvalidateOptionsMenu();
    }

    @Override
    public void updateActionList(Object data) {
        // Null only restores the title and leaves the stored track in place. A VKApiAudio becomes
        // the current track, and any other type leads only to the menu rebuild below.
        if (null == data) {
            restoreTitle();
        } else if (data instanceof VKApiAudio) {
            VKApiAudio track = (VKApiAudio) data;
            mApp.putTrackToHistory(track);
            mDownloadURI = track.url;
            mDownloadTrack = track;
        }
        // The menu is rebuilt in every case, so the download and add items follow the current
        // track.
        supportInvalidateOptionsMenu();
    }
}
