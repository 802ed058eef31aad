/*
 * Shows a VK user's video playlist in a fragment. The user's id and names come from the launching
 * intent, and the names appear as the action bar subtitle. The options menu opens that user's
 * friends list or wall and passes the same id and names on. When VK sync is on and a download URI
 * is set, the menu also offers adding mDownloadTrack to the current user's videos through a
 * background task. An OK wall result under request code 1000 makes this screen restart itself with
 * its original intent; other results go to the VK SDK helper.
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
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.ui.fragment.VKFriendVideoPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

public class VKFriendVideo extends BaseActivity {

    private String mId;
    private String mFirstName;
    private String mLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_friend_video);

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

        // The title is rebuilt only after both names have been read, because restoreTitle builds
        // the subtitle from them.
        if (null == mId) {
            Intent intent = getIntent();
            if (null != intent) {
                mId = intent.getStringExtra("id");
                restoreTitle();
            }
        }

        // The fragment is added only on a fresh start, so a recreated activity keeps its restored
        // state instead of getting a second playlist fragment.
        if (savedInstanceState == null) {
            replaceFragment(VKFriendVideoPlaylistFragment.newInstance(mId));
        }
    }

    private void showFriends() {
        Intent intent = new Intent(this, VKFriends.class);
        intent.putExtra("id", String.valueOf(mId));
        intent.putExtra("first_name", mFirstName);
        intent.putExtra("last_name", mLastName);
        // Tells the friends screen it was opened from the video screen; VKFriends reads this flag
        // and passes it to its fragment.
        intent.putExtra("video_parent", true);
        startActivity(intent);
    }


    private void showWall() {
        Intent intent = new Intent(this, VKWall.class);
        intent.putExtra("id", mId);
        // The wall gets the full name as first and last name joined by one space. Request code
        // 1000 is the code onActivityResult checks before restarting this screen.
        intent.putExtra("name", mFirstName + " " + mLastName);
        intent.putExtra("type", "music");
        startActivityForResult(intent, 1000);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vk_friend_video, menu);
        MenuItem item = menu.findItem(R.id.action_wall);
        if (null != item) {
            // The wall and favorite items depend on the VK sync setting; the friends item keeps
            // its inflated visibility.
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showWall();
                    return true;
                }
            });
        }
        item = menu.findItem(R.id.action_friends);
        if (null != item) {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFriends();
                    return true;
                }
            });
        }
        final MenuItem addItem = menu.findItem(R.id.action_favorite);
        if (null != addItem) {
            if (mApp.isSyncVK()) {
                // Without a download URI there is no selected video to add, so the item stays
                // hidden.
                if (null == mDownloadURI) {
                    addItem.setVisible(false);
                } else {
                    addItem.setVisible(true);
                    addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VKAddVideoTask task = new VKAddVideoTask();
                            task.execute(mDownloadTrack);
                            // The item is hidden as soon as the task starts, so one tap cannot
                            // queue the same video twice. Its visibility is set again only when
                            // the menu is rebuilt.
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

    private void log(Exception e) {
        Logger.error(this, e);
    }

    private void show(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showSearch(String query) {
        Intent intent = new Intent(this, VKSearch.class);
        intent.putExtra("query", query);
        startActivityForResult(intent, 1000);
    }


    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // On an OK wall result, finishing and then starting getIntent() relaunches this screen
            // with the same id and names, so its content is reloaded.
            if (resultCode == RESULT_OK && requestCode == 1000) {
                finish();
                Intent intent = getIntent();
                startActivity(intent);
            } else {
                // Any other result goes to the VK SDK helper, but only when an intent came back.
                if (data != null) {
                    VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            Logger.error(VKFriendVideo.this, e);
        }
    }

    /**
     * Adds one video to the current user's VK videos. doInBackground only builds and sends the
     * request and then returns null. The outcome arrives later in the listener, which sets
     * mSuccess, the activity result and a toast.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {

        private VKApiVideo mVideo;
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                mVideo = params[0];
                // The video is identified by its id together with its owner's id.
                final VKParameters vkParameters = VKUtil.paramsFrom("video_id", mVideo.id);
                vkParameters.put("owner_id", mVideo.owner_id);
                final VKRequest vkRequest = VKApi.videos().add(vkParameters);
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        mSuccess = true;
                        // Marks this activity's result as OK, so the screen that started it sees a
                        // change when this one finishes.
                        setResult(RESULT_OK, new Intent());
                        show(getString(R.string.vk_single_track_was_added_to_list, mVideo.title));
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        mSuccess = false;
                        // If the error carries an apiError, the message comes from that inner
                        // error; otherwise it comes from the outer error.
                        if (null == error.apiError) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError error) {
                        String errorMessage = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5 starts VK authorization again with the app scope and cancels this
                        // task. The "Error code: message" toast is shown in both cases, e.g.
                        // "Error 5: " followed by the error's message.
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddVideoTask.this.cancel(true);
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

    private void restoreTitle() {
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.title_activity_vk_friend_video));
        // The subtitle is cleared only when both names are missing; otherwise the two names are
        // joined by one space.
        if (null == mFirstName && null == mLastName) {
            ab.setSubtitle(null);
        } else {
            ab.setSubtitle(mFirstName + " " + mLastName);
        }
        // Rebuilds the menu so item visibility follows the current state.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    /**
     * The selected video and its URI back the add-to-favorites item; onCreateOptionsMenu and its
     * click listener both read them.
     */
    private VKApiVideo mDownloadTrack;
    private String mDownloadURI;
}
