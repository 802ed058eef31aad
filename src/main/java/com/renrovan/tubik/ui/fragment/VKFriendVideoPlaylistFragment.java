/*
 * Lists the videos of one VK owner, whose id comes from the fragment arguments, in a paged
 * ListView and lets the user act on a multi-selection. runGetVideo requests one page at an offset
 * derived from mCurrentPage, its listener appends the result to mAdapter, and onScroll infers from
 * the list size when a page has arrived and when to ask for the next. A long press opens a
 * contextual action mode. Its checked positions drive either a batch request that adds the chosen
 * videos to the user's list or download intents sent to MusicService. The first load starts when
 * VK sync is already on, after the VK initialization hook, or after authorization started in
 * onResume.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKApiVideoTools;
import com.renrovan.tubik.tools.vk.VKVideoArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.VKFriendVideoPlaylistAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

/**
 * The fragment implements the scroll listener itself, so paging runs off the ListView's own
 * callbacks, registered in onViewCreated once the list exists.
 */
public class VKFriendVideoPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private ListView lv;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private VKFriendVideoPlaylistAdapter mAdapter;

    /**
     * A new page is requested once no more than this many rows remain below the visible window.
     */
    private int mVisibleThreshold = 5;
    /**
     * mCurrentPage counts pages received and sets the request offset, and mPreviousTotal is the
     * row count at the last arrival. mLoading starts true, so the first growth of the list counts
     * as the first page landing.
     */
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private boolean mLastPage = false;

    /**
     * mTotalItemsCount is replaced from each non-empty response, and mTotalPageCount bounds
     * paging. mTryCount counts retries and re-authorizations across every request of this
     * fragment, checked against MAX_TRY.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;
    private int mTryCount;

    /**
     * Non-null while the contextual selection bar is shown; while it is set, item clicks toggle
     * checks instead of playing.
     */
    private ActionMode mActionMode;
    private String mId;

    public VKFriendVideoPlaylistFragment() {
    }

    /**
     * The id is stored under "id" and read back in onCreateView as the owner_id of every videos
     * request.
     */
    public static VKFriendVideoPlaylistFragment newInstance(
            String id) {
        VKFriendVideoPlaylistFragment fragment = new VKFriendVideoPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_vk_video_playlist, container, false);
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mAdapter = new VKFriendVideoPlaylistAdapter(getActivity(), R.layout.row_vk_friend_video_item);
            // mId and mAdapter are set here, so they exist before onActivityCreated may start the
            // first request that fills the adapter.
            mId = getArguments().getString("id");
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment as the app's current play fragment; onResume repeats this so it
        // stays current after returning.
        mApp.setCurrentPlayFragment(this);

        // Loads at once only when VK sync is already on; otherwise onResume or onInitVK start the
        // first request.
        if (mApp.isSyncVK()) {
            runGetVideo();
        }

        mAdapter.setOnItemClickListener(new VKFriendVideoPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press only opens the action mode and checks the pressed row; further long
                // presses while the mode is open do nothing.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiVideo video) {
                if (mActionMode == null) {
                    VKApiVideoTools.play(video, getActivity());
                } else {
                    // add | remove the items if the action mode is live
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row's check and deletes unchecked keys, so the array holds only checked
            // rows and its size is the selection count. For example, checking rows 2 and 5 and
            // then unchecking 2 leaves size 1 and the title "1 selected"; unchecking the last row
            // closes the mode.
            private void checkListViewActionItem(int position) {
                final SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    final SparseBooleanArray check = lv.getCheckedItemPositions();
                    if (check.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(check.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    /**
     * Starts a page load right after the base class's VK initialization hook has run.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
        }

        // Only an empty list triggers authorization or the connect prompt, so returning to a
        // filled list does nothing here.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                // With sync on but no SDK instance, authorization runs first. Its listener loads
                // videos on success, shows an error toast on failure, or asks the user to connect
                // when credentials are needed.
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetVideo();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The empty direct-auth response gets its own localized message; other
                            // failures show the API message only when one exists.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response),
                                            Toast.LENGTH_LONG).show();
                            } else {
                                String msg = error.errorMessage;
                                if (msg != null && getActivity() != null)
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onVKAuthNeedCredentials() {
                            confirmConnectToVKDirect();
                        }
                    });
                    mApp.runVKAuth();
                }
            } else {
                confirmConnectToVKDirect();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * While mLoading is set, a rise in totalItemCount means the requested page has been added, so
     * the flag drops and mCurrentPage advances. Once mCurrentPage + 1 exceeds mTotalPageCount, the
     * list is marked as on its last page and one more request is sent; after that no threshold
     * requests follow.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                if (mCurrentPage + 1 > mTotalPageCount) {
                    mLastPage = true;
                    runGetVideo();
                }
            }
        }
        // Requests the next page when the rows left past the visible window fall within the
        // threshold. For example, with 20 rows, 8 visible and the first visible at index 8, 20 - 8
        // = 12 is at most 5 + 8 = 13, so a load starts and mLoading blocks repeats until the list
        // grows.
        if (!mLastPage && !mLoading && totalItemCount
                - visibleItemCount <= (mVisibleThreshold + firstVisibleItem)) {
            runGetVideo();
            mLoading = true;
        }
    }

    /**
     * The offset is mCurrentPage times the page size, so page 0 starts at 0 and each later page
     * skips the rows already shown. count asks for one page and owner_id selects whose videos are
     * listed.
     */
    protected void runGetVideo() {
        try {
            VKParameters vkParameters = VKUtil.paramsFrom("offset",
                    String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS.intValue()));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            vkParameters.put("owner_id", mId);
            VKRequest r = VKApi.videos().get(vkParameters);
            runGetVideo(r);
        } catch (Exception ex) {
            // Failures while building the request are only logged, and only while an activity is
            // attached. No request is sent and the progress views keep their state.
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    /**
     * Shows both progress indicators before executing; the listener's completion path and its
     * error path both hide them again.
     */
    private void runGetVideo(VKRequest r) {
        VKRequest.VKRequestListener listener = new VKRequest.VKRequestListener() {
            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // Only a VKVideoArray result is used; any other parsed model adds nothing but
                // still clears the progress views.
                if (response.parsedModel instanceof VKVideoArray) {
                    VKVideoArray vkVideoList = (VKVideoArray) response.parsedModel;
                    if (vkVideoList.size() > 0) {
                        // The response count is the owner's total, so the page count is that total
                        // divided by the page size plus one. With page size N, a total of 2N + 10
                        // gives 3 pages, and an exact 2N also gives 3.
                        mTotalItemsCount = vkVideoList.getCount();
                        mTotalPageCount = mTotalItemsCount /
                                Const.VK_TOTAL_ITEMS + 1;
                        // Rows are added only while the fragment still has its view and is
                        // attached, since the response can arrive after the user has left.
                        if (getView() != null && isAdded()) {
                            for (VKApiVideo video : vkVideoList) {
                                mAdapter.add(video);
                            }
                        }
                    } else {// IS EMPTY
                        // The not-found text appears only when an empty page arrives and nothing
                        // was loaded before, so an empty trailing page keeps the existing rows.
                        if (mAdapter.getCount() == 0) {
                            tvNotFound.setVisibility(View.VISIBLE);
                        }
                    }
                }
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(VKError error) {
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                // Uses the nested API error when present, so its code and message drive the
                // handling below.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            private void parse(VKError error) {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                // 6: too many requests, retry after a pause
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    // Resends the same request object later while fewer than MAX_TRY attempts have
                    // been counted. Once the limit is reached, a code 6 error falls to the last
                    // branch, which clears mLoading and shows the message.
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetVideo(r);
                        }
                    });
                    mTryCount++;
                } else if (error.errorCode == 5) {
                    // 5: authorization failed
                    mLoading = false;
                    // After MAX_TRY counted attempts, authorization is not restarted and no
                    // message is shown. mLoading was already cleared, so a later scroll can still
                    // request.
                    if (mTryCount >= MAX_TRY) {
                        return;
                    }
                    // Restarts authorization with the app's scope; the failed page is not resent
                    // by this branch.
                    VKSdk.authorize(Const.VK_SCOPE, true, false);
                    mTryCount++;
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        showActionBarProgress();
        pbLoad.setVisibility(View.VISIBLE);
        r.executeWithListener(listener);
    }

    /**
     * Deletes the given videos with one batch holding a delete request per video, keyed by
     * video_id and owner_id. An authorization error restarts authorization and cancels the task,
     * and every error is shown as a toast while an activity is attached.
     */
    private class VKDeleteVideoTask extends AsyncTask<VKApiVideo, Void, Void> {
        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
                for (VKApiVideo video : params) {
                    VKParameters p = VKUtil.paramsFrom("video_id", video.id);
                    p.put("owner_id", video.owner_id);
                    VKRequest m = VKApi.videos().delete(p);
                    requests.add(m);
                }
                // The batch holds the collected requests in parameter order; with no videos the
                // array is empty.
                VKBatchRequest vkBatchRequest = new VKBatchRequest(
                        requests.toArray(new VKRequest[requests.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // 5: authorization failed
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKDeleteVideoTask.this.cancel(true);
                        }

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } catch (Exception ex) {
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Adds the given videos to the user's list through one batch of add requests, built the same
     * way as the deletion batch.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {
        /**
         * Set from the batch listener, which also reports success when the batch completes.
         */
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
                for (VKApiVideo video : params) {
                    VKParameters p = VKUtil.paramsFrom("video_id", video.id);
                    p.put("owner_id", video.owner_id);
                    VKRequest m = VKApi.videos().add(p);
                    requests.add(m);
                }
                VKBatchRequest vkBatchRequest = new VKBatchRequest(
                        requests.toArray(new VKRequest[requests.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        mSuccess = false;
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);
                        // mSuccess becomes true only in the batch completion callback; onError and
                        // an exception while building the batch set it false.
                        mSuccess = true;
                        // The result and success toast are posted if the activity is still attached.
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_video_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // 5: authorization failed
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            // Cancels this task after starting authorization; the batch itself is
                            // not retried.
                            VKAddVideoTask.this.cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                mSuccess = false;
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Drives the contextual bar opened by a long press. Its actions read the ListView's checked
     * positions, and closing it clears them.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_video_friend_playlist_menu, menu);
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if (downloadItem != null) {
                // The download action is shown only when the app allows downloads.
                downloadItem.setVisible(mApp.isCanDownload());
            }

            return true;
        }

        // the following method is called each time
        // the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Collects the checked rows' videos in position order and adds them in one
                // background task. Because unchecked keys are deleted on toggle, every key here is
                // a checked row.
                case R.id.action_favorite:
                    if (mAdapter != null) {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKVideoArray list = new VKVideoArray();
                            for (int i = 0; i < checked.size(); i++) {
                                final int pos = checked.keyAt(i);
                                final VKApiVideo track = mAdapter.getItem(pos);
                                list.add(track);
                            }

                            VKAddVideoTask task = new VKAddVideoTask();
                            task.execute((VKApiVideo[]) list.toArray(new VKApiVideo[list.size()]));
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                // Each checked video with a direct path goes to MusicService as a DOWNLOAD intent
                // carrying its URI, title and a video flag. Other videos only show a toast naming
                // their type, and the mode closes after the loop either way.
                case R.id.action_download:
                    final SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);
                            if (positions.get(key)) {
                                VKApiVideo video = (VKApiVideo) lv.getItemAtPosition(key);
                                final Intent downloadIntent = new Intent(mApp, MusicService.class);
                                downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (video != null) {
                                    if (VKApiVideoTools.isDirect(video)) {
                                        downloadIntent.putExtra("track_uri", VKApiVideoTools.getPath(video));
                                        downloadIntent.putExtra("track_name", video.title);
                                        downloadIntent.putExtra("is_video", true);
                                        mApp.startService(downloadIntent);
                                    } else {
                                        String videoType = VKApiVideoTools.getType(video);
                                        Toast.makeText(getActivity(), getString(R.string.only_mp4, videoType), Toast.LENGTH_SHORT).show();
                                        if (positions.size() == 0) {
                                            mActionMode.finish();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks and redraws the rows so no selection stays highlighted, then drops
            // mActionMode so clicks play videos again.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };
}
