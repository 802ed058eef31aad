/*
 * Shows a paged grid of YouTube items. It lists either the most popular videos for the device's
 * country, fetched with an API key, or the signed-in user's subscriptions, fetched with an access
 * token, and a stored setting chooses between them. Becoming active builds the adapter and
 * requests the first page through runGetTopVideo, and the scroll listener asks for the next page
 * of 25 as the user nears the end. Every response lands in mYoutubeResponseCallback, which parses
 * items, compares them against the saved history, appends them and updates the paging state. That
 * paging state (mVideoLoading, mVideoPreviousTotal, mVideoCurrentPage, mVideoPageInfo) is shared
 * by the scroll listener, the callback and switchYoutubeGrid, which resets it when the mode
 * changes.
 */
package com.renrovan.tubik.ui.fragment.slide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.model.YoutubePageInfo;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GoogleGetAccessTokenTask;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.YoutubeChannel;
import com.renrovan.tubik.ui.YoutubeSignInActivity;
import com.renrovan.tubik.ui.YoutubeVideoActivity;
import com.renrovan.tubik.ui.adapter.TopVideoListAdapter;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.view.ScrollDetectingGridView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideYoutubeListFragment extends BaseFragment {

    /**
     * When set, the next onResume calls onInitVK once and then clears the flag.
     */
    private boolean isReloadOnResume;
    private ScrollDetectingGridView gvTopVideo;
    private TopVideoListAdapter mVideoAdapter;

    /**
     * Upper bound on pages to request; starts at 20 and is replaced by each non-empty response.
     * runGetTopVideo sends nothing once mVideoCurrentPage + 1 exceeds it.
     */
    private int mVideoTotalPages = 20;
    private boolean mVideoLoading = true; // True if we are still waiting for the last set of data to load.
    /**
     * Each non-empty response sets it to whether the total is under 25, and the scroll listener
     * sets it true once the page count is reached; while true the listener asks for no more pages.
     */
    private boolean mVideoLastPage = false;
    private int mVideoVisibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    /**
     * Pages loaded so far; a response raises it by one only when its total is non-zero, and a mode
     * switch resets it to zero.
     */
    private int mVideoCurrentPage = 0;
    /**
     * Item count the grid had when the last load was seen to finish; the scroll listener compares
     * totalItemCount against it to tell that new items arrived.
     */
    private int mVideoPreviousTotal = 0;

    private ProgressBar pbTopVideo;
    /**
     * History list from the application, loaded on first activation; the callback matches incoming
     * items against it by id.
     */
    private ArrayList<VideoEntry> mVideoHistoryList;
    /**
     * Retries made after a 401 refreshed the token; a mode switch resets it to zero, and no retry
     * happens once it reaches MAX_TRY.
     */
    private int mVideoTryCount;
    /**
     * Last parsed response; its nextPageToken is appended to the next request. A mode switch
     * clears it to null so the new list starts at the first page.
     */
    private YoutubePageInfo mVideoPageInfo;

    private AQuery aq;

    public static SlideYoutubeListFragment newInstance() {
        return new SlideYoutubeListFragment();
    }

    public SlideYoutubeListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the mode action to the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide_youtube_popular, container, false);
        if (rootView != null) {
            gvTopVideo = (ScrollDetectingGridView) rootView.findViewById(R.id.gvTopVideo);
            pbTopVideo = (ProgressBar) rootView.findViewById(R.id.pbTopVideo);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.youtube_inside, menu);
        // The action switches between popular and subscriptions when signed in, and opens sign-in
        // otherwise.
        MenuItem chItem = menu.findItem(R.id.action_mode);
        chItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleMode();
                return true;
            }
        });
    }

    /**
     * Without authentication the mode cannot change here; the switch happens later in
     * onActivityResult after a successful sign-in.
     */
    private void toggleMode() {
        if (mApp.isYoutubeAuthenticated()) {
            switchYoutubeGrid();
        } else {
            showYoutubeAuth();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gvTopVideo.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While a load is pending, growth in totalItemCount marks it finished and records
                // the new count as the baseline for the next load.
                if (mVideoLoading) {
                    if (totalItemCount > mVideoPreviousTotal) {
                        mVideoLoading = false;
                        mVideoPreviousTotal = totalItemCount;
                        // Once the next page would pass mVideoTotalPages, the list is marked
                        // complete so no further scroll requests are made.
                        if ((mVideoCurrentPage + 1) > mVideoTotalPages) {
                            mVideoLastPage = true;
                            runGetTopVideo();
                        }
                    }
                }
                if (!mVideoLastPage) {
                    // Loads when the items beyond the visible window are within the threshold. For
                    // example, 25 items with 10 visible from item 12 gives 15 <= 17, so a page is
                    // requested. Setting mVideoLoading blocks repeat requests until the item count
                    // grows.
                    if ( !mVideoLoading && (totalItemCount - visibleItemCount) <= (mVideoVisibleThreshold + firstVisibleItem)) {
                        runGetTopVideo();
                        mVideoLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Logs the mode being left, flips the stored mode, discards the adapter and resets paging so
     * the other mode starts from page one, then builds a fresh adapter and requests its first
     * page.
     */
    private void switchYoutubeGrid() {
        if (isYoutubePopular()) {
            Logger.action(mApp, "Youtube Popular", "UI", getFragmentName());
        } else {
            Logger.action(mApp, "Youtube Channel", "UI", getFragmentName());
        }

        // isYoutubePopular reads this setting back, so every later request and parse follows the
        // new mode.
        SettingsManager.setValue(mApp, "youtube_is_popular_in_top", !isYoutubePopular());

        // The adapter must be nulled because initTopVideoAdapter builds one only when the field is
        // null.
        if (mVideoAdapter != null) {
            mVideoAdapter.clear();
            mVideoAdapter = null;
        }
        mVideoPreviousTotal = 0;
        mVideoCurrentPage = 0;
        mVideoLoading = true;
        mVideoTryCount = 0;
        mVideoPageInfo = null;
        initTopVideoAdapter();
        runGetTopVideo();
    }

    private void showYoutubeAuth() {
        Intent intent = new Intent(mApp, YoutubeSignInActivity.class);
        // Request code 9000 is matched in onActivityResult.
        startActivityForResult(intent, 9000);
    }

    /**
     * Without authentication the result is always popular, whatever the setting says; with it the
     * setting decides, defaulting to popular.
     */
    private boolean isYoutubePopular() {
        return mApp.isYoutubeAuthenticated() ? SettingsManager.isValue(mApp, "youtube_is_popular_in_top", true) : true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // runGetTopVideo uses aq, so requests can only be sent after this point.
        aq = new AQuery(mApp);
        // When the application reports isInGooglePublic, the host is cast to MainActivity and
        // asked to open its local page, so this branch needs that host.
        if (mApp.isInGooglePublic() && getActivity() != null) {
            ((MainActivity)getActivity()).openLocalPage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in switches the mode; a cancelled one leaves the grid unchanged.
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            switchYoutubeGrid();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            if (mApp.checkConnection()) {
                // With a connection, the application's Zaycev auth runs when it holds no token
                // yet.
                if (mApp.getZaycevToken() == null) {
                    mApp.runZaycevAuth();
                }
            }
        }

        if (isReloadOnResume) {
            onInitVK();
            isReloadOnResume = false;
        }
    }

    // ******************************************************************************************//
    // ********************************************* VIDEO **************************************//
    // ******************************************************************************************//
    private void processCreate() {
        // The adapter is attached first so the callback has a target for items, and the history is
        // loaded before the request because the callback matches items against it.
        initTopVideoAdapter();
        initVideoHistory();
        runGetTopVideo();
    }

    private void initVideoHistory() {
        mVideoHistoryList = mApp.getVideoHistory();
    }

    @Override
    protected void onUpdateActiveFragment() {
        // The first activation creates and loads the list. Later activations reattach the existing
        // adapter, which keeps the loaded items and paging state.
        super.onUpdateActiveFragment();
        setToolbarTitle(getString(R.string.tab_youtube));
        if (mVideoAdapter == null) {
            processCreate();
        } else {
            gvTopVideo.setAdapter(mVideoAdapter);
        }
    }

    private void initTopVideoAdapter() {
        if (mVideoAdapter == null) {
            // Item clicks send channel entries to the channel screen and everything else to the
            // video player.
            mVideoAdapter = new TopVideoListAdapter(getActivity(), R.layout.row_youtube_main_popular_video_item);
            mVideoAdapter.setOnItemClickListener(new TopVideoListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, VideoEntry video ) {
                    if (video.isChannel()) {
                        openChannel(video);
                    } else {
                        openYoutube(video);
                    }
                }

                @Override
                public void onItemLongClick(int position) {

                }
            });

            gvTopVideo.setAdapter(mVideoAdapter);
        }
    }

    private void runGetTopVideo() {
        // With 2 total pages and 2 already loaded, 3 > 2, so no request is sent and the progress
        // bar stays as it is.
        if ((mVideoCurrentPage + 1) <= mVideoTotalPages) {
            if (pbTopVideo != null) {
                pbTopVideo.setVisibility(View.VISIBLE);
            }

            String url = null;
            // Each request asks for 25 items. When neither branch applies, url stays null and
            // nothing is sent.
            if (isYoutubePopular()) {
                url = String.format(Locale.US, "https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails&chart=mostPopular&regionCode=%s&maxResults=%d&key=%s", Tools.getCountry(getActivity()), 25, "YOUR_YOUTUBE_API_KEY");
            } else if (mApp.isYoutubeAuthenticated()) {
                url = String.format(Locale.US, "https://www.googleapis.com/youtube/v3/subscriptions?part=id,snippet,contentDetails&mine=true&maxResults=%d&access_token=%s", 25, mApp.getYoutubeAccessToken());
            }

            if (url != null) {
                // The token from the previous response selects the next page; without one the
                // first page is fetched.
                if (mVideoPageInfo != null && mVideoPageInfo.nextPageToken != null) {
                    url += "&pageToken=" + mVideoPageInfo.nextPageToken;
                }
                aq.ajax(url, JSONObject.class, mYoutubeResponseCallback);
            }

        }
    }

    /**
     * Opens the channel with its id and title, records the entry in history and clears its
     * newTotal count. The adapter refresh waits 1.5 seconds and is skipped if the fragment is
     * detached or its activity is finishing.
     */
    private void openChannel(VideoEntry video) {
        Intent i = new Intent(mApp, YoutubeChannel.class);
        Logger.debug(this, "channel:" + video.getId());
        i.putExtra("channelId", video.getId());
        i.putExtra("title", video.getTitle());

        startActivity(i);
        mApp.putVideoToHistory(video);
        video.newTotal = 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    mVideoAdapter.notifyDataSetChanged();
                }
            }
        }, 1500);
    }

    private void openYoutube(VideoEntry video) {
        // The player receives the id, title, thumbnail URL and isRun set to true.
        Intent intent = new Intent(mApp, YoutubeVideoActivity.class);
        intent.putExtra("videoId", video.getId());
        intent.putExtra("videoTitle", video.getTitle());
        intent.putExtra("thumbURL", video.getThumbUrl());
        intent.putExtra("isRun", true);
        startActivity(intent);

    }

    /**
     * Handles both failed and successful responses, then updates the loading flag and hides the
     * progress bar.
     */
    AjaxCallback<JSONObject> mYoutubeResponseCallback = new AjaxCallback<JSONObject>() {
        // Limit on token-refresh retries counted by mVideoTryCount.
        public static final int MAX_TRY = 3;

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            // A null json means failure, which is handled only when the status has a message and
            // the fragment is attached.
            if (json == null) {
                if (status.getMessage() != null && getActivity() != null) {
                    switch (status.getCode()) {
                        case AjaxStatus.NETWORK_ERROR:
                            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                            break;
                        // If an account mail is stored, a fresh token for the YouTube scope is
                        // fetched and saved, and after a one-second pause the request is sent
                        // again, up to MAX_TRY times. A null token sets the mode back to popular
                        // without reloading.
                        case 401: {
                            String mail = SettingsManager.getString(mApp, "youtube_account_mail", "");
                            if (mail != null && mail.length() > 0) {
                                GoogleGetAccessTokenTask task = new GoogleGetAccessTokenTask(mApp, "https://www.googleapis.com/auth/youtube");
                                task.setLoadTokenListener(new GoogleGetAccessTokenTask.OnLoadTokenListener() {
                                    @Override
                                    public void onComplete(String token) {
                                        if (token == null) {
                                            Logger.info(mApp, "youtube token is empty!");
                                            SettingsManager.setValue(mApp, "youtube_is_popular_in_top", true);
                                        } else {
                                            Logger.info(mApp, "youtube token is ok!");
                                            SettingsManager.setValue(mApp, "youtube_access_token", token);
                                            Logger.info(mApp, "trying get token #: " + mVideoTryCount);
                                            if (mVideoTryCount < MAX_TRY) {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    Logger.debug(this, e);
                                                }
                                                mVideoTryCount += 1;
                                                runGetTopVideo();
                                            }
                                        }
                                    }
                                });
                                task.execute(mail);
                            } else {
                                // With no stored account, the user is sent to sign in again; the
                                // progress bar is hidden before the early return.
                                pbTopVideo.setVisibility(View.GONE);
                                showYoutubeAuth();
                                return;
                            }
                        }
                        break;
                        // A 403 sends the user to sign in.
                        case 403: {
                            showYoutubeAuth();
                        }
                        break;
                        // Any other failure shows the status code and message.
                        default: {
                            Toast.makeText(getActivity(), status.getCode() + ": " + status.getMessage(), Toast.LENGTH_LONG).show()   ;
                        }
                        break;
                    }
                }
            } else {
                try {
                    // The new page info replaces the old one even when its total is zero, so its
                    // token drives the next request.
                    mVideoPageInfo = new YoutubePageInfo(json);

                    int mVideoTotalItemsCount = mVideoPageInfo.getTotal();
                    // A zero total leaves the page counters unchanged.
                    if (mVideoTotalItemsCount != 0) {
                        mVideoCurrentPage = mVideoCurrentPage + 1;
                        // Page count is rounded up: 50 items gives 2 pages, 60 gives 3, 10 gives
                        // 1. A later request stops only when the current page passes this value.
                        mVideoTotalPages = (mVideoTotalItemsCount + 24) / 25;
                        // A total under 25 fits in one page, so no further page is needed.
                        mVideoLastPage = mVideoTotalItemsCount < 25;

                        Logger.debug(mApp, String.format("Current page: %d", mVideoCurrentPage));
                        Logger.debug(mApp, String.format("Total items: %d", mVideoPageInfo.getTotal()));
                        Logger.debug(mApp, String.format("Total pages: %d", mVideoTotalPages));
                    }

                    if (json.has("items")) {
                        JSONArray jsonVideoArray = json.getJSONArray("items");
                        for (int i = 0; i < jsonVideoArray.length(); i++) {
                            JSONObject jsonVideoItem = jsonVideoArray.getJSONObject(i);
                            if (jsonVideoItem.has("id")) {
                                VideoEntry video = new VideoEntry();
                                // The mode at parse time chooses the parser, matching the request
                                // that was sent for it.
                                if (isYoutubePopular()) {
                                    video.parsePopular(jsonVideoItem);
                                } else {
                                    video.parseChannel(jsonVideoItem);
                                }

                                // Items without an id are dropped unless they are channels.
                                if (video.getId() != null || video.isChannel()) {
                                    for (VideoEntry vh : mVideoHistoryList) {
                                        // Matching ids mark how much the total changed since the
                                        // history copy. For example, a history total of 100 and a
                                        // new total of 112 gives 12, and a drop from 112 to 100
                                        // also gives 12 because of abs.
                                        if (vh.id.compareTo(video.id) == 0) {
                                            video.newTotal = Math.abs(video.total - vh.total);
                                            break;
                                        }
                                    }
                                    mVideoAdapter.add(video);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
            // If a response added nothing beyond the baseline, the scroll listener would never see
            // growth, so loading is cleared here to allow another request. A 401 failure keeps it
            // set while the token refresh retries.
            if (mVideoAdapter != null && mVideoAdapter.getCount() <= mVideoPreviousTotal && (json != null || status.getCode() != 401)) {
                mVideoLoading = false;
            }
            // Runs after every response that reaches this point, errors included.
            pbTopVideo.setVisibility(View.GONE);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApp != null) {
            // Saving here keeps the entries that openChannel recorded.
            mApp.saveVideoHistoryList();
        }
    }
}
