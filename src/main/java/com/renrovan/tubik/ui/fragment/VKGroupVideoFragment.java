/*
 * Shows a paged list of VK videos for one user or community, loads further pages as the list nears
 * its end, and lets the user play, add or download selected items. newInstance stores the owner id
 * and community flag as arguments, and onViewCreated reads them before the first request.
 * runGetVideoList builds a videos.get request for the current page, and runGetVideo executes it
 * and appends the results to the adapter. The scroll listener and the request callbacks share the
 * paging fields, and a page counts as received only once the list grows. A long press opens an
 * action mode whose menu acts on the list's checked positions.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.renrovan.tubik.ui.adapter.VKGroupVideoAdapter;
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
 * Acts as its own scroll listener, attached in onViewCreated once the list exists.
 */
public class VKGroupVideoFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private VKGroupVideoAdapter mAdapter;
    /**
     * Counts rate-limit retries and re-authorizations across every request of this fragment and is
     * compared against MAX_TRY; it only ever grows.
     */
    private int mTryCount;
    /**
     * Non-null while the selection mode is open; while it is set, item taps toggle selection
     * instead of playing, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private TextView tvNotFound;
    private ListView lv;
    private ProgressBar pbLoad;
    /**
     * Owner id without a sign; runGetVideoList prefixes a minus when mIsCommunity is set.
     */
    private String mId;
    private boolean mIsCommunity;

    /**
     * The keys "id" and "community" must match the ones read in onViewCreated; for example
     * newInstance("123", true) leads to owner_id "-123" in the request.
     */
    public static Fragment newInstance(String id, boolean isCommunity) {
        Fragment fragment = new VKGroupVideoFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("community", isCommunity);
        fragment.setArguments(args);
        return fragment;
    }

    public VKGroupVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vk_video_playlist, container, false);
        // The later lifecycle methods use lv and mAdapter directly, so they rely on this branch
        // having run.
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mAdapter = new VKGroupVideoAdapter(getActivity(), R.layout.row_vk_video_item);
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // Read here, before onActivityCreated, so mId and mIsCommunity are already set when
            // the first load builds its parameters.
            mId = getArguments().getString("id");
            mIsCommunity = getArguments().getBoolean("community", false);
        }
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp.setCurrentPlayFragment(this);
        // Loads at once only when VK sync is on; otherwise the list stays empty until onResume's
        // recheckVKInit offers a direct connection.
        if (mApp.isSyncVK()) {
            runGetVideoList();
        }
        mAdapter.setOnItemClickListener(new VKGroupVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // Only the first long press opens the mode, vibrates and selects the row; further
                // long presses do nothing while the mode is open.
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
                    checkListViewActionItem(position);
                }
            }

            // Toggles one row and deletes unchecked keys, so the array's size equals the number of
            // checked rows; for example, with rows 2 and 5 checked, tapping 5 leaves size 1, and
            // tapping 2 after that brings it to 0 and finishes the mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    @Override
    protected void onInitVK() {
        super.onInitVK();
        // Runs when the base class reports VK as initialized and loads the page given by
        // mCurrentPage.
        runGetVideoList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
        }
        // Runs on every resume, so an empty list gets another chance to authorize or connect after
        // returning to the screen.
        recheckVKInit();
    }

    /**
     * Acts only while the list is empty. With sync on and no SDK instance, it registers an auth
     * listener and starts authorization, so loading waits for onVKAuthSuccess. With sync on and an
     * SDK instance present, it does nothing. With sync off, it asks for a direct connection.
     */
    private void recheckVKInit() {
        if (mAdapter != null && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetVideoList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The special empty-response code gets a localized text; any other
                            // failure shows the server message, and a null message shows nothing.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String msg = error.errorMessage;
                                if (msg != null && getActivity() != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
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

    // --------------   реализация подгрузки   ------------------

    private final int mVisibleThreshold = 5;
    /**
     * mCurrentPage counts pages already received and mPreviousTotal the row count when the last
     * page arrived. mLoading starts true, so the first scroll callback waits for the initial load
     * instead of asking for a second page; mVisibleThreshold is how many rows from the end the
     * next load starts.
     */
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private boolean mLastPage = false;
    /**
     * Starts at one page size and is replaced by the server's total on each non-empty response.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading) {
            // A rise in the row count marks the pending page as received; for example, with
            // mTotalPageCount 3, the second page makes mCurrentPage 2 and 3 > 3 is false, while
            // the third makes 4 > 3 and sets mLastPage.
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                mLastPage = mCurrentPage + 1 > mTotalPageCount;
            }
        }
        // Loads when the rows below the visible ones number at most the threshold; for example,
        // with 100 rows, 10 visible and first visible 85, 90 <= 90 starts the next page.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            runGetVideoList();
            // Set after the call so no second page is requested until the list grows or an error
            // clears the flag.
            mLoading = true;
        }
    }

    // ------------------------------------------------------------

    protected void runGetVideoList() {
        try {
            // The offset is pages received times page size; with a page size of 100 and
            // mCurrentPage 2 the request asks for offset 200, count 100.
            VKParameters vkParameters = VKUtil.paramsFrom
                    ("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            if (mId != null && mId.length() > 0) {
                // Without an id the owner_id parameter is left out entirely; community ids are
                // sent negative.
                vkParameters.put("owner_id", mIsCommunity ? "-" + mId : mId);
            }
            VKRequest request = VKApi.videos().get(vkParameters);
            runGetVideo(request);
        } catch (Exception ex) {
            // Failures while building the request are only logged; no message reaches the user.
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    private void runGetVideo(final VKRequest request) {
        // Without an SDK instance or token the request is dropped, and recheckVKInit may start
        // authorization, but only if the list is still empty.
        if (VKSdk.instance() == null || VKSdk.getAccessToken() == null) {
            recheckVKInit();
            return;
        }
        showActionBarProgress();
        // The spinner is shown and the not-found text hidden before each request, and both are
        // settled again in onComplete or onError.
        pbLoad.setVisibility(View.VISIBLE);
        tvNotFound.setVisibility(View.GONE);
        request.executeWithListener(new VKRequest.VKRequestListener() {

            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {

                // A response not parsed as a VKVideoArray changes nothing but hides the progress.
                if (response.parsedModel instanceof VKVideoArray) {

                    VKVideoArray vkVideoList = (VKVideoArray) response.parsedModel;
                    if (vkVideoList.size() > 0) {
                        mTotalItemsCount = vkVideoList.getCount();
                        // Pages are derived by integer division plus one; for example, a total of
                        // 250 with a page size of 100 gives 250 / 100 + 1 = 3.
                        mTotalPageCount = mTotalItemsCount / Const.VK_TOTAL_ITEMS + 1;
                        // Rows are appended only while the fragment is attached with a view,
                        // though the totals above are updated either way.
                        if (getView() != null && isAdded()) {
                            for (VKApiVideo video : vkVideoList) {
                                mAdapter.add(video);
                            }
                        }
                    } else if (mAdapter.getCount() == 0) {
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                }
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(VKError error) {
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                // Prefers the nested API error when present, since its code is what parse switches
                // on.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            private void parse(VKError error) {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                // 6: too many requests per second, retry after a pause
                if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetVideo(request);
                        }
                    });
                    // Incremented when the retry is posted, before it runs.
                    mTryCount++;
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    switch (error.errorCode) {
                        // 5: authorization failed
                        case 5:
                            // Re-authorization is limited by the same counter as the retries; past
                            // the limit it returns without a toast.
                            if (mTryCount < MAX_TRY) {
                                VKSdk.authorize(Const.VK_SCOPE, true, false);
                                mTryCount++;
                            } else {
                                return;
                            }
                            break;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.context_vk_group_video_playlist_menu, menu);
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if (downloadItem != null) {
                // Download is offered only when the app allows downloading.
                downloadItem.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false leaves the menu as onCreateActionMode built it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.action_favorite:
                    if (mAdapter != null) {
                        // Every key here is a checked row, since checkListViewActionItem deletes
                        // unchecked ones, so each key is taken without testing its value.
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKVideoArray list = new VKVideoArray();
                            for (int i = 0; i < checked.size(); i++) {
                                int pos = checked.keyAt(i);
                                VKApiVideo track = mAdapter.getItem(pos);
                                list.add(track);
                            }
                            VKAddVideoTask task = new VKAddVideoTask();
                            // The selected videos go to VKAddVideoTask as an array, and the mode
                            // is finished right after starting it, without waiting for the result.
                            task.execute(list.toArray(new VKApiVideo[list.size()]));
                        }
                    }
                    mode.finish();
                    handled = true;
                    break;

                case R.id.action_download:
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);
                            // Keys whose value is false are skipped here.
                            if (positions.get(key)) {
                                VKApiVideo video = (VKApiVideo) lv.getItemAtPosition(key);
                                Intent downloadIntent = new Intent(mApp, MusicService.class);
                                downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (video != null) {
                                    // Only direct videos are sent to MusicService with the
                                    // DOWNLOAD action, carrying the path, title and a video flag;
                                    // the others show a toast naming their type.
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
                    // Finishing the mode clears the selection through onDestroyActionMode.
                    mode.finish();
                    handled = true;
                    break;

            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            if (lv.getCheckedItemPositions() != null) {
                // Clearing and refreshing removes the checked highlight, and nulling mActionMode
                // makes taps play videos again.
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Turns the given videos into one videos.add request each, using each video's id and owner_id,
     * and sends them together as a single batch.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {

        /**
         * Set only by the batch listener callbacks or the catch block below, never through the
         * task's return value.
         */
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<>();
                for (VKApiVideo video : params) {
                    VKParameters vkParameters = VKUtil.paramsFrom("video_id", video.id);
                    vkParameters.put("owner_id", video.owner_id);
                    VKRequest vkRequest = VKApi.videos().add(vkParameters);
                    requests.add(vkRequest);
                }
                // The batch is started from doInBackground and runs asynchronously, so the
                // success result and toast are given from the listener's onComplete.
                VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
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
                        mSuccess = true;
                        if (getActivity() != null) {
                            // Marks the host activity's result as OK so the caller can tell a
                            // video was added.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_video_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        switch (error.errorCode) {
                            // 5: authorization failed
                            case 5:
                                // On an authorization failure it restarts VK authorization and
                                // cancels this task, then still shows the error toast below.
                                VKSdk.authorize(Const.VK_SCOPE, true, false);
                                cancel(true);
                                break;
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Failures while building the batch are logged and reported through mSuccess only.
                mSuccess = false;
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }
}
