package com.renrovan.tubik.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.model.YoutubePageInfo;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.BaseSearchYoutubeActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.Search;
import com.renrovan.tubik.ui.YoutubeChannel;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.YoutubeVideoListAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The youtube search video list fragment.
 *
 */
public class YoutubeSearchVideoListFragment extends BaseListFragment implements AbsListView.OnScrollListener {

    public static final int ANIMATION_DURATION_MILLIS = 100;
    private int mVisibleThreshold = 5;
    private int mCurrentPage = 1;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private boolean mLastPage = false;
    private int mTotalItemsCount = 25;
    private int mTotalPageCount = 1;

    private String mQuery;

    private String mChannelId;

    private MusicApp mApp;

    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private RelativeLayout progressPanel;
    private YoutubeVideoListAdapter adapter;
    private AQuery aq;

    private boolean mIsVideoFirstRun;

    private View videoBox;

    private YoutubePageInfo mPageInfo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ((MusicApp) getActivity().getApplicationContext());
        mApp.setCurrentPlayFragment(this);
        aq = new AQuery(mApp);
        tvNotFound = (TextView) getActivity().findViewById(R.id.tvNotFound);
        pbLoad = (ProgressBar) getActivity().findViewById(R.id.progressBar);
        progressPanel = (RelativeLayout) getActivity().findViewById(R.id.progressPanel);
        videoBox = getActivity().findViewById(R.id.video_box);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        refreshQuery();
        initAdapter();
        getListView().setOnScrollListener(this);
        // The search screen asks for its YouTube list itself, once that type is chosen.
        if (!(getActivity() instanceof Search)) {
            loadRemoteVideoList();
        }
    }

    private void refreshQuery() {
        // Both search activity types supply the query, and the channel screen its channel. If the
        // activity is none of them, mQuery keeps its last value.
        if (getActivity() instanceof YoutubeSearch) {
            YoutubeSearch youtubeActivity = (YoutubeSearch) getActivity();
            mQuery = youtubeActivity.getQuery();
        }
        if (getActivity() instanceof Search) {
            Search youtubeActivity = (Search) getActivity();
            mQuery = youtubeActivity.getQuery();
        }
        if (getActivity() instanceof YoutubeChannel) {
            mChannelId = ((YoutubeChannel) getActivity()).getChannelId();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the item loaders and empties the list when the view is destroyed.
        if (adapter != null) {
            adapter.releaseLoaders();
            adapter.clear();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // mLoading starts true, so the first page, requested by refresh(), must arrive before any
        // load from scrolling.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;

                // The count has just grown, so a page has arrived. If the next page number would
                // pass the total, no more pages are requested by scrolling; the load started here
                // asks for the last page, unless it has come already.
                if (mCurrentPage + 1 > mTotalPageCount) {
                    mLastPage = true;
                    loadRemoteVideoList();
                }
            }
        }

        // Loads the next page when the last visible row comes within mVisibleThreshold rows of the
        // end of the list. mLoading stays true until the item count grows, so a scroll cannot
        // start a second request while one is pending.
        if (!mLastPage && !mLoading && totalItemCount - visibleItemCount <= (firstVisibleItem + mVisibleThreshold)) {
            loadRemoteVideoList();
            mLoading = true;
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        if (adapter != null) {
            adapter.clear();
        }
        // Clearing the page info drops the page token, so the next request starts from the first
        // page again. The paging counters are reset so that onScroll matches the emptied adapter.
        mPageInfo = null;
        mCurrentPage = 1;
        mPreviousTotal = 0;
        mLoading = true;
        mLastPage = false;
        refreshQuery();
        loadRemoteVideoList();
    }

    private AjaxCallback<JSONObject> mSearchVideoCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            if (json == null) {
                mLoading = false;
                if (status.getMessage() != null && getActivity() != null) {
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try {
                    mPageInfo = new YoutubePageInfo(json);
                    mTotalItemsCount = mPageInfo.getTotal();
                    // A total of zero leaves the page number and page count as they were.
                    if (mTotalItemsCount != 0) {
                        mCurrentPage++;
                        // Pages hold 25 items, so integer division plus one gives the page count,
                        // e.g. 60 items gives 60 / 25 + 1 = 3 pages. An exact multiple such as 50
                        // still gives 3, one page more than the results fill.
                        mTotalPageCount = ((mTotalItemsCount / 25) + 1);
                        Logger.debug(mApp, String.format(Locale.getDefault(), "Current page: %d", mCurrentPage));
                        Logger.debug(mApp, String.format(Locale.getDefault(), "Total items: %d", mPageInfo.getTotal()));
                        Logger.debug(mApp, String.format(Locale.getDefault(), "Total pages: %d", mTotalPageCount));
                    }
                    if (json.has("items")) {
                        JSONArray jsonVideoArray = json.getJSONArray("items");
                        for (int i = 0; i < jsonVideoArray.length(); i++) {
                            try {
                            JSONObject jsonVideoItem = jsonVideoArray.getJSONObject(i);
                            if (jsonVideoItem.has("id")) {
                                VideoEntry video = new VideoEntry();
                                // The URL of the request tells which response shape came back.
                                // Chart requests are parsed with parsePopular, and search results
                                // with the VideoEntry constructor.
                                if (url.indexOf("mostPopular") > 0) {
                                    video.parsePopular(jsonVideoItem);
                                } else {
                                    video = new VideoEntry(jsonVideoItem);
                                }
                                // Entries with no id are dropped unless they are channels.
                                if (video.getId() != null || video.isChannel()) {
                                    adapter.add(video);
                                }
                            }
                            } catch (Exception itemEx) {
                                Logger.debug(this, itemEx);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
            pbLoad.setVisibility(View.GONE);
            if (adapter.getCount() > 0) {
                progressPanel.setVisibility(View.GONE);
                // Autoplay runs at most once for this fragment, and only for a typed query, never
                // for the popular-videos list shown when the query is empty.
                if ((mQuery != null && mQuery.length() > 0) && !mIsVideoFirstRun && SettingsManager.isValue(mApp, "youtube_play_first", true)) {
                    runFirstVideo();
                }
            } else if (adapter.getCount() == 0) {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        }
    };

    private void runFirstVideo() {
        mIsVideoFirstRun = true;
        videoBox.setVisibility(View.VISIBLE);
        // The delay lets the player fragment finish initializing before it plays. The fragment is
        // looked up again, and the work is skipped if the activity has gone.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    YoutubeSearchVideoListFragment listFragment = (YoutubeSearchVideoListFragment) manager.findFragmentById(R.id.list_fragment);
                    if (listFragment.getFirstItemVideo() != null) {
                        YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) manager.findFragmentById(R.id.video_fragment_container);
                        play(listFragment.getFirstItemVideo());
                        if (SettingsManager.isValue(getActivity(), "youtube_play_first_fullscreen", false)) {
                            videoFragment.toggleFullscreen();
                        }
                    }
                }
            }
        }, 1500);
    }

    private void loadRemoteVideoList() {
        // An answer without a next page token was the last page.
        if (mPageInfo != null && mPageInfo.nextPageToken == null) {
            return;
        }
        if (progressPanel != null) {
            progressPanel.setVisibility(View.VISIBLE);
        }
        if (tvNotFound != null) {
            tvNotFound.setVisibility(View.GONE);
        }
        if (pbLoad != null) {
            pbLoad.setVisibility(View.VISIBLE);
        }
        String requestUrl;
        if (mChannelId != null && mChannelId.length() > 0) {
            requestUrl = String.format(Locale.US, Const.YOUTUBE_BASE_SEARCH_BY_CHANNEL_URL, mChannelId, 25);
        } else if (mQuery == null || mQuery.length() == 0) {
            requestUrl = String.format(Locale.US, "https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails&chart=mostPopular&regionCode=%s&maxResults=%d&key=%s",
                    Tools.getCountry(getActivity()), 25, "YOUR_YOUTUBE_API_KEY");
        } else {

            if (mApp.isYoutubeAuthenticated()) {
                requestUrl = String.format(Locale.US, Const.YOUTUBE_BASE_SEARCH_AUTH_BY_QUERY_URL,
                        HttpTools.encodeForUTF8(mQuery),
                        25,
                        "channel,video",
                        mApp.getYoutubeAccessToken());
            } else {
                requestUrl = String.format(Locale.US, Const.YOUTUBE_BASE_SEARCH_BY_QUERY_URL,
                        HttpTools.encodeForUTF8(mQuery),
                        25,
                        "channel,video");
            }
        }
        // Adds the token of the next page, taken from the last response, so scrolling continues
        // the same result list.
        if (mPageInfo != null && mPageInfo.nextPageToken != null) {
            requestUrl += "&pageToken=" + mPageInfo.nextPageToken;
        }
        aq.ajax(requestUrl, JSONObject.class, mSearchVideoCallback);
    }

    private void initAdapter() {
        adapter = new YoutubeVideoListAdapter(getActivity(), R.layout.row_youtube_video_item);
        adapter.setOnItemClickListener(new YoutubeVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {

            }

            @Override
            public void onItemClick(int position, VideoEntry video) {
                // A second click on the video that is already selected brings the player back into
                // view and calls toggle() instead of restarting playback. Clicking a channel
                // always opens it.
                if (YoutubeSearchVideoListFragment.this.adapter != null && YoutubeSearchVideoListFragment.this.adapter.getSelectedVideo() != null && YoutubeSearchVideoListFragment.this.adapter.getSelectedVideo().getId().equals(video.getId())) {
                    if (video.isChannel()) {
                        openChannel(video);
                    } else {
                        showVideoBox();
                        ((BaseSearchYoutubeActivity) getActivity()).toggle();
                    }
                } else {
                    if (video.isChannel()) {
                        openChannel(video);
                    } else {
                        play(video);
                    }
                }
            }
        });
        setListAdapter(adapter);
    }

    private void openChannel(VideoEntry video) {
        Intent i = new Intent(mApp, YoutubeChannel.class);
        i.putExtra("channelId", video.getId());
        i.putExtra("title", video.getTitle());
        startActivity(i);
    }

    /**
     * Counts the restricted videos skipped in a row. onPlaying resets it when playback succeeds.
     */
    private int mPlayTryCount = 0;

    private void play(VideoEntry video) {
        YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.video_fragment_container);
        videoFragment.setYoutubeVideoListener(new YoutubeVideoFragment.OnYoutubeVideoListener() {
            @Override
            public void onPlayNextAfterRestricted(VideoEntry video) {
                // Up to 7 videos can be retried before giving up, telling the user, and moving on
                // with playNext.
                if (mPlayTryCount++ < 7) {
                    play(video);
                } else {
                    mPlayTryCount = 0;
                    if (getActivity() != null) {
                        if (SettingsManager.isValue(mApp, "show_track_not_found", true)) {
                            Toast.makeText(getActivity(), getString(R.string.restricted_video, video.getTitle()), Toast.LENGTH_SHORT).show();
                        }
                        if (adapter != null) {
                            adapter.playNext();
                        }
                    }
                }
            }

            @Override
            public void onPlayNext() {
                if (adapter != null) {
                    adapter.playNext();
                }
            }

            @Override
            public void onPaused(VideoEntry video) {
                if (adapter != null) {
                    adapter.pause();
                }
            }

            @Override
            public void onPlaying(VideoEntry video) {
                mPlayTryCount = 0;
                if (adapter != null) {
                    adapter.select(video);
                }
            }

            @Override
            public void onStop() {

            }
        });
        videoFragment.setVideo(video);
        adapter.select(video);
        showVideoBox();
    }

    private void showVideoBox() {
        // In portrait the box first moves down by its own height, so that it slides up into view.
        if (videoBox.getVisibility() != View.VISIBLE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewHelper.setTranslationY(videoBox, videoBox.getHeight());
            }
            videoBox.setVisibility(View.VISIBLE);
        }
        // Animates the box back to its resting position whenever it is still offset, even if it
        // was already visible.
        if (ViewHelper.getTranslationY(videoBox) > 0) {
            ViewPropertyAnimator.animate(videoBox).translationY(0).setDuration(ANIMATION_DURATION_MILLIS);
        }
    }

    public void setLabelVisibility(boolean b) {
        if (adapter != null) {
            adapter.setLabelVisibility(b);
        }
    }

    public VideoEntry getFirstItemVideo() {
        // Returns null when the list is empty.
        return adapter.getCount() > 0 ? adapter.getItem(0) : null;
    }
}
