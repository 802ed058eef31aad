/*
 * Shows a paged list of VK friends, either of the account in use or of the user whose id is passed
 * in, and opens a music or video screen for a tapped friend. The newInstance arguments are read in
 * onCreateView, the adapter is attached in onViewCreated, and the first page is requested in
 * onActivityCreated. After that, onScroll drives each later request through the shared mLoading,
 * mPreviousTotal and mCurrentPage fields. Each response appends rows, updates mTotalPageCount and
 * reports the friend count to the host activity. If building the request throws, the fragment runs
 * VK authorisation and retries the load when it succeeds.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.ui.Friends;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.VKFriendMusic;
import com.renrovan.tubik.ui.VKFriendVideo;
import com.renrovan.tubik.ui.VKFriends;
import com.renrovan.tubik.ui.adapter.VKFriendListAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

public class VKFriendsFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private ListView lv;
    private VKFriendListAdapter adapter;

    private String mId;

    /**
     * Number of rows still below the visible window at which the next page is requested.
     */
    private int mVisibleThreshold = 5;
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    /**
     * Starts true so that the rows from the first load in onActivityCreated are counted as a
     * finished page instead of starting a second request.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;

    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;

    private boolean mIsVideoParent;

    /**
     * Starts at 1, so after the first page arrives mLastPage becomes true unless a response has
     * raised this value.
     */
    private int mTotalPageCount = 1;


    public static VKFriendsFragment newInstance() {
        return new VKFriendsFragment();
    }

    public static VKFriendsFragment newInstance(boolean video) {
        VKFriendsFragment fragment = new VKFriendsFragment();
        Bundle args = new Bundle();
        args.putBoolean("video", video);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty id leaves user_id out of the request in loadFriendList.
     */
    public static VKFriendsFragment newInstance(String id, boolean video) {
        VKFriendsFragment fragment = new VKFriendsFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("video", video);
        fragment.setArguments(args);
        return fragment;
    }

    public VKFriendsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vk_friends, container, false);

        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.friendList);

            // Fragments made without arguments keep mId null and mIsVideoParent false, so taps
            // open VKFriendMusic.
            if (getArguments() != null) {
                mId = getArguments().getString("id");
                mIsVideoParent = getArguments().getBoolean("video");
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before onActivityCreated, because the load callback adds rows to
        // it.
        adapter = new VKFriendListAdapter(getActivity(), R.layout.row_vk_friend);
        lv.setAdapter(adapter);

        initAdapterEvents();

        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When sync is off, nothing is requested here, and onScroll never requests anything
        // either: the list stays empty, so mLoading stays true.
        if (mApp.isSyncVK()) {
            loadFriendList();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // A larger row count while mLoading is set means the pending page has arrived. For
        // example, with mTotalPageCount 3, the first page makes mCurrentPage 1 and 2 > 3 is false;
        // the third page makes it 3, and 4 > 3 marks the last page.
        if (mLoading && totalItemCount > mPreviousTotal) {

            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;

            mLastPage = (mCurrentPage + 1 > mTotalPageCount);
        }

        // Example: with 100 rows, 10 visible and first visible row 85, 100 - 10 = 90 <= 5 + 85 =
        // 90, so the next page is requested.
        if (!mLastPage && !mLoading && totalItemCount - visibleItemCount <= (mVisibleThreshold + firstVisibleItem)) {

            loadFriendList();
            mLoading = true;

        }
    }

    private void loadFriendList() {

        showActionBarProgress();

        VKParameters parameters = new VKParameters();

        // user_id is sent only for a non-empty id.
        if (mId != null && mId.length() > 0) {
            parameters.put("user_id", mId);
        }

        parameters.put("order", "hints");
        parameters.put("fields", "online,photo_100");
        parameters.put("count", Const.VK_TOTAL_ITEMS);
        // mCurrentPage counts the pages already received, so with page size P the third request
        // uses offset 2P.
        parameters.put("offset", Const.VK_TOTAL_ITEMS * mCurrentPage);

        try {
            VKRequest request = VKApi.friends().get(parameters);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);

                    // Массив, содержащий данные о запрошенных пользователях
                    VKUsersArray vkUsersArray = (VKUsersArray) response.parsedModel;

                    // The code treats this count as the total number of friends and not the size
                    // of this page.
                    mTotalItemsCount = vkUsersArray.getCount();
                    // Integer division plus one: a total of 120 with a page size of 50 gives 120 /
                    // 50 + 1 = 3 pages.
                    mTotalPageCount = (mTotalItemsCount / Const.VK_TOTAL_ITEMS) + 1;

                    // Перебираем данные о пользователях
                    for (VKApiUserFull user : vkUsersArray) {
                        //Заносим информацию о пользователях в список
                        adapter.add(user);
                    }

                    // The count is pushed only while mCurrentPage is still 0.
                    setTotalUserCount();
                    hideActionBarProgress();
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Logger.debug(VKFriendsFragment.this, error.toString());
                    // The page was not loaded, so a later scroll may request it again.
                    mLoading = false;
                    hideActionBarProgress();
                }
            });
        } catch (Exception ex) {
            // Reached when creating or sending the request throws. Authorisation is started only
            // if the SDK has no instance and sync is enabled.
            Logger.debug(this, ex);
            // Авторизуемся
            if (VKSdk.instance() == null && mApp.isSyncVK()) {

                // The listener is set before runVKAuth so that the result reaches it. On success,
                // the same page is requested again.
                mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                    @Override
                    public void onVKAuthSuccess() {
                        loadFriendList();
                    }

                    @Override
                    public void onVKAuthFail(VKError error) {

                        if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {

                            // The callback may arrive after the fragment has left its activity, so
                            // a null activity suppresses the toast.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response),
                                        Toast.LENGTH_LONG).show();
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
                        // A direct VK connection is offered only to a trusted app; otherwise the
                        // credential request is ignored.
                        if (mApp.isTrustedApp()) {
                            confirmConnectToVKDirect();
                        }
                    }
                });

                mApp.runVKAuth();
            }
        }
    }

    private void setTotalUserCount() {

        // Limited to the first page, and only when the count is positive. Both instanceof checks
        // run independently, so an activity of either type gets the count.
        if (mTotalItemsCount > 0 && mCurrentPage == 0) {
            Activity act = getActivity();
            if (act instanceof VKFriends) {
                ((VKFriends) act).setFriendsCount(mTotalItemsCount);
            }
            if (act instanceof Friends) {
                ((Friends) act).setFriendsCount(mTotalItemsCount);
            }
        }
    }

    private void initAdapterEvents() {
        adapter.setOnItemClickListener(new VKFriendListAdapter.OnItemClickListener() {

            @Override
            public void onItemLongClick(int position) {

            }

            @Override
            public void onItemClick(int position, VKApiUserFull user) {

                showUser(user);

            }
        });
    }

    private void showUser(VKApiUserFull user) {
        // mIsVideoParent chooses the target screen. The friend's numeric id is passed as a string,
        // alongside both names.
        Intent intent = new Intent(getActivity(), mIsVideoParent ? VKFriendVideo.class : VKFriendMusic.class);
        intent.putExtra("id", String.valueOf(user.id));
        intent.putExtra("first_name", user.first_name);
        intent.putExtra("last_name", user.last_name);
        startActivity(intent);
    }
}
