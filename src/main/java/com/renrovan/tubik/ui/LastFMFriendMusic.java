/*
 * Shows a Last.fm user's track list by hosting a playlist fragment built from the "name" extra,
 * and lets the user download or love whichever track is passed to updateActionList.
 * updateActionList stores that track, shows its artist and name in the action bar and invalidates
 * the menu, so onCreateOptionsMenu rebuilds the download and love items from the stored track.
 * Downloads are sent to MusicService as an intent, and loving runs a Last.fm task with the app's
 * session. When sync is on, VK and Last.fm authorization start on creation, and VK lifecycle
 * events are passed on to VKUIHelper.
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
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.fragment.LastFMFriendTrackPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import de.umass.lastfm.Session;

import java.io.File;

public class LastFMFriendMusic extends BaseActivity {

    private String mName;
    private String mRealName;
    private MusicApp app;
    private Track mDownloadTrack;
    private String mDownloadURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lastfm_friend_music);

        app = (MusicApp) getApplication();

        // Authorization is started only when that service's sync is enabled and no VK SDK instance
        // or Last.fm session exists yet.
        if (VKSdk.instance() == null && app.isSyncVK()) {
            app.runVKAuth();
        }
        if (app.isSyncLastFM() && app.getLastFMSession() == null) {
            app.runLastFMAuth();
        }

        // The user name and real name come from the launching intent's "name" and "real_name"
        // extras; they stay null if the intent lacks them.
        if (mName == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mName = intent.getStringExtra("name");
            }
        }
        if (mRealName == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mRealName = intent.getStringExtra("real_name");
            }
        }
        restoreTitle();

        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // made only on a fresh start.
        if (savedInstanceState == null) {
            replaceFragment(LastFMFriendTrackPlaylistFragment.newInstance(mName));
        }
    }

    /**
     * Passes the same user extras on, so the friends screen shows the same subtitle for the same
     * user.
     */
    private void showFriends() {
        Intent intent = new Intent(this, LastFMFriends.class);
        intent.putExtra("name", mName);
        intent.putExtra("real_name", mRealName);
        startActivity(intent);
    }

    /**
     * This runs again after each supportInvalidateOptionsMenu, so item visibility always follows
     * the current mDownloadURI and mDownloadTrack.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lastfm_friend_music, menu);

        MenuItem onlineFriendsMenuItem = menu.findItem(R.id.action_friends);
        if (onlineFriendsMenuItem != null) {
            onlineFriendsMenuItem
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showFriends();
                            return true;
                        }
                    });
        }

        MenuItem downloadMenuItem = menu.findItem(R.id.action_download);
        if (downloadMenuItem != null) {
            // Download is offered only once a track URL is known and the app allows downloading.
            if (mDownloadURI == null || !mApp.isCanDownload()) {
                downloadMenuItem.setVisible(false);
            } else {
                downloadMenuItem
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (mDownloadTrack != null) {
                                    String fileName = mDownloadTrack.getArtist() + " - " + mDownloadTrack.getName();
                                    // The target path is the downloads folder plus "/Artist -
                                    // Name.mp3", e.g. artist "Muse" and name "Uprising" give
                                    // ".../Muse - Uprising.mp3".
                                    String fileFullName = File.separatorChar + fileName + ".mp3";
                                    File downloadFile = new File(mApp.getDownloadsPath().concat(fileFullName));
                                    if (downloadFile.exists()) {
                                        // An existing file needs confirmation first;
                                        // confirmDownload leads back to onConfirmedDownload, which
                                        // starts the download.
                                        confirmDownload(fileName, downloadFile);
                                    } else {
                                        startDownload();
                                    }
                                    if (item != null) {
                                        // The item stays hidden until the next menu rebuild, which
                                        // stops a second tap on the same track.
                                        item.setVisible(false);
                                    }
                                }
                                return true;
                            }
                        });
                downloadMenuItem.setVisible(true);
            }
        }

        MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
        if (favoriteMenuItem != null) {
            // Loving is offered only with Last.fm sync on and a track selected.
            if (app.isSyncLastFM()) {
                if (mDownloadURI == null) {
                    favoriteMenuItem.setVisible(false);
                } else {
                    favoriteMenuItem.setVisible(true);
                    favoriteMenuItem
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Session session = app.getLastFMSession();
                                    if (session != null) {
                                        LastFMLoveTrackTask lastFMLoveTrackTask = new LastFMLoveTrackTask(session);
                                        lastFMLoveTrackTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                            @Override
                                            public void onSuccess(String trackName) {
                                                Toast.makeText(app, getString(R.string.track_was_loved, trackName), Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFail(Exception e) {
                                                if (getApplicationContext() != null) {
                                                    String errorMessage = e.getMessage();
                                                    if (errorMessage != null) {
                                                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        });
                                        // The task gets artist and name as its two parameters; the
                                        // item is then hidden so the track is not loved twice.
                                        lastFMLoveTrackTask.execute(mDownloadTrack.getArtist(), mDownloadTrack.getName());
                                        if (item != null) {
                                            item.setVisible(false);
                                        }
                                        return true;
                                    }
                                    // Without a session nothing is sent and the item stays visible
                                    // for another try.
                                    return false;
                                }
                            });
                }
            }
            else {
                favoriteMenuItem.setVisible(false);
            }
        }

        return true;
    }

    private void showSearch(String query) {
        Intent intent = new Intent(this, VKSearch.class);
        intent.putExtra("query", query);
        // Request code 1000 is the one onActivityResult checks to restart this screen.
        startActivityForResult(intent, 1000);
    }

    /**
     * Starts the download before the base class handles the confirmation.
     */
    @Override
    protected void onConfirmedDownload() {
        startDownload();
        super.onConfirmedDownload();
    }

    /**
     * A null track only resets the title; the last stored track stays the download and love
     * target.
     */
    public void updateActionList(Track track) {
        if (track == null) {
            restoreTitle();
        } else {
            setActionBarTitle(track);
            mDownloadURI = track.getURL();
            mDownloadTrack = track;
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * MusicService does the download; it receives only the stored track URL under "track_uri".
     */
    private void startDownload() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    private void setActionBarTitle(Track track) {
        ActionBar bar = getSupportActionBar();
        bar.setTitle(track.getArtist());
        bar.setSubtitle(track.getName());

        // Each track shown in the title is also added to the app's history.
        app.putTrackToHistory(track);
    }

    private void restoreTitle() {
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getString(R.string.title_activity_vk_friend_music));
        // The subtitle is the user name, followed by the real name after a space when there is
        // one: "rj" and "Richard" give "rj Richard", "rj" alone gives "rj".
        bar.setSubtitle(mName == null && mRealName == null ? null : mName + (mRealName == null ? "" : (" " + mRealName)));
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A successful search result closes this screen and restarts it with the same intent;
            // other results carrying data are passed to the VK SDK.
            if (requestCode == 1000 && resultCode == RESULT_OK) {
                finish();
                Intent recreateLF = getIntent();
                startActivity(recreateLF);
            } else if (data != null) {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        }
        catch (Exception ex) {
            // Any failure while handling the result is logged and not thrown again.
            Logger.error(this, ex);
        }
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }
}
