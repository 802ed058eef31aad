/*
 * Shows the videos attached to the posts on one VK wall, for a user or a community, in a list that
 * loads more pages as it scrolls, and plays, downloads or adds the chosen videos. runGetVideoList
 * builds a wall.get request for page mCurrentPage, and runGetVideo runs it and puts the video
 * attachments of each post and its reposts into mAdapter. A click plays a video whose path is
 * known, or else startPlay and runPlay fetch the video by id, play it and store its stream fields
 * in the row. A long press starts a contextual action mode for multi-select, where download sends
 * MusicService intents and favorite runs VKAddVideoTask. mCurrentPage, mTotalPageCount and
 * mLoading are shared between onScroll and the response handlers, and mTryCount is shared by the
 * retry logic of both requests.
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
import com.renrovan.tubik.ui.adapter.VKWallVideoAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPostArray;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

/**
 * Registered as the list's scroll listener in onViewCreated, so onScroll is what starts the load
 * of every page after the first.
 */
public class VKWallVideoFragment extends BaseFragment implements AbsListView.OnScrollListener {

    /**
     * Null while no contextual mode is shown; while set, item clicks toggle selection instead of
     * playing, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private ListView lv;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    /**
     * Wall owner id from the arguments; when mIsCommunity is true, runGetVideoList sends it with a
     * leading minus sign.
     */
    private String mId;
    private boolean mIsCommunity;

    private boolean mLastPage = false;
    /**
     * Replaced by the count the response reports whenever a non-empty page arrives.
     */
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    /**
     * Set to count / Const.VK_TOTAL_ITEMS + 1; with a page size of 100, 250 gives 3 and 200 also
     * gives 3, the last of those pages being empty.
     */
    private int mTotalPageCount = 1;

    /**
     * Incremented by the code 6 retry branch and the code 5 re-authorize branch of both parse
     * methods.
     */
    private int mTryCount;

    private VKWallVideoAdapter mAdapter;

    /**
     * A new page is requested once the last visible row is within this many rows of the end of the
     * list.
     */
    private final int mVisibleThreshold = 5;
    /**
     * Zero-based page to request next; wall.get uses offset mCurrentPage * Const.VK_TOTAL_ITEMS,
     * and the page is advanced only after a response completes.
     */
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    /**
     * Starts true so that scroll events before the first response cannot start a second request;
     * it is cleared when a page completes or fails.
     */
    private boolean mLoading = true;


