/*
 * Searches VK videos for a query given at creation and shows them in a list that loads more pages
 * as the user scrolls near the end. onActivityCreated, onInitVK or a VK auth callback starts the
 * first search, and onScroll then drives paging. Each page goes through runGetVideo, which builds
 * the search parameters and hands the request to an overload that runs it and appends the results
 * to the adapter. The paging fields are shared between onScroll and the request callbacks, and
 * setVideoType and restartSearch reset them before searching again. A long press opens a
 * contextual action mode where the checked videos can be added to the user's list through a batch
 * request, or sent to the music service for download.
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
import com.renrovan.tubik.ui.adapter.VKSearchVideoPlaylistAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

public class VKSearchVideoPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private String mQuery;

    /**
     * The list's checked positions are the only record of what is selected in action mode, so the
     * action callbacks read them directly from here.
     */
    private ListView lv;
    private VKSearchVideoPlaylistAdapter mAdapter;

    /**
     * Non-null only while the contextual action mode is open, and item clicks use this to choose
     * between playing a video and toggling its selection.
     */
    private ActionMode mActionMode;

    private ProgressBar pbLoad;

    /**
     * Counts retries and re-authorizations across all requests made by this fragment, and the
     * error handler compares it to MAX_TRY.
     */
    private int mTryCount;
    private TextView tvNotFound;

    /**
     * How many rows may remain below the visible ones before onScroll asks for the next page.
     */
    private int mVisibleThreshold = 5;
    /**
     * Zero-based page index, used to compute the request offset as page times
     * Const.VK_TOTAL_ITEMS.
     */
    private int mCurrentPage = 0;
    /**
     * Item count seen when the last page arrived, so onScroll can tell when the adapter has grown.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because the first page is requested outside onScroll, so the first growth of the
     * list is treated as that page arriving.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;

    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Recomputed from the total count in each non-empty response, and compared against
     * mCurrentPage + 1 to detect the last page.
     */
    private int mTotalPageCount = 1;

    /**
     * The query is stored in the arguments under "query" and read back in onViewCreated.
     */
    public static Fragment newInstance(final String query) {
        Fragment fragment = new VKSearchVideoPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vk_video_playlist, container, false);
        if(rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);

            mAdapter = new VKSearchVideoPlaylistAdapter(getActivity(), R.layout.row_vk_video_item);
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lv.setOnScrollListener(this);
        // The query has to be set before any search runs, and onActivityCreated comes after this
        // callback.
        mQuery = getArguments().getString("query");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment as the app's current play fragment, and onResume does it again
        // when the fragment returns.
        mApp.setCurrentPlayFragment(this);

        // run authentication in Last.fm
        if(mApp.isSyncLastFM() && mApp.getLastFMSession() == null) {
            mApp.runLastFMAuth();
        }

        // Runs the first search here only when VK sync is on. Otherwise the list stays empty, and
        // onResume's recheckVKInit handles the connection.
        if(mApp.isSyncVK()) {
            runSearch();
        }

        mAdapter.setOnItemClickListener(new VKSearchVideoPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick( int position) {
                // A long press outside action mode starts it, vibrates and checks the pressed row.
                // Inside action mode a long press does nothing.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiVideo video) {
                // Outside action mode a tap plays the video and updates the activity's action
                // list. Inside it, a tap toggles the row's selection instead.
                if (mActionMode == null) {
                    VKApiVideoTools.play(video, getActivity());
                    if(getActivity() != null)
                        ((BaseActivity)getActivity()).updateActionList(video);
                } else {
                    checkListViewActionItem(position);
                }
            }

            private void checkListViewActionItem(int position) {
                SparseBooleanArray checkedItems = lv.getCheckedItemPositions();

                if(checkedItems != null) {
                    // Toggles the row by inverting its stored state, so a position absent from the
                    // array counts as unchecked and becomes checked.
                    boolean checked = !checkedItems.get(position);
                    lv.setItemChecked(position, checked);

                    // Removing unchecked entries keeps the array size equal to the number of
                    // checked rows. Both the title count and the close test depend on that.
                    if(!checked)
                        lv.getCheckedItemPositions().delete(position);

                    checkedItems = lv.getCheckedItemPositions();
                    // Unchecking the last selected row closes the mode, and otherwise the title
                    // shows the current count, for example "3 " followed by the selected string.
                    if (checkedItems.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checkedItems.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mApp != null)
            mApp.setCurrentPlayFragment(this);

        recheckVKInit();
    }

    @Override
    protected void onInitVK() {
        // Starts the search once the base class reports VK initialization.
        super.onInitVK();

        runSearch();
    }

    private void recheckVKInit() {
        // Acts only while the list is empty, so returning to a fragment that already shows results
        // makes no new auth or search attempt.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            if(mApp.isSyncVK()) {
                // With sync on but the SDK not yet initialized, this registers the listener before
                // runVKAuth so the result is caught. Success runs the search, and a credentials
                // request asks about a direct connection.
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runSearch();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // This error code gets a fixed localized message. Other failures show
                            // the SDK's message only if it is non-null.
                            if(error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if(getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                            }
                            else {
                                String auth_message = error.errorMessage;
                                if (auth_message != null && getActivity() != null)
                                    Toast.makeText(getActivity(), auth_message, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onVKAuthNeedCredentials() {
                            confirmConnectToVKDirect();
                        }
                    });
                    mApp.runVKAuth();
                }
            }
            else {
                // With VK sync off, the user is asked to connect directly instead.
                confirmConnectToVKDirect();
            }
        }
    }

    private void runSearch() {
        // Hides the not-found label left from an earlier empty search before requesting the first
        // page.
        tvNotFound.setVisibility(View.GONE);
        runGetVideo();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // if it’s still loading, checking if the dataset count has changed; if so, no longer loading and updating count
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;

            // If the page size were 100 and the total 250, mTotalPageCount is 3. After the third
            // page arrives mCurrentPage is 3, 3 + 1 > 3 holds, and paging stops with one more
            // request issued here.
            if((mCurrentPage + 1) > mTotalPageCount) {
                mLastPage = true;
                runGetVideo();
            }
        }

        // if it isn’t currently loading, checks if it’s time to retrieve more; totalItemCount will be less than or equal to the last item in the list
        // is the difference between the total number of items in the list and the last visible view item less than or equal to the threshold value?
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
            runGetVideo();
            mLoading = true;
        }
    }

    protected void runGetVideo() {
        try {
            // Both progress indicators are shown here, and the request callbacks hide them on
            // completion or error.
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            // The offset comes from the page index, so page 2 with a page size of 100 asks for
            // items 200 to 299.
            VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            int filterValue = mApp.getVKVideoTypePosition();
            // Position 0 means no filter, so the parameter is left out.
            if(filterValue != 0) {
                vkParameters.put(VKApiConstEx.FILTERS, getSearchFilter(filterValue));
            }
            vkParameters.put("q", mQuery);

            // Any exception while building or starting the request is logged rather than thrown.
            // The progress indicators shown above then stay visible.
            VKRequest request = VKApi.videos().search(vkParameters);
            runGetVideo(request);
        } catch(Exception ex) {
            if(getActivity() != null)
                Logger.error(getActivity(), ex);
        }
    }

    /**
     * Maps video-type positions 1 to 5 to search filter strings. Any other value yields an empty
     * string.
     */
    private String getSearchFilter(int filterValue) {
        String filter;

        switch (filterValue) {
            case 1:
                filter = "mp4";
                break;
            case 2:
                filter = "youtube";
                break;
            case 3:
                filter = "short";
                break;
            case 4:
                filter = "long";
                break;
            case 5:
                filter = "vimeo";
                break;
            default:
                filter = "";
                break;
        }

        return filter;
    }

    /**
     * Runs the request only when the SDK is initialized and holds an access token. Otherwise
     * recheckVKInit is called, and no page is loaded.
     */
    private void runGetVideo(final VKRequest request) {
        try {
            if (VKSdk.instance() != null && VKSdk.getAccessToken() != null) {
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    // Limit shared by the retry branch and the re-authorization branch, compared
                    // against the fragment-wide mTryCount.
                    public static final int MAX_TRY = 3;

                    @Override
                    public void onComplete(VKResponse response) {
                        // Only a VKVideoArray result is handled, and any other parsed model just
                        // hides the progress.
                        if (response.parsedModel instanceof VKVideoArray) {
                            VKVideoArray vkVideoList = (VKVideoArray) response.parsedModel;

                            int videoCount = vkVideoList.size();
                            if(videoCount > 0) {

                                // getCount is the total the server reports, while size is only the
                                // items in this page. The total sets the page count, so 250 with a
                                // page size of 100 gives 250 / 100 + 1 = 3.
                                mTotalItemsCount = vkVideoList.getCount();
                                mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;

                                // Results are dropped if the view is gone or the fragment is
                                // detached, since the adapter would not be shown.
                                if (getView() != null && isAdded()) {
                                    for (VKApiVideo video : vkVideoList) {
                                        mAdapter.add(video);
                                    }
                                }
                            } else {
                                // An empty page shows "not found" only when nothing was loaded
                                // before, so a short final page leaves earlier results visible.
                                if(mAdapter.getCount() == 0)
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
                        // Uses the nested API error when the SDK supplies one, because its code
                        // and message are the ones parse checks.
                        if (error.apiError == null) {
                            parse(error);
                        }
                        else {
                            parse(error.apiError);
                        }
                    }

                    // parse video error
                    private void parse(VKError error) {
                        final String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 6 is resent through resendLater with the same request object until
                        // mTryCount reaches MAX_TRY. Past that it falls through to the toast.
                        if(error.errorCode == 6 && mTryCount < MAX_TRY) {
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
                            // Code 5 starts VK authorization, but only while the try count is
                            // below the limit. Once the limit is reached it returns silently,
                            // without a toast.
                            if (error.errorCode == 5) {
                                if(mTryCount >= MAX_TRY)
                                    return;
                                VKSdk.authorize(Const.VK_SCOPE, true, false);
                                mTryCount++;
                            }

                            if(getActivity() != null)
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } else {
                recheckVKInit();
            }
        } catch(Exception ex) {
            if(getActivity() != null)
                Logger.error(getActivity(), ex);
        }
    }

    /**
     * Stores the new filter position and resets the adapter and all paging state before searching.
     * The same reset is repeated in restartSearch.
     */
    public void setVideoType(Integer position) {
        mApp.setVKVideoTypePosition(position);
        mAdapter.clear();
        mCurrentPage = 0;
        mPreviousTotal = 0;
        mLoading = true;
        mLastPage = false;
        runSearch();
    }

    public void restartSearch() {
        // set default categories
        mApp.setVKVideoTypePosition(0);
        mAdapter.clear();
        mCurrentPage = 0;
        mPreviousTotal = 0;
        mLoading = true;
        mLastPage = false;
        runSearch();
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_video_search_menu, menu);

            MenuItem itemDownloadVideo = menu.findItem(R.id.action_download);
            if(itemDownloadVideo != null) {
                // The download action is shown only when the app allows downloads.
                itemDownloadVideo.setVisible(mApp.isCanDownload());
            }

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_favorite:
                    if (mAdapter != null) {
                        // Collects the adapter items at the checked positions. These are all
                        // checked rows, because unchecked entries are removed as they are toggled.
                        SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
                        if(checkedItems != null) {
                            VKVideoArray list = new VKVideoArray();
                            for (int i = 0; i < checkedItems.size(); i++) {
                                int key = checkedItems.keyAt(i);
                                VKApiVideo track = mAdapter.getItem(key);
                                list.add(track);
                            }
                            // Adding runs in VKAddVideoTask, and the mode closes at once without
                            // waiting for the result.
                            VKAddVideoTask task = new VKAddVideoTask();
                            task.execute(list.toArray(new VKApiVideo[list.size()]));
                        }
                    }
                    // Action picked, so close the CAB
                    mode.finish();
                    result = true;
                    break;
                case R.id.action_download:
                    SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
                    if(checkedItems != null) {
                        for (int i = 0; i < checkedItems.size(); i++) {
                            int key = checkedItems.keyAt(i);

                            // Skips positions stored as unchecked, and only direct videos are sent
                            // to MusicService as a DOWNLOAD intent with their URI, title and video
                            // flag.
                            if (checkedItems.get(key)) {
                                VKApiVideo video = (VKApiVideo)lv.getItemAtPosition(key);
                                Intent serviceIntent = new Intent(mApp, MusicService.class);
                                serviceIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if(video != null) {
                                    if(VKApiVideoTools.isDirect(video)) {
                                        serviceIntent.putExtra("track_uri", VKApiVideoTools.getPath(video));
                                        serviceIntent.putExtra("track_name", video.title);
                                        serviceIntent.putExtra("is_video", true);
                                        mApp.startService(serviceIntent);
                                    }
                                    else {
                                        // Videos that are not direct get a toast naming their
                                        // type, since only direct files are downloaded.
                                        String ext = VKApiVideoTools.getType(video);
                                        Toast.makeText(getActivity(), getString(R.string.only_mp4, ext), Toast.LENGTH_SHORT).show();

                                        if(checkedItems.size() == 0)
                                            mActionMode.finish();
                                    }
                                }
                            }
                        }
                    }

                    // Action picked, so close the CAB
                    mode.finish();
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks and refreshes the rows so no selection highlight stays. Setting
            // mActionMode to null lets the next long press open a new mode.
            if(lv.getCheckedItemPositions() != null)
                lv.getCheckedItemPositions().clear();

            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();

            mActionMode = null;
        }
    };

    /**
     * Adds the given videos to the user's VK video list with a single batch request. mSuccess
     * records the outcome of the last callback or exception.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                ArrayList<VKRequest> requestList = new ArrayList<>();
                for(VKApiVideo video : params) {
                    // One add request per video, identified by video id and owner id, and all are
                    // sent together in the batch.
                    VKParameters vkParameters = VKUtil.paramsFrom("video_id", video.id);
                    vkParameters.put("owner_id", video.owner_id);

                    VKRequest vkRequest = VKApi.videos().add(vkParameters);
                    requestList.add(vkRequest);
                }

                VKBatchRequest vkBatchRequest = new VKBatchRequest(requestList.toArray(new VKRequest[requestList.size()]));
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        mSuccess = false;
                        if (error.apiError == null) {
                            parse(error);
                        }
                        else {
                            parse(error.apiError);
                        }
                    }

                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);
                        mSuccess = true;
                        if(getActivity() != null) {
                            // On success the host activity's result is set to RESULT_OK, and a
                            // confirmation toast is shown.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_video_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    // parse video error
                    private void parse(VKError error) {
                        final String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5 starts VK authorization and cancels this task. Every error also
                        // shows its code and message if the fragment is still attached.
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddVideoTask.this.cancel(true);
                        }
                        if(getActivity() != null)
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }

                });
            } catch (Exception ex) {
                mSuccess = false;
                if(getActivity() != null)
                    Logger.error(getActivity(), ex);
            }
            return null;
        }
    }

}
