/*
 * Shows a VK user's music list, identified by the id and name extras of the launching intent, with
 * menu actions that open that user's friends, wall or photo slideshow. The list fragment reports
 * the picked audio through updateActionList. That method retitles the action bar, records the
 * audio in history and rebuilds the menu so the download and add actions appear. Downloads go to
 * MusicService as intent actions, and adding runs VKAddAudioTask. When a screen opened with
 * request code 1000 returns RESULT_OK, this activity restarts itself with its original intent.
 */
package com.renrovan.tubik.ui;

import android.app.Activity;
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
import com.renrovan.tubik.ui.fragment.VKFriendTrackPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.io.File;

public class VKFriendMusic extends BaseActivity {

    private String mId;
    private String mFirstName;
    private String mLastName;
    /**
     * URL of the picked track, null until updateActionList receives one; together with
     * mDownloadTrack it gates the download and add actions.
     */
    private String mDownloadURI;
    private VKApiAudio mDownloadTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before super.onCreate and setContentView add any content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vk_friend_music);

        if (mFirstName == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mFirstName = intent.getStringExtra("first_name");
            }
        }

        if (mLastName == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mLastName = intent.getStringExtra("last_name");
            }
        }

        // restoreTitle runs here, after both names have been read, so the subtitle can use them.
        if (mId == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mId = intent.getStringExtra("id");
                restoreTitle();
            }
        }

        // Added only on a fresh start, so a recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            replaceFragment(VKFriendTrackPlaylistFragment.newInstance(mId));
        }
    }

    private void showFriends() {
        Intent intent = new Intent(this, VKFriends.class);
        intent.putExtra("id", String.valueOf(mId));
        intent.putExtra("first_name", mFirstName);
        intent.putExtra("last_name", mLastName);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vk_friend_music, menu);

        MenuItem friendsMenu = menu.findItem(R.id.action_friends);
        if (friendsMenu != null) {
            friendsMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFriends();
                    return true;
                }
            });
        }

        MenuItem wallMenu = menu.findItem(R.id.action_wall);
        if (wallMenu != null) {
            // The wall and slideshow actions are visible only with VK sync.
            wallMenu.setVisible(mApp.isSyncVK());
            wallMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showWall();
                    return true;
                }
            });
        }

        MenuItem photoSlideShowMenu = menu.findItem(R.id.action_photo_slide_show);
        if (photoSlideShowMenu != null) {
            photoSlideShowMenu.setVisible(mApp.isSyncVK());
            photoSlideShowMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showPhotoSlides();
                    return true;
                }
            });
        }

        MenuItem downloadMenu = menu.findItem(R.id.action_download);
        if (downloadMenu != null) {
            // Download needs both a picked URL and mApp.isCanDownload().
            if ((mDownloadURI != null) && mApp.isCanDownload()) {
                downloadMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mDownloadTrack != null) {

                            // Target is downloads path + separator + "artist - title.mp3". An
                            // existing file is confirmed first, and acceptance reaches
                            // startDownload through onConfirmedDownload.
                            String fileSubName = mDownloadTrack.artist + " - " + mDownloadTrack.title;
                            String fileName = File.separatorChar + fileSubName + ".mp3";
                            File file = new File(mApp.getDownloadsPath().concat(fileName));
                            if (file.exists()) {
                                confirmDownload(fileSubName, file);
                            } else {
                                startDownload();
                            }

                            if (item != null) {
                                item.setVisible(false);
                            }
                        }
                        return true;
                    }
                });
                downloadMenu.setVisible(true);
            } else {
                downloadMenu.setVisible(false);
            }
        }

        // Declared final so the click listener can hide this same item.
        final MenuItem addMenu = menu.findItem(R.id.action_favorite);
        if (addMenu != null) {
            if (mApp.isSyncVK()) {
                if (mDownloadURI == null) {
                    addMenu.setVisible(false);
                } else {
                    addMenu.setVisible(true);
                    addMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VKAddAudioTask task = new VKAddAudioTask();
                            // Passes the picked audio to VKAddAudioTask and hides the action at
                            // once, before the request's outcome is known.
                            task.execute(mDownloadTrack);
                            addMenu.setVisible(false);
                            return true;
                        }
                    });
                }
            } else {
                addMenu.setVisible(false);
            }
        }


        return true;
    }

    private void showPhotoSlides() {
        Intent intent = new Intent(this, VKPhotoSlideshow.class);
        intent.putExtra("id", mId);
        intent.putExtra("name", mFirstName + " " + mLastName);
        intent.putExtra("type", "photo");
        // Shares request code 1000 with the wall and search screens; onActivityResult restarts
        // this activity when any of them returns RESULT_OK.
        startActivityForResult(intent, 1000);
    }

    private void log(Exception e) {
        Logger.error(this, e);
    }

    private void show(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    private void showSearch(String query) {
        Intent intent = new Intent(this, VKSearch.class);
        intent.putExtra("query", query);
        startActivityForResult(intent, 1000);
    }

    private void showWall() {
        Intent intent = new Intent(this, VKWall.class);
        intent.putExtra("id", mId);
        intent.putExtra("name", mFirstName + " " + mLastName);
        intent.putExtra("type", "music");
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onConfirmedDownload() {
        startDownload();
        super.onConfirmedDownload();
    }

    /**
     * Null restores the default title. Otherwise the audio is shown in the action bar and kept as
     * the download and add target. The menu is rebuilt in both cases.
     */
    public void updateActionList(VKApiAudio t) {
        if (t == null) {
            restoreTitle();
        } else {
            setActionBarTitle(t);
            mDownloadURI = t.url;
            mDownloadTrack = t;
        }
        supportInvalidateOptionsMenu();
    }

    private void startDownload() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    /**
     * Sets the artist as title and the track title as subtitle, and also records the audio in the
     * app's history.
     */
    private void setActionBarTitle(VKApiAudio audio) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(audio.artist);
        actionBar.setSubtitle(audio.title);
        mApp.putTrackToHistory(audio);
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_vk_friend_music));
        // The subtitle is cleared only when both names are missing; otherwise they are joined with
        // a space.
        if ((mFirstName == null) && (mLastName == null)) {
            actionBar.setSubtitle(null);
        } else {
            actionBar.setSubtitle(mFirstName + " " + mLastName);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // RESULT_OK for request 1000 finishes this activity and starts it again with the same
            // intent, rebuilding the list from scratch. Other results go to the VK SDK when data
            // is present. Exceptions are logged, not thrown.
            if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
                finish();
                Intent intent = getIntent();
                startActivity(intent);
            } else {
                if (data != null) {
                    VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                }
            }
        } catch (Exception ex) {
            Logger.error(this, ex);
        }
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    /**
     * Adds one audio, identified by its id and owner_id, through VKApi.audios().add; only
     * params[0] is used. The outcome arrives in the request listener: success sets this activity's
     * result and shows a toast, and failure shows the formatted error.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        public boolean mSuccess;
        private VKApiAudio mAudio;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                mAudio = params[0];
                VKParameters parameters = VKUtil.paramsFrom("audio_id", mAudio.id);
                parameters.put("owner_id", mAudio.owner_id);
                VKRequest request = VKApi.audios().add(parameters);

                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        mSuccess = true;
                        // Marks this activity's result as RESULT_OK with an empty intent, for
                        // whichever activity launched it.
                        setResult(Activity.RESULT_OK, new Intent());
                        show(getString(R.string.vk_single_track_was_added_to_list, mAudio.artist + " - " + mAudio.title));
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        mSuccess = false;
                        // Errors from the API come wrapped in apiError; when present, the inner
                        // error is parsed so its own code and message are shown.
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError error) {
                        // E.g. code 5 with message "m" gives "Error 5: m". That code also restarts
                        // VK authorization with Const.VK_SCOPE and cancels this task before the
                        // message is shown.
                        String message = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            cancel(true);
                        }
                        show(message);
                    }
                });

            } catch (Exception ex) {
                // Failures while building or issuing the request are only logged, with no message
                // to the user.
                mSuccess = false;
                log(ex);
            }

            return null;
        }

    }
}