    /**
     * The id and community flag go into the arguments bundle and are read back in onViewCreated.
     */
    public static Fragment newInstance(String id, boolean isCommunity) {
        Fragment fragment = new VKWallVideoFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("community", isCommunity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vk_video_playlist, container, false);

        if (rootView != null) {
            lv = ((ListView) rootView.findViewById(R.id.listPlayItems));
            tvNotFound = ((TextView) rootView.findViewById(R.id.tvNotFound));
            pbLoad = ((ProgressBar) rootView.findViewById(R.id.progressBar));

            // The adapter is created here because onActivityCreated, which runs later, registers
            // the click listener on it and may start loading into it.
            mAdapter = new VKWallVideoAdapter(getActivity(), R.layout.row_vk_video_item);

            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are read before onActivityCreated, so mId and mIsCommunity are set by the
        // time runGetVideoList may use them.
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mIsCommunity = getArguments().getBoolean("community", false);
        }

        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same registration is repeated in onResume.
        mApp.setCurrentPlayFragment(this);

        // With VK sync off, nothing is loaded here, and onResume's recheckVKInit calls
        // confirmConnectToVKDirect instead.
        if (mApp.isSyncVK())
            runGetVideoList();

        mAdapter.setOnItemClickListener(new VKWallVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press only starts the mode when none is active; during the mode it does
                // nothing.
                if (mActionMode == null) {
                    // Start the CAB using the ActionMode.Callback
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    // Отмечаем нажатый элемент
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiVideo video) {
                if (mActionMode == null) {
                    // A non-empty path means a playable stream is already known; otherwise
                    // startPlay fetches the video's details first.
                    if (VKApiVideoTools.getPath(video).length() > 0) {
                        VKApiVideoTools.play(video, getActivity());
                    } else
                        startPlay(video, position);
                } else
                    checkListViewActionItem(position);
            }

            // Toggles the row's check state and keeps the mode title in step: with two rows
            // checked, unchecking one leaves size 1 and the title "1 selected", and unchecking the
            // last one finishes the mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        // setItemChecked(false) can leave the key in the array with a false value,
                        // and deleting it keeps size() equal to the number of checked rows.
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if (positions.size() == 0) mActionMode.finish();
                    else mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                }
            }
        });

    }


    /**
     * Requests this single video by "owner_id_id", for example "-5_17" for owner -5 and id 17, to
     * get its player and mp4 fields; any exception while building the request is only logged.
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
            if (getActivity() != null)
                Logger.debug(getActivity(), ex);
        }
    }

    /**
     * Runs only with an SDK instance and an access token; otherwise recheckVKInit tries to set up
     * VK again, and the click has no effect.
     */
    private void runPlay(final VKRequest request, final int position) {
        if (VKSdk.instance() != null && VKSdk.getAccessToken() != null) {
            request.executeWithListener(new VKRequest.VKRequestListener() {
                public static final int MAX_TRY = 3;

                @Override
                public void onComplete(VKResponse response) {

                    // Any other parsed model is ignored without a message.
                    if (response.parsedModel instanceof VKVideoArray) {

                        VKVideoArray vkVideoList = (VKVideoArray) response.parsedModel;

                        if (vkVideoList.size() > 0) {
                            if (getView() != null && isAdded()) {
                                // The loop breaks after its first pass, so only the first returned
                                // video is played.
                                for (VKApiVideo video : vkVideoList) {
                                    if (getActivity() != null) {
                                        VKApiVideoTools.play(video, getActivity());

                                        if (mAdapter != null) {
                                            // position is the row index captured at click time;
                                            // copying the stream fields into that row gives it a
                                            // path, so the next click plays it directly without
                                            // this request.
                                            mAdapter.getItem(position).player = video.player;
                                            mAdapter.getItem(position).external = video.external;
                                            mAdapter.getItem(position).mp4_240 = video.mp4_240;
                                            mAdapter.getItem(position).mp4_360 = video.mp4_360;
                                            mAdapter.getItem(position).mp4_480 = video.mp4_480;
                                            mAdapter.getItem(position).mp4_720 = video.mp4_720;
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.result_is_empty, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(VKError error) {
                    // When the error wraps an API error, the inner one carries the API code used
                    // by parse.
                    if (error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                // Code 6 is resent through resendLater while mTryCount is below MAX_TRY; code 5
                // triggers re-authorization, or returns silently once the tries are used up; every
                // other case, including code 6 after the last retry, shows the message in a toast.
                private void parse(VKError error) {
                    String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

                    if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                        resendLater(new Runnable() {
                            @Override
                            public void run() {
                                runPlay(request, position);   // Повторяем запрос при ошибке 6, не более MAX_TRY раз
                            }
                        });
                        mTryCount++;
                    } else {
                        if (error.errorCode == 5) {
                            if (mTryCount >= MAX_TRY)
                                return;

                            // Re-authorization is requested with the scope from Const.VK_SCOPE,
                            // and the failed request itself is not resent.
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            mTryCount++;
                        }

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            recheckVKInit();
        }
    }

    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetVideoList();
    }

    @Override
    public void onResume() {
        // Rechecking on every resume retries authorization and loading if the list came back still
        // empty.
        super.onResume();
        if (mApp != null)
            mApp.setCurrentPlayFragment(this);

        recheckVKInit();
    }

    /**
     * Acts only while the adapter is empty; the else branch belongs to the isSyncVK check, so sync
     * off leads to confirmConnectToVKDirect, while sync on with no SDK instance starts
     * authorization with a listener that loads the list on success.
     */
    private void recheckVKInit() {
        if (mAdapter != null && mAdapter.getCount() == 0)
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetVideoList();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // The empty direct-auth response gets its own message; any other
                            // failure shows its error message only when it is not null.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                            } else {
                                String msg = error.errorMessage;
                                if (msg != null && getActivity() != null)
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onVKAuthNeedCredentials() {
                            // Authorization that needs credentials is handed to the same
                            // confirmConnectToVKDirect path used when sync is off.
                            confirmConnectToVKDirect();
                        }
                    });
                    mApp.runVKAuth();
                }
            } else {
                confirmConnectToVKDirect();
            }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 40 rows, 10 visible and the first at 26, 40 - 10 = 30 <= 26 + 5 = 31 loads the next
        // page, while a first visible row of 24 gives 30 <= 29 and waits; mLoading is set right
        // after so that later scroll events skip the call.
        if (!mLoading && mCurrentPage <= mTotalPageCount
                && totalItemCount - visibleItemCount <= (firstVisibleItem + mVisibleThreshold)) {
            runGetVideoList();
            mLoading = true;
        }
    }

    protected void runGetVideoList() {
        try {
            // The offset is sent as a string; page 2 asks for the posts from 2 *
            // Const.VK_TOTAL_ITEMS onward.
            VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
            vkParameters.put("count", Const.VK_TOTAL_ITEMS);
            vkParameters.put("extended", 1);

            // With an empty or null id the request carries no owner_id at all.
            if (mId != null && mId.length() > 0)
                vkParameters.put("owner_id", mIsCommunity ? "-" + mId : mId);

            VKRequest request = VKApi.wall().get(vkParameters);
            runGetVideo(request);
        } catch (Exception ex) {
            if (getActivity() != null)
                Logger.debug(getActivity(), ex);
        }
    }

    /**
     * Shows both progress indicators and hides the not-found text before the request; without an
     * SDK instance or token it falls back to recheckVKInit and nothing is shown.
     */
    private void runGetVideo(final VKRequest request) {
        if (VKSdk.instance() != null && VKSdk.getAccessToken() != null) {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            request.executeWithListener(new VKRequest.VKRequestListener() {
                public static final int MAX_TRY = 3;

                @Override
                public void onComplete(VKResponse response) {

                    if (response.parsedModel instanceof VKPostArray) {

                        VKPostArray vkPostList = (VKPostArray) response.parsedModel;

                        // Запоминаем количество до обновления
                        int curCount = mAdapter.getCount();

                        if (vkPostList.size() > 0) {
                            // An empty page leaves mTotalItemsCount and mTotalPageCount unchanged.
                            mTotalItemsCount = vkPostList.getCount();
                            mTotalPageCount = mTotalItemsCount / Const.VK_TOTAL_ITEMS + 1;

                            // Results that arrive after the view is gone are dropped, but the page
                            // counter still advances below.
                            if (getView() != null && isAdded()) {

                                for (VKApiPost post : vkPostList) {
                                    // A post's own video attachments are added first, then those
                                    // of the posts it reposts, one level deep.
                                    for (VKAttachments.VKApiAttachment attach : post.attachments) {

                                        if (attach instanceof VKApiVideo) {
                                            VKApiVideo video = (VKApiVideo) attach;
                                            mAdapter.add(video);
                                        }
                                    }
                                    if (post.copy_history.size() > 0) {
                                        for (VKApiPost historyPost : post.copy_history) {
                                            for (VKAttachments.VKApiAttachment attach : historyPost.attachments) {
                                                if (attach instanceof VKApiVideo) {
                                                    VKApiVideo video = (VKApiVideo) attach;
                                                    mAdapter.add(video);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Nothing loaded at all and no pages left shows the not-found text; a page
                        // that added no videos while pages remain is skipped at once, without
                        // hiding the progress, so walls whose first posts have no video still fill
                        // the list.
                        if (mAdapter.getCount() == 0 && mCurrentPage + 1 > mTotalPageCount) {
                            tvNotFound.setVisibility(View.VISIBLE);
                        } else if (mAdapter.getCount() == curCount && mCurrentPage < mTotalPageCount) {
                            mCurrentPage++;
                            // The next page is on its way, so a scroll waits for it.
                            mLoading = true;
                            runGetVideoList();
                            return;
                        }
                    }

                    // Reached for every response except a skipped page; after this, a scroll can
                    // request the page that mCurrentPage now points to.
                    hideActionBarProgress();

                    pbLoad.setVisibility(View.INVISIBLE);
                    mCurrentPage++;
                    mLoading = false;
                }

                @Override
                public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                    super.onProgress(progressType, bytesLoaded, bytesTotal);
                    // Any progress callback also marks a load in progress, so scroll events during
                    // the transfer do not start another request.
                    mLoading = true;
                }

                @Override
                public void onError(VKError error) {
                    // The page counter is not advanced on error, so the next qualifying scroll
                    // asks for the same page again.
                    mLoading = false;
                    hideActionBarProgress();
                    pbLoad.setVisibility(View.INVISIBLE);
                    if (error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                private void parse(VKError error) {
                    String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

                    // Error code 6 is retried after a pause. mTryCount belongs to the fragment,
                    // so it is shared by the wall and play requests and is never reset; after
                    // MAX_TRY retries in total, no request is retried again.
                    if (error.errorCode == 6 && mTryCount < MAX_TRY) {
                        resendLater(new Runnable() {
                            @Override
                            public void run() {
                                runGetVideo(request);   // Повторяем запрос при ошибке 6, не более MAX_TRY раз
                            }
                        });
                        mTryCount++;
                    } else {
                        if (error.errorCode == 5) {
                            if (mTryCount >= MAX_TRY)
                                return;

                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            mTryCount++;
                        }

                        // Unlike the play request, code 6 shows no toast here, even once the
                        // retries are used up.
                        if (getActivity() != null && error.errorCode != 6)
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }

            });
        } else {
            recheckVKInit();
        }
    }


    /**
     * Drives the contextual bar started by a long press; the checked rows of lv are its selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_vk_wall_video_playlist_menu, menu);

            MenuItem item = menu.findItem(R.id.action_download);
            if (item != null) {
                // The download item is shown only when the app allows downloads.
                item.setVisible(mApp.isCanDownload());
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
                case R.id.action_download: {
                    // Запускаем Service для загрузки по одному элементу
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if (positions != null) {
                        for (int i = 0; i < positions.size(); i++) {
                            int key = positions.keyAt(i);

                            if (positions.get(key)) {
                                VKApiVideo video = (VKApiVideo) lv.getItemAtPosition(key);
                                Intent intent = new Intent(mApp, MusicService.class);
                                intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");

                                if (video != null) {
                                    // Only videos with a direct stream are downloaded; any other
                                    // video gets a toast naming its type and is skipped.
                                    if (VKApiVideoTools.isDirect(video)) {
                                        intent.putExtra("track_uri", VKApiVideoTools.getPath(video));
                                        intent.putExtra("track_name", video.title);
                                        intent.putExtra("is_video", true);

                                        mApp.startService(intent);
                                    } else {
                                        String videoType = VKApiVideoTools.getType(video);
                                        Toast.makeText(getActivity(), getString(R.string.only_mp4, videoType), Toast.LENGTH_SHORT).show();
                                        if (positions.size() == 0)
                                            mActionMode.finish();
                                    }
                                }
                            }
                        }
                    }
                    // Action picked, so close the CAB
                    mode.finish();
                    return true;
                }
                case R.id.action_favorite: {
                    if (mAdapter != null) {
                        // The keys here are only checked rows, because checkListViewActionItem
                        // deletes the keys it unchecks.
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKVideoArray list = new VKVideoArray();

                            for (int i = 0; i < checked.size(); i++) {
                                int pos = checked.keyAt(i);

                                VKApiVideo track = mAdapter.getItem(pos);
                                list.add(track);
                            }

                            // The batch runs through the SDK listener, so doInBackground returns
                            // before the add requests finish. The added message is shown from the
                            // listener once the batch completes.
                            VKAddVideoTask task = new VKAddVideoTask();
                            task.execute(list.toArray(new VKApiVideo[list.size()]));
                        }
                    }
                    // Action picked, so close the CAB
                    mode.finish();
                    return true;
                }
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks and refreshing the adapter redraws the rows unselected, and
            // nulling mActionMode makes clicks play videos again.
            if (lv.getCheckedItemPositions() != null)
                lv.getCheckedItemPositions().clear();

            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            mActionMode = null;
        }
    };

    /**
     * Builds one videos.add request per selected video, sends them together as one batch, and
     * reports the outcome from the batch listener.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                ArrayList<VKRequest> requests = new ArrayList<>();

                for (VKApiVideo video : params) {
                    // The video is identified to videos.add by its own id and owner id.
                    VKParameters vkParameters = VKUtil.paramsFrom("video_id", video.id);
                    vkParameters.put("owner_id", video.owner_id);
                    VKRequest vkRequest = VKApi.videos().add(vkParameters);
                    requests.add(vkRequest);
                }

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
                            // On success the host activity's result is set to RESULT_OK before the
                            // confirmation toast.
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            Toast.makeText(getActivity(), getString(R.string.vk_video_was_added_to_list), Toast.LENGTH_LONG).show();
                        }
                    }

                    private void parse(VKError error) {
                        String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                        // Code 5 starts re-authorization and cancels the task, and the error toast
                        // is shown in every case.
                        if (error.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddVideoTask.this.cancel(true);
                        }
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                // Failures while building or sending the batch are logged, and no toast is shown.
                mSuccess = false;
                if (getActivity() != null)
                    Logger.error(getActivity(), ex);
            }

            return null;
        }
    }
}
