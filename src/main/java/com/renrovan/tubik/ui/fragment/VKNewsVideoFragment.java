/*
 * Shows a VK news feed filtered to videos as a paged list, loads the next page as the user nears
 * the bottom, and lets the user play, add or download the entries. runGetVideoList builds a news
 * request that carries the cursor mNextFrom. runGetVideo sends it when the SDK has a token and
 * otherwise falls back to recheckVKInit. Its listener appends the videos, stores the next cursor
 * and clears mLoading, which onScroll checks before asking for more. A click on an entry with no
 * playable path fetches the full record through startPlay and runPlay. A long click opens a
 * multi-select action mode whose callback either starts VKAddVideoTask or sends download intents
 * to MusicService. Both request listeners share mTryCount for retries and re-authorisation.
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
import com.renrovan.tubik.tools.vk.VKNewsVideoArray;
import com.renrovan.tubik.tools.vk.VKVideoArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.VKWallVideoAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener in onViewCreated so that onScroll can drive
 * paging.
 */
public class VKNewsVideoFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private ListView lv;
    private VKWallVideoAdapter mAdapter;
    /**
     * Owner id read from the arguments; runGetVideoList prefixes it with "-" when mIsCommunity is
     * true.
     */
    private String mId;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private boolean mIsCommunity;
    /**
     * Retry and re-authorisation counter shared by the listeners in runPlay and runGetVideo, each
     * of which stops retrying once it reaches their MAX_TRY of 3.
     */
    private int mTryCount;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private final int mVisibleThreshold = 5;
    /**
     * Incremented after each completed list response; onScroll requests more only while it is at
     * most mTotalPageCount.
     */
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    /**
     * Starts true, so scrolling cannot start a second request before the first response clears it.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;
    /**
     * Replaced by the count reported in each non-empty response.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Derived from mTotalItemsCount in the list listener as count / page size + 1.
     */
    private int mTotalPageCount = 1;
    /**
     * Non-null while the selection mode is showing; item clicks then toggle selection instead of
     * playing.
     */
    private ActionMode mActionMode;
    /**
     * Cursor taken from the last response's next_from and sent back as start_from; null means no
     * cursor is sent.
     */
    public String mNextFrom;

    /**
     * The id and community flag travel in the arguments bundle and are read back in onViewCreated.
     */
    public static Fragment newInstance(String id, boolean isCommunity) {
        Fragment fragment = new VKNewsVideoFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("community", isCommunity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vk_video_playlist, container, false);

        // Views and adapter are assigned only when inflation returns a view; the other callbacks
        // use lv and mAdapter without checking.
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);

            // Creating the adapter here means it exists before onActivityCreated attaches the
            // click listener to it.
            mAdapter = new VKWallVideoAdapter(getActivity(), R.layout.row_vk_video_item);
            lv.setAdapter(mAdapter);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here, so mId and mIsCommunity are set before onActivityCreated can
        // call runGetVideoList.
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mIsCommunity = getArguments().getBoolean("community", false);
        }

        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment with the app as the current play fragment; onResume repeats
        // this.
        mApp.setCurrentPlayFragment(this);

        // Loads at once only when VK sync is on; otherwise the connect prompt comes from
        // recheckVKInit in onResume.
        if (mApp.isSyncVK()) {
            runGetVideoList();
        }

        mAdapter.setOnItemClickListener(new VKWallVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press starts selection mode only when none is open, gives haptic feedback
                // and selects the pressed row.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    // to select one item
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiVideo video) {
                if (mActionMode == null) {
                    // A video with a known path plays at once; otherwise its full record is
                    // fetched first to get the stream URLs.
                    if (VKApiVideoTools.getPath(video).length() > 0) {
                        VKApiVideoTools.play(video, getActivity());
                    } else {
                        startPlay(video, position);
                    }
                } else {
                    // to select one item
                    checkListViewActionItem(position);
                }
            }

            // Toggles the checked state of a row and updates the mode: when nothing is left
            // checked the mode finishes, otherwise the title shows the count, such as "2
            // selected".
            private void checkListViewActionItem(int position) {
                SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
                if (checkedItemPositions != null) {
                    boolean value = !checkedItemPositions.get(position);
                    lv.setItemChecked(position, value);
                    if (!value) {
                        // Unchecked keys are removed so that size() counts only checked rows;
                        // checking rows 1 and 4 and then unchecking 4 leaves a size of 1, not 2.
                        lv.getCheckedItemPositions().delete(position);
                    }
                    checkedItemPositions = lv.getCheckedItemPositions();
                    if (checkedItemPositions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checkedItemPositions.size() + " " +
                                getString(R.string.selected));
                    }
                }
            }
        });
    }

    /**
     * Asks video.get for this one video by its "owner_id_id" pair, e.g. owner 10 and id 20 give
     * "10_20"; any exception is logged only while an activity is attached.
     */
    private void startPlay(VKApiVideo video, int position) {
        try {
            VKParameters vkParameters = VKUtil.paramsFrom("offset", 0);
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            vkParameters.put("extended", 1);
            vkParameters.put("owner_id", video.owner_id);
            vkParameters.put("videos", video.owner_id + "_" + video.id);
            VKRequest request = VKApi.videos().get(vkParameters);
            runPlay(request, position);
        } catch (Exception ex) {
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    private void runPlay(final VKRequest request, final int position) {
        // Without an SDK instance and token the request is dropped and the connection is rechecked
        // instead.
        if (VKSdk.instance() != null && VKSdk.getAccessToken() != null) {

            request.executeWithListener(new VKRequest.VKRequestListener() {
                public static final int MAX_TRY = 3;

                @Override
                public void onComplete(VKResponse response) {
                    // Only a VKVideoArray result is handled; any other parsed model is ignored
                    // without a message.
                    if (response.parsedModel instanceof VKVideoArray) {
                        VKVideoArray vkVideoList = (VKVideoArray) response.parsedModel;
                        if (vkVideoList.size() > 0) {
                            if (getView() != null && isAdded()) {
                                // The unconditional break means only the first returned video is
                                // used: it is played and its stream fields are copied onto the row
                                // at position, the same item that onItemClick later passes to
                                // getPath.
                                loop:
                                for (VKApiVideo video : vkVideoList) {
                                    if (getActivity() != null) {
                                        VKApiVideoTools.play(video, getActivity());
                                        if (mAdapter != null) {
                                            mAdapter.getItem(position).player = video.player;
                                            mAdapter.getItem(position).external = video.external;
                                            mAdapter.getItem(position).mp4_240 = video.mp4_240;
                                            mAdapter.getItem(position).mp4_360 = video.mp4_360;
                                            mAdapter.getItem(position).mp4_480 = video.mp4_480;
                                            mAdapter.getItem(position).mp4_720 = video.mp4_720;
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    break loop;
                                }
                            }
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.result_is_empty, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onError(VKError error) {
                    // The nested apiError, when present, carries the API's own error code;
                    // otherwise the wrapper error is parsed.
                    if (error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                // For code 6 under the limit, the request is resent later and nothing is shown.
                // For code 5 under the limit, VK authorisation is started and the toast is still
                // shown. Once the limit is reached, code 5 returns silently while code 6 and every
                // other code show a toast. With mTryCount at 0, code 6 resends and leaves the
                // counter at 1.
                private void parse(VKError error) {
                    String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                    // 6: too many requests per second, 5: authorization failed
                    if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                        // The counter goes up now, before the resend runs.
                        resendLater(new Runnable() {
                            @Override
                            public void run() {
                                runPlay(request, position);
                            }
                        });
                        mTryCount++;
                        return;
                    } else if (error.errorCode == 5) {
                        if (mTryCount < MAX_TRY) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            mTryCount++;
                        } else {
                            return;
                        }
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            recheckVKInit();
        }
    }

    /**
     * Reloads the list once VK initialisation is reported through this hook.
     */
    @Override
    protected void onInitVK() {
        super.onInitVK();

        runGetVideoList();
    }

    /**
     * Re-registering and rechecking on resume means a list that is still empty retries the VK
     * connection each time the fragment comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
        }

        recheckVKInit();
    }

    /**
     * Acts only while the adapter is empty. With sync on and no SDK instance, it registers an auth
     * listener and starts authentication. With sync off, it asks the user to connect. With sync on
     * and an SDK instance present, it does nothing.
     */
    private void recheckVKInit() {
        if (mAdapter != null
                && mAdapter.getCount() == 0) {
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetVideoList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The empty direct-auth response gets its own message; for other
                            // failures the SDK message is shown only when there is one.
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

    /**
     * Required by the interface; paging relies on onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Loads the next page once the last item comes within mVisibleThreshold rows of the
        // bottom. With 40 items, 10 visible and the first visible at 25, 40 - 10 = 30 <= 25 + 5,
        // so a request starts. mLoading stays true until the request ends, which blocks repeat
        // calls while this one is in flight.
        if (!mLoading && mCurrentPage <= mTotalPageCount
                && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))) {
            runGetVideoList();
            // If runGetVideo finds no token and falls back to recheckVKInit, no listener runs, so
            // the flag stays true and scroll paging pauses until a later request completes.
            mLoading = true;
        }
    }

    /**
     * Builds a news request for one page of Const.VK_TOTAL_ITEMS entries filtered to videos, with
     * the owner id (community "42" becomes "-42") and the start_from cursor, then hands it to
     * runGetVideo. Exceptions are logged instead of propagated.
     */
    protected void runGetVideoList() {
        try {
            VKParameters vkParameters = VKUtil.paramsFrom("count", Const.VK_TOTAL_ITEMS);
            if (mId != null && mId.length() > 0) {
                vkParameters.put("user_id", mIsCommunity ? "-" + mId : mId); // community
            }
            vkParameters.put(VKApiConstEx.FILTERS, "video");
            // The first call has no cursor yet; later calls continue from the point the previous
            // response reported.
            if (mNextFrom != null) {
                vkParameters.put("start_from", mNextFrom);
            }

            final VKRequest request = VKApi.news().getVideoList(vkParameters);
            runGetVideo(request);
        } catch (Exception ex) {
            if (getActivity() != null) {
                Logger.debug(getActivity(), ex);
            }
        }
    }

    private void runGetVideo(final VKRequest request) {
        if (VKSdk.instance() != null && VKSdk.getAccessToken() != null) {
            // Both progress indicators are shown and the not-found text is hidden before sending;
            // both completion and error hide the indicators again.
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            request.executeWithListener(new VKRequest.VKRequestListener() {
                public static final int MAX_TRY = 3;

                @Override
                public void onComplete(VKResponse response) {
                    if (response.parsedModel instanceof VKNewsVideoArray) {
                        try {
                            // The cursor is read from the raw JSON; a response without next_from
                            // leaves the previous cursor in place.
                            if (response.json.has("response")) {
                                JSONObject jsonResponse = response.json.getJSONObject("response");
                                if (jsonResponse.has("next_from")) {
                                    mNextFrom = jsonResponse.getString("next_from");
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure drops the cursor, so the next request carries no
                            // start_from.
                            mNextFrom = null;
                            Logger.debug(VKNewsVideoFragment.class, e);
                        }

                        VKNewsVideoArray vkVideoList = (VKNewsVideoArray) response.parsedModel;
                        if (vkVideoList.size() > 0) {
                            mTotalItemsCount = vkVideoList.getCount();
                            // For a count of 250 and a page size of 100, integer division gives 2,
                            // and adding 1 gives 3 pages.
                            mTotalPageCount = mTotalItemsCount / Const.VK_TOTAL_ITEMS + 1;
                            // Rows are added only while the view exists and the fragment is
                            // attached, but the page counters below still advance.
                            if (getView() != null && isAdded()) {
                                for (VKApiVideo video : vkVideoList) {
                                    mAdapter.add(video);
                                }
                            }
                        } else {
                            // The not-found text appears only when nothing has been loaded at all;
                            // an empty later page leaves the list unchanged.
                            if (mAdapter.getCount() == 0) {
                                tvNotFound.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Runs for any completed response, whatever its type, and ends the load so
                    // that onScroll can trigger the next page.
                    hideActionBarProgress();
                    pbLoad.setVisibility(View.INVISIBLE);
                    mCurrentPage++;
                    mLoading = false;
                }

                @Override
                public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                    super.onProgress(progressType, bytesLoaded, bytesTotal);
                    // The SDK reports progress while a download runs, so the flag stays set until
                    // the request ends.
                    mLoading = true;
                }

                @Override
                public void onError(VKError error) {
                    // Clearing the flag on error lets the next scroll try again.
                    mLoading = false;
                    hideActionBarProgress();
                    pbLoad.setVisibility(View.INVISIBLE);
                    if (error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                // Same retry rules as the play listener, except that code 6 never shows a toast
                // here, even after the retry limit.
                private void parse(VKError error) {
                    String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                    // 6: too many requests per second, 5: authorization failed
                    if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                        resendLater(new Runnable() {
                            @Override
                            public void run() {
                                runGetVideo(request);
                            }
                        });
                        mTryCount++;
                        return;
                    } else if (error.errorCode == 5) {
                        if (mTryCount < MAX_TRY) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            mTryCount++;
                        } else {
                            return;
                        }
                    }
                    if (getActivity() != null && error.errorCode != 6) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            recheckVKInit();
        }
    }

    /**
     * Drives the multi-select mode opened by a long click; lv's checked positions hold the
     * selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_wall_video_playlist_menu, menu);

            // The download entry is shown only when the app reports that downloading is allowed.
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if (downloadItem != null) {
                downloadItem.setVisible(mApp.isCanDownload());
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
            switch (item.getItemId()) {
                // Every key in the checked map becomes one video for the add task; the mode then
                // closes, whether or not anything was collected.
                case R.id.action_favorite:
                    if (mAdapter != null) {
                        SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
                        if (checkedItemPositions != null) {
                            VKVideoArray list = new VKVideoArray();
                            for (int i = 0; i < checkedItemPositions.size(); i++) {
                                int pos = checkedItemPositions.keyAt(i);
                                VKApiVideo track = mAdapter.getItem(pos);
                                list.add(track);
                            }
                            VKAddVideoTask task = new VKAddVideoTask();
                            task.execute(list.toArray(new VKApiVideo[list.size()]));
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_download:
                    // Only rows still marked true are processed. Direct videos go to MusicService
                    // as a DOWNLOAD intent with the stream path, title and a video flag. Other
                    // types only produce a toast naming the type.
                    SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
                    if (checkedItemPositions != null) {
                        for (int i = 0; i < checkedItemPositions.size(); i++) {
                            int key = checkedItemPositions.keyAt(i);
                            if (checkedItemPositions.get(key)) {
                                VKApiVideo video = (VKApiVideo) lv.getItemAtPosition(key);
                                Intent downloadIntent = new Intent(mApp,
                                        MusicService.class);
                                downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
                                if (video != null) {
                                    if (VKApiVideoTools.isDirect(video)) {
                                        downloadIntent.putExtra("track_uri", VKApiVideoTools.getPath(video));
                                        downloadIntent.putExtra("track_name", video.title);
                                        downloadIntent.putExtra("is_video", true);
                                        mApp.startService(downloadIntent);
                                    } else {
                                        String videoType = VKApiVideoTools.getType(video);
                                        Toast.makeText(getActivity(),
                                                getString(R.string.only_mp4, videoType), Toast.LENGTH_SHORT)
                                                .show();
                                        if (checkedItemPositions.size() == 0) {
                                            mActionMode.finish();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Closing the mode here clears the selection through onDestroyActionMode.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Builds one video.add request per selected video and sends them all in a single batch;
     * success and failure are reported from the batch listener.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
                for (VKApiVideo video : params) {
                    // Each add request names the video by its id and owner id.
                    VKParameters vkParameters = VKUtil.paramsFrom("video_id", video.id);
                    vkParameters.put("owner_id", video.owner_id);
                    VKRequest vkRequest = VKApi.videos().add(vkParameters);
                    requests.add(vkRequest);
                }
                VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
                // The batch runs asynchronously, so doInBackground returns before it finishes.
                // The added message is therefore shown from the listener's onComplete.
                vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onError(VKError error) {
                        // Any batch error marks the task as failed before the error is parsed.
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
                            // Marks the host activity's result as OK, in addition to the toast,
                            // after the batch succeeds.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_video_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Code 5 starts VK authorisation again and cancels this task; every error,
                    // including code 5, is shown as a toast when an activity is attached.
                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // 5: authorization failed
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            cancel(true);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Failures while building or sending the batch are logged as errors, and the task
                // still returns normally.
                mSuccess = false;
                if (getActivity() != null) {
                    Logger.error(getActivity(), ex);
                }
            }
            return null;
        }
    }

}
