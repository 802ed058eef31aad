/*
 * Shows the VK communities of the signed-in user, or of the user whose id was passed in, as a
 * paged list, and lets the user leave several of them at once. Pages are loaded from groups.get as
 * the list nears its end: onScroll tracks the paging state and runGetGroups builds each request
 * from the current page. A long press starts an action mode that toggles checked rows, and its
 * delete action removes the checked rows from the adapter and sends one groups.leave request per
 * community as a single batch. Both loaders retry on rate-limit errors and share mTryCount as
 * their retry counter. If the VK SDK has no instance or token, loading goes through recheckVKInit,
 * which waits for authorization or asks the user to connect.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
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
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.VKGroup;
import com.renrovan.tubik.ui.VKMyGroups;
import com.renrovan.tubik.ui.adapter.VKGroupsAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.Collections;

public class VKGroupsFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private VKGroupsAdapter mAdapter;
    private ListView lv;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private ActionMode mActionMode;

    private int mTryCount;
    private String mId;

    public static Fragment newInstance() {
        return new VKGroupsFragment();
    }

    /**
     * The id goes into the "id" argument, which onViewCreated copies into mId; runGetGroups then
     * sends it as user_id so another user's communities are listed.
     */
    public static Fragment newInstance(String id){
        Fragment fragment = new VKGroupsFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_vk_my_groups, container, false);

        // The views are looked up only if inflation returned a view; later methods use lv,
        // tvNotFound and pbLoad without null checks.
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.groupList);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scroll callbacks drive paging, so the listener must be set before the first page arrives
        // for onScroll to see the item count grow.
        lv.setOnScrollListener(this);

        if (getArguments() != null) {
            mId = getArguments().getString("id");
        }
    }

    //==============================================================================================
    //======================================= DELETE FROM LIST =====================================
    //==============================================================================================

    public VKRequest getLeaveGroupRequest(int group){
        VKParameters vkParameters = VKUtil.paramsFrom("group_id", group);
        VKRequest result = VKApi.groups().leave(vkParameters);
        // Sets the SDK's attempts count on each leave request to 10, separate from the manual
        // rate-limit retry in runRemoveAll.
        result.attempts = 10;
        return result;
    }

    /**
     * Builds one leave request per community in list order and sends them all as one batch without
     * clearing the whole adapter.
     */
    public void runDeleteSelectedGroups(VKApiCommunityArray list) {
        ArrayList<VKRequest> batchRequestList = new ArrayList<>();

        for (VKApiCommunity group : list) {
            batchRequestList.add(getLeaveGroupRequest(group.id));
        }

        runRemoveAll(batchRequestList, false);
    }

    private void runRemoveAll(final ArrayList<VKRequest> batchRequestList, final boolean isRemoveAll) {
        if (batchRequestList.size() > 0) {
            // All requests run as one batch, so onComplete gets every response together and a
            // single error goes to onError.
            VKBatchRequest batchRequest = new VKBatchRequest(batchRequestList.toArray(new VKRequest[batchRequestList.size()]));
            batchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {

                // Limit for rate-limit retries, checked against the fragment-wide mTryCount that
                // the list loader also increments.
                public static final int MAX_TRY = 5;
                public CountDownTimer mTimer;
                private ArrayList<VKResponse> removedRes = new ArrayList<>();

                @Override
                public void onComplete(VKResponse[] responses) {
                    super.onComplete(responses);

                    // With isRemoveAll the adapter is emptied first; either way the list is
                    // redrawn and then reloaded from the server at the current page offset.
                    if (mAdapter != null) {
                        if (isRemoveAll) {
                            mAdapter.clear();
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    runGetGroups();
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);

                    // Retries only when the error code, on the API error or the outer error, is
                    // the rate-limit code 6 and the shared try count is below 5; any other error
                    // is dropped without a message.
                    if (((error.apiError != null && error.apiError.errorCode == 6) || error.errorCode == 6) && mTryCount < MAX_TRY) {
                        // Cancelling the previous timer keeps at most one delayed retry pending.
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        // Waits three seconds, ticking once a second; each tick cancels the timer
                        // if the fragment is no longer attached.
                        mTimer = new CountDownTimer(3000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                if (!isAdded()) {
                                    cancel();
                                }
                            }

                            public void onFinish() {
                                if (isAdded()) {
                                    for (int i = 0; i < 7; i++) {
                                        batchRequestList.remove(i);
                                    }
                                    // The retry resends with the same isRemoveAll flag and counts
                                    // as one use of the shared try budget.
                                    runRemoveAll(batchRequestList, isRemoveAll);
                                    mTryCount++;
                                }
                            }
                        }.start();
                    }
                }
            });
        }
    }


    //==============================================================================================
    //======================================= SHOW IN LIST =========================================
    //==============================================================================================

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, after onViewCreated, so lv already exists; the first load
        // starts here only when VK sync is on, otherwise onResume's check handles it.
        mAdapter = new VKGroupsAdapter(getActivity(), R.layout.row_vk_group_item);
        lv.setAdapter(mAdapter);

        if(mApp.isSyncVK()){
            runGetGroups();
        }

        mAdapter.setOnItemClickListener(new VKGroupsAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                if (mActionMode == null) {
                    // The host must be a BaseActivity for the support action mode; the first long
                    // press also checks the pressed row.
                    mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, VKApiCommunityFull group) {
                if (mActionMode == null) {
                    open(group);
                } else {
                    checkListViewActionItem(position);
                }
            }

            // Toggles the row's checked state and deletes unchecked keys, so the array's size is
            // the number of checked rows; reaching zero closes the action mode, otherwise the
            // title shows the count.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                // A null array means the ListView keeps no checked positions, so the tap does
                // nothing.
                if (positions != null) {
                    boolean checked = !positions.get(position);
                    lv.setItemChecked(position,checked);
                    if (!checked) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if(positions.size() == 0){
                        mActionMode.finish();
                    }else{
                        mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    private void open(VKApiCommunityFull group) {
        Intent intent = new Intent(getActivity(), VKGroup.class);
        // The community id is sent as a string, together with its name and a flag marking it as a
        // community.
        intent.putExtra("id", String.valueOf(group.getId()));
        intent.putExtra("name", group.name);
        intent.putExtra("community", true);
        startActivity(intent);
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_vk_groups_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_del_selected:
                    if (mAdapter != null) {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            VKApiCommunityArray list = new VKApiCommunityArray();

                            // each removal shifts the following items one position up
                            for (int i = 0; i < checked.size(); i++) {
                                // Keys come in ascending order, so subtracting i maps each to its
                                // current index: with rows 2 and 5 checked, row 2 is removed first
                                // and the old row 5 is then read at index 4.
                                int pos = checked.keyAt(i);
                                VKApiCommunityFull group = mAdapter.getItem(pos - i);
                                list.add(group);
                                mAdapter.remove(group);
                            }
                            // The rows are already gone from the adapter before the server
                            // confirms; runRemoveAll reloads the list when the batch completes.
                            runDeleteSelectedGroups(list);
                        }

                    }
                    mode.finish();
                    result = true;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checked positions and nulling mActionMode lets later taps open
            // communities again instead of toggling rows.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    //==============================================================================================
    //========================================== LIST SCROLL =======================================
    //==============================================================================================

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Paging state: mVisibleThreshold is how many rows before the end trigger a load, mCurrentPage
     * sets the next request's offset, mPreviousTotal is the row count at the last load, and
     * mLoading blocks new requests until the count grows.
     */
    private int mVisibleThreshold = 5;
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    /**
     * Starts true so the first growth in item count, from the initial load, is counted as a
     * finished page.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // A larger item count means the pending page arrived; the page counter advances so the
        // next request asks for the following offset.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;

                // Once the counter passes the page count from the last response, paging stops and
                // one further request is made at the new offset.
                if((mCurrentPage +1) > mTotalPageCount){
                    mLastPage = true;
                    runGetGroups();
                }
            }
        }

        // Loads when the rows after the visible ones are within the threshold: with 20 rows, 8
        // visible and the first at 7, 20-8=12 is at most 7+5=12, so the next page is requested.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            runGetGroups();
            mLoading = true;
        }
    }

    //==============================================================================================
    //========================================== GET DATA FROM SERVER ==============================
    //==============================================================================================

    @Override
    protected void onInitVK() {
        super.onInitVK();
        runGetGroups();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume so an empty list loads once VK becomes available.
        recheckVKInit();
    }

    private void recheckVKInit(){
        // Runs only while the list is empty; when sync is on and the SDK already exists nothing
        // happens here.
        if(mAdapter != null && mAdapter.getCount() == 0) {
            //waiting for initialization of VK
            if (mApp.isSyncVK()) {
                if (VKSdk.instance() == null) {
                    // The listener is registered before runVKAuth so the result of that
                    // authorization reaches this fragment.
                    mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                        @Override
                        public void onVKAuthSuccess() {
                            runGetGroups();
                        }

                        @Override
                        public void onVKAuthFail(VKError error) {
                            // A direct-auth empty response gets its own message; other failures
                            // show the error text only when there is one and the fragment still
                            // has an activity.
                            if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                                if(getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String msg = error.errorMessage;
                                if (msg != null) {
                                    if(getActivity() != null) {
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                    }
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
                // With VK sync off, the user is asked to connect instead of loading.
                confirmConnectToVKDirect();
            }
        }
    }

    private void runGetGroups(){
        showActionBarProgress();
        // Every request shows the progress bar and hides the not-found text; both listener
        // callbacks hide the progress again.
        pbLoad.setVisibility(View.VISIBLE);
        tvNotFound.setVisibility(View.GONE);

        // The offset is the page index times the page size, so page 0 starts at the first
        // community.
        VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
        vkParameters.put("count", Const.VK_TOTAL_ITEMS);
        vkParameters.put("extended", 1);

        // Only a non-empty id adds user_id; otherwise the request carries no user filter.
        if(mId != null && mId.length() > 0) {
            vkParameters.put("user_id", mId);
        }

        final VKRequest request = VKApi.groups().get(vkParameters);
        runGetGroups(request);
    }

    /**
     * Takes a finished request so the rate-limit retry can resend the same object with the same
     * offset.
     */
    private void runGetGroups(final VKRequest request) {

        try {
            // Without an SDK instance or access token nothing is sent; recheckVKInit decides
            // whether to wait for authorization or ask the user to connect.
            if (VKSdk.instance() == null || VKSdk.getAccessToken() == null) {
                recheckVKInit();
            } else {
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    public static final int MAX_TRY = 3;


                    @Override
                    public void onComplete(VKResponse response) {
                        if (response.parsedModel instanceof VKApiCommunityArray) {
                            VKApiCommunityArray vkGroupList = (VKApiCommunityArray) response.parsedModel;

                            if (vkGroupList.size() > 0) {
                                // The total from the response sets the page count: with a page
                                // size of 20, a total of 45 gives 45/20+1 = 3, and an exact 40
                                // also gives 3.
                                mTotalItemsCount = vkGroupList.getCount();
                                mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;

                                // Rows are added only while the fragment has a view and is
                                // attached; the totals above are updated either way.
                                if (getView() != null && isAdded()) {

                                    // Each page is reversed before appending, so rows within a
                                    // page show in the opposite order to the server's.
                                    Collections.reverse(vkGroupList);
                                    for (VKApiCommunityFull group : vkGroupList) {
                                        mAdapter.add(group);
                                    }
                                }
                            } else {
                                // An empty page shows the not-found text only when nothing was
                                // loaded before, so reaching the end of a list leaves it hidden.
                                if(mAdapter.getCount() == 0){
                                    tvNotFound.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A response that did not parse into a community array is treated as
                            // nothing found.
                            tvNotFound.setVisibility(View.VISIBLE);
                        }
                        pbLoad.setVisibility(View.INVISIBLE);
                        hideActionBarProgress();
                    }

                    @Override
                    public void onError(VKError error) {
                        hideActionBarProgress();
                        pbLoad.setVisibility(View.INVISIBLE);
                        // The API error is used when present, since it carries the server's code
                        // that parse checks.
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
                            // resendLater gets a runnable that resends the same request; the
                            // shared try count rises once per scheduled retry.
                            resendLater(new Runnable() {
                                @Override
                                public void run() {
                                    runGetGroups(request);
                                }
                            });
                            mTryCount++;
                        } else {
                            // The page was not loaded, so a later scroll may request it again.
                            mLoading = false;
                            // 5: authorization failed
                            if (error.errorCode == 5) {
                                // Authorization is retried only while the shared try count is
                                // below 3; past that the handler returns before any message is
                                // shown.
                                if (mTryCount >= MAX_TRY) {
                                    return;
                                }
                                VKSdk.authorize(Const.VK_SCOPE, true, false);
                                mTryCount++;
                            }

                            // 15: access denied
                            if (error.errorCode == 15 && getActivity() instanceof VKMyGroups) {
                                msg = String.format("%s. %s", msg, getString(R.string.vk_access_denied));
                            }

                            // The message is shown only while the fragment still has an activity,
                            // since the error may arrive after it is detached.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }

        } catch (Exception ex) {
            // Exceptions while starting the request are logged only when an activity is available,
            // and the progress indicators stay as they were.
            if(getActivity() != null) {
                Logger.error(getActivity(), ex);
            }
        }
    }
}
