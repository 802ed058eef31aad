/*
 * Shows the user's VK video list in a paged ListView and lets the user play, download or delete
 * videos from it. The first page is requested from onActivityCreated, onInitVK or a successful VK
 * sign-in started in onResume; after that, onScroll asks runGetVideoList for the next page
 * whenever the user nears the bottom. runGetVideo shows progress, runs the request and appends the
 * returned videos to the adapter, retrying on the server's rate-limit error. A long press opens an
 * action mode in which taps toggle row checks, and its menu either sends direct videos to
 * MusicService for download or removes checked rows and deletes them on the server in one batch.
 */
package com.renrovan.tubik.ui.fragment;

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
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKApiVideoTools;
import com.renrovan.tubik.tools.vk.VKVideoArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.VKMyVideo;
import com.renrovan.tubik.ui.adapter.VKVideoPlaylistAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

public class VKVideoPlaylistFragment extends BaseFragment
        implements AbsListView.OnScrollListener {
    /**
     * Number of rows left below the visible area at or under which onScroll requests the next
     * page.
     */
    private final int mVisibleThreshold = 5;
    /**
     * Pages received so far, bumped in onScroll each time the row count grows while a request is
     * pending.
     */
    private int mCurrentPage = 0;
    /**
     * Row count seen at the last page arrival; a larger totalItemCount in onScroll means a new
     * page has landed.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true so the first page, requested outside onScroll, is counted when its rows arrive
     * instead of onScroll firing a second request.
     */
    private boolean mLoading = true;
    /**
     * Set once mCurrentPage + 1 passes mTotalPageCount, which stops onScroll from requesting more
     * pages.
     */
    private boolean mLastPage = false;
    private ListView lv;
    private VKVideoPlaylistAdapter mAdapter;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private ActionMode mActionMode;
    /**
     * Shared by the rate-limit retry and the re-authorize path in runGetVideo's error handler.
     */
    private int mTryCount;
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Recomputed on each non-empty page as the server's total divided by the page size, plus one.
     * For example, with a page size of 100 and 250 videos, 250 / 100 + 1 = 3.
     */
    private int mTotalPageCount = 1;

    public static VKVideoPlaylistFragment newInstance() {
        return new VKVideoPlaylistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter is created and bound here, before onViewCreated attaches the scroll listener
        // that reads its row count.
        View rootView = inflater.inflate(
                R.layout.fragment_vk_video_playlist, container, false);
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mAdapter = new VKVideoPlaylistAdapter(getActivity(),
                    R.layout.row_vk_video_item);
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
        // Registers this fragment with the app before any auth or loading starts.
        mApp.setCurrentPlayFragment(this);
        if (mApp.isSyncLastFM() && mApp.getLastFMSession() == null) {
            mApp.runLastFMAuth();
        }
        if (mApp.isSyncVK()) {
            runGetVideoList();
        }

        mAdapter.setOnItemClickListener(new VKVideoPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press only starts selection mode; while the mode is open, long presses do
                // nothing.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity())
                            .startSupportActionMode(mActionModeCallback);

                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiVideo video) {
                // Outside selection mode a tap plays the video; inside it the tap toggles the
                // row's check.
                if (mActionMode == null) {
                    VKApiVideoTools.play(video, getActivity());
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row's check and keeps the action mode title in step with the number of
            // checked rows, closing the mode when none remain. getCheckedItemPositions is null
            // when the list has no choice mode, and then nothing changes.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checkedState = false;
                    if (!positions.get(position)) {
                        checkedState = true;
                    }
                    lv.setItemChecked(position, checkedState);
                    // Unchecking still leaves the position in the array as a false entry, so the
                    // entry is deleted to let size() count only checked rows; the delete action
                    // also relies on every remaining key being checked.
                    if (!checkedState) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size() + " "
                                + getString(R.string.selected));
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
        }
        // Only an empty list triggers a sign-in or connect prompt, so returning to a filled list
        // does nothing here.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                // Sign-in runs only when the SDK has no instance yet; its success callback loads
                // the first page.
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetVideoList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The empty-response code gets a localized message; any other failure
                            // shows the SDK's own text, if there is one. Both are skipped once the
                            // fragment is detached.
                            if (error.errorCode
                                    == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.vk_direct_auth_empty_response),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String errors = error.errorMessage;
                                if (errors != null && getActivity() != null) {
                                    Toast.makeText(getActivity(), errors,
                                            Toast.LENGTH_LONG).show();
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

    @Override
    protected void onInitVK() {
        // Called by the base fragment once VK is ready, so the first page is loaded then.
        super.onInitVK();
        runGetVideoList();
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_my_video_playlist_menu, menu);
            final MenuItem item = menu.findItem(R.id.action_download);
            if (item != null) {
                // The download action is shown only when the app reports that downloading is
                // allowed.
                item.setVisible(mApp.isCanDownload());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            Intent intent;
            switch (item.getItemId()) {
                case R.id.action_download:
                    SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
                    if (checkedItemPositions != null) {
                        // Walks every key in the checked array but acts only on those whose value
                        // is true.
                        for (int i = 0; i < checkedItemPositions.size(); i++) {
                            int itemPosition = checkedItemPositions.keyAt(i);
                            if (checkedItemPositions.get(itemPosition)) {
                                VKApiVideo video = (VKApiVideo) lv.getItemAtPosition(itemPosition);
                                intent = new Intent(mApp, MusicService.class);
                                intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (video != null) {
                                    // Only direct videos are sent to MusicService with their path,
                                    // title and a video flag; for the others the user is shown a
                                    // message naming the video's type.
                                    if (VKApiVideoTools.isDirect(video)) {
                                        intent.putExtra("track_uri",
                                                VKApiVideoTools.getPath(video));
                                        intent.putExtra("track_name",
                                                video.title);
                                        intent.putExtra("is_video", true);
                                        mApp.startService(intent);
                                    } else {
                                        String type = VKApiVideoTools.getType(video);
                                        Toast.makeText(getActivity(),
                                                getString(R.string.only_mp4, type),
                                                Toast.LENGTH_SHORT).show();
                                        if (checkedItemPositions.size() == 0) {
                                            mActionMode.finish();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    mode.finish();
                    result = true;
                    break;
                case R.id.action_del:
                    if (mAdapter != null) {
                        checkedItemPositions = lv.getCheckedItemPositions();
                        if (checkedItemPositions != null) {
                            VKVideoArray list = new VKVideoArray();
                            // Keys come back in ascending order and each removal moves later rows
                            // up by one, so the key is reduced by the number already removed. With
                            // rows 2 and 5 checked, row 2 is removed first and row 5 is then found
                            // at 5 - 1 = 4.
                            for (int i = 0; i < checkedItemPositions.size(); i++) {
                                int itemPosition = checkedItemPositions.keyAt(i);
                                VKApiVideo video = mAdapter.getItem(itemPosition - i);
                                list.add(video);
                                mAdapter.remove(video);
                            }
                            // The rows are removed from the adapter before the server is asked to
                            // delete them.
                            runDeleteVideoTask(list);
                        }
                    }
                    mode.finish();
                    result = true;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the checks and refreshing the adapter redraws rows without their highlight;
            // nulling mActionMode sends taps back to play and lets a long press open a new mode.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // A larger row count while loading means the requested page has arrived. With 3 pages, the
        // first arrival gives page 1 (2 > 3 is false), the second gives page 2, and the third
        // gives page 3, where 4 > 3 marks the last page.
        if (mLoading && (totalItemCount > mPreviousTotal)) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;

            if ((mCurrentPage + 1) > mTotalPageCount) {
                mLastPage = true;
            } else {
                mLastPage = false;
            }
        }

        if (!mLastPage && !mLoading) {
            // The left side minus firstVisibleItem is the number of rows below the screen, so with
            // a threshold of 5 a request is made once five or fewer rows remain hidden. mLoading
            // is set at once so that further scroll events do not send the same request again.
            if (totalItemCount - visibleItemCount <= (firstVisibleItem + mVisibleThreshold)) {
                runGetVideoList();
                mLoading = true;
            }
        }
    }

    protected void runGetVideoList() {
        try {
            // The rows loaded, less those deleted since, as the server shifts later videos up.
            VKParameters vkParameters = VKUtil.paramsFrom(
                    "offset",
                    String.valueOf(mAdapter.getCount()));
            // Each request asks for one page of Const.VK_TOTAL_ITEMS videos starting at the
            // offset.
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            VKRequest request = VKApi.videos().get(vkParameters);
            runGetVideo(request);
        } catch (Exception ex) {
            // Failures while building the request are only logged, and only while the fragment is
            // attached.
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    private void runGetVideo(final VKRequest request) {
        // Progress is shown and the not-found text hidden before the request runs; both completion
        // paths hide the progress again.
        showActionBarProgress();
        pbLoad.setVisibility(View.VISIBLE);
        tvNotFound.setVisibility(View.GONE);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            public static final int MAX_TRY = 3;

            @Override
            public void onComplete(VKResponse response) {
                // Only a parsed video array is handled; any other model leaves the list unchanged
                // and only clears the progress.
                if (response.parsedModel instanceof VKVideoArray) {
                    VKVideoArray vkVideoList = (VKVideoArray) response.parsedModel;
                    if (vkVideoList.size() > 0) {
                        // The server's total comes from the array's count, not from the number of
                        // rows in this page.
                        mTotalItemsCount = vkVideoList.getCount();
                        mTotalPageCount = mTotalItemsCount / Const.VK_TOTAL_ITEMS + 1;
                        // Rows are added only while the fragment still has its view, so a page
                        // that arrives after the view is gone is dropped.
                        if (getView() != null && isAdded()) {
                            for (VKApiVideo video : vkVideoList) {
                                mAdapter.add(video);
                            }
                        }
                    } else {
                        // An empty page shows the not-found text only when no rows were loaded
                        // before.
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
                // The nested API error is used when present, so codes such as 5, 6 and 15 are read
                // from the server's reply.
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
            }

            private void parse(VKError error) {
                String errMessage = String.format("Error %d: %s", error.errorCode,
                        error.errorMessage);
                // Error 6 retries the same request after a 3-second delay, at most MAX_TRY times.
                // mTryCount belongs to the fragment and is never reset, so retries are shared
                // across all requests for the fragment's lifetime.
                if (error.errorCode == 6 && mTryCount < MAX_TRY) { // too many requests per second
                    resendLater(new Runnable() {
                        @Override
                        public void run() {
                            runGetVideo(request);
                        }
                    });
                    mTryCount++;
                } else {
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    if (error.errorCode == 5) { // authorization failed
                        // Once the shared counter has reached MAX_TRY, an auth failure returns at
                        // once with no new sign-in and no message.
                        if (mTryCount >= MAX_TRY) {
                            return;
                        }
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                        mTryCount++;
                    }
                    // Access-denied errors get an extra explanation only when the host activity is
                    // VKMyVideo.
                    if (error.errorCode == 15
                            && getActivity() instanceof VKMyVideo) {
                        errMessage = String.format("%s. %s", errMessage,
                                getString(R.string.vk_access_denied));
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    protected void runDeleteVideoTask(VKVideoArray params) {
        try {
            ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
            // One delete request is built per video, keyed by the video's id and owner id, and all
            // of them are sent together as one batch.
            for (VKApiVideo video : params) {
                VKParameters vkParameters = VKUtil.paramsFrom("video_id", video.id);
                vkParameters.put("owner_id", video.owner_id);
                VKRequest vkRequest = VKApi.videos().delete(vkParameters);
                requests.add(vkRequest);
            }
            VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new
                    VKRequest[requests.size()]));
            // Only errors are handled; on success nothing more happens because the rows were
            // removed earlier.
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
                    String errMessage = String.format("Error %d: %s", error.errorCode,
                            error.errorMessage);
                    // Unlike the load handler, an auth failure here starts sign-in again with no
                    // retry limit, and the message is always shown while the fragment is attached.
                    if (error.errorCode == 5) { // authorization failed
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {
            // Errors while building the batch are logged at error level, and only while the
            // fragment is attached.
            if (getActivity() != null) {
                Logger.error(getActivity(), ex);
            }
        }
    }
}
