/*
 * Shows the current video followed by pages of related videos fetched from a YouTube search URL,
 * and drives playback in the video fragment. onActivityCreated and refresh put the current video
 * in the adapter and call loadRelatedVideoList, which sends an AQuery request. Its callback parses
 * one page, appends the entries and stores the page info and counts. onScroll reads the shared
 * fields mLoading, mPreviousTotal, mCurrentPage, mTotalPageCount and mLastPage to ask for the next
 * page as the user nears the end. play hands a video to the video fragment and listens for its
 * events to retry, advance or update row icons, and the first successful load may auto-play row 0
 * after a delay.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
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
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.BaseSearchYoutubeActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.YoutubeVideoActivity;
import com.renrovan.tubik.ui.adapter.YoutubeVideoListAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeRelatedVideoListFragment extends BaseListFragment implements AbsListView.OnScrollListener {
    /**
     * Length of the slide-in animation of the video box in showVideoBox, in milliseconds.
     */
    public static final int ANIMATION_DURATION_MILLIS = 100;
    private VideoEntry mVideo;
    private YoutubePageInfo mPageInfo;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private RelativeLayout progressPanel;
    private YoutubeVideoListAdapter adapter;
    private View videoBox;

    /**
     * onScroll starts the next load once no more than this many rows remain past the visible ones.
     */
    private int mVisibleThreshold = 5; // запас до подгрузки
    private int mCurrentPage = 0; // текущая страница
    private int mPreviousTotal = 0; // общее количество полученных элементов
    private boolean mLoading = true; // запущена подгрузка
    private boolean mLastPage = false; // последняя страница
    /**
     * Overwritten by each answer's total, and mTotalPageCount is derived from it.
     */
    private int mTotalItemsCount = 25; // возращено элементов
    private int mTotalPageCount = 1; // всего страниц
    private MusicApp mApp;

    /**
     * Set by runFirstVideo so that later page loads do not auto-start the first video again.
     */
    private boolean mIsVideoFirstRun;
    /**
     * Counts consecutive restricted-video retries; it is reset when playback starts or when the
     * retry limit gives up.
     */
    private int mPlayTryCount = 0;
    private AQuery aq;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = (MusicApp) getActivity().getApplicationContext();
        mApp.setCurrentPlayFragment(this);
        aq = new AQuery(mApp);
        // The host activity must be a YoutubeVideoActivity or this cast throws; the progress and
        // not-found views are looked up in the activity's layout, not in this fragment's view.
        YoutubeVideoActivity youtubeActivity = (YoutubeVideoActivity) getActivity();
        tvNotFound = (TextView) youtubeActivity.findViewById(R.id.tvNotFound);
        pbLoad = (ProgressBar) youtubeActivity.findViewById(R.id.progressBar);
        progressPanel = (RelativeLayout) youtubeActivity.findViewById(R.id.progressPanel);
        // The adapter must exist before the current video is added and before the first load,
        // since the request callback appends to it.
        initAdapter();
        getListView().setOnScrollListener(this);
        mVideo = youtubeActivity.getCurrentVideo();
        adapter.add(mVideo);
        // That row is no answer: the scroll listener waits for the list to grow past it.
        mPreviousTotal = 1;
        loadRelatedVideoList();
        videoBox = getActivity().findViewById(R.id.video_box);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.releaseLoaders();
            adapter.clear();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Growth past mPreviousTotal means the pending load delivered rows, so loading is marked
        // finished. Example: after the single seeded row and a 25-item answer, totalItemCount is
        // 26 > 1, so mPreviousTotal becomes 26.
        if (mLoading == true && (totalItemCount > mPreviousTotal)) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            // Once the next page number passes the computed page count, this is marked as the last
            // page; the final load started here asks for nothing once the last page has come, and
            // no further threshold-driven loads follow.
            if (mCurrentPage + 1 > mTotalPageCount) {
                mLastPage = true;
                loadRelatedVideoList();
            }
        }
        // Example: with 26 rows, 8 visible and the first visible at 13, 26 - 8 = 18 <= 5 + 13 =
        // 18, so the next page is requested. mLoading is set true here and not in the callback,
        // which only clears it on failure.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
            loadRelatedVideoList();
            mLoading = true;
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        if (adapter != null) {
            adapter.clear();
        }
        // Paging state is reset to the same values as a fresh fragment, so the scroll listener
        // waits for the list to grow past the re-added current video.
        mPageInfo = null;
        mCurrentPage = 0;
        mPreviousTotal = 1;
        mLoading = true;
        mLastPage = false;
        YoutubeVideoActivity youtubeActivity = (YoutubeVideoActivity) getActivity();
        mVideo = youtubeActivity.getCurrentVideo();
        if (adapter != null) {
            adapter.add(mVideo);
        }
        loadRelatedVideoList();
    }

    /**
     * Запуск основного видео.
     */
    private void runFirstVideo() {
        // The flag is set before the delayed task runs, so a second answer arriving within the
        // delay does not schedule another start.
        mIsVideoFirstRun = true;
        videoBox.setVisibility(View.VISIBLE);
        // The task runs 1500 ms later and does nothing if the fragment has been detached from its
        // activity by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // The list fragment is found through the fragment manager under
                    // R.id.list_fragment rather than through this instance, and its row 0 is what
                    // gets played.
                    YoutubeRelatedVideoListFragment listFragment = (YoutubeRelatedVideoListFragment) fm
                            .findFragmentById(R.id.list_fragment);
                    if (listFragment.getFirstItemVideo() != null) {
                        YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) fm
                                .findFragmentById(R.id.video_fragment_container);
                        play(listFragment.getFirstItemVideo());
                        // Fullscreen on the first auto-play is on unless the setting is turned
                        // off.
                        if (SettingsManager.isValue(getActivity(), "youtube_play_first_fullscreen", true)) {
                            videoFragment.toggleFullscreen();
                        }
                    }
                }
            }
        }, 1500);
    }

    /**
     * Поиск видео из похожего списка.
     */
    private void loadRelatedVideoList() {
        // An answer without a next page token was the last page.
        if (mPageInfo != null && mPageInfo.nextPageToken == null) {
            return;
        }
        progressPanel.setVisibility(View.VISIBLE);
        tvNotFound.setVisibility(View.GONE);
        pbLoad.setVisibility(View.VISIBLE);
        // Locale.US keeps the id and page size of 25 formatted with ASCII digits whatever the
        // device locale is.
        String url = String.format(Locale.US, Const.YOUTUBE_BASE_SEARCH_BY_RELATED_VIDEO_URL, mVideo.getId(), 25);
        // The first request carries no page token; later ones continue from the token of the last
        // answer.
        if (mPageInfo != null && mPageInfo.nextPageToken != null) {
            url = url + "&pageToken=" + mPageInfo.nextPageToken;
        }
        url = url + "&regionCode=" + Tools.getCountry(mApp);
        aq.ajax(url, JSONObject.class, mSearchVideoCallback);
    }

    private void initAdapter() {
        adapter = new YoutubeVideoListAdapter(getActivity(), R.layout.row_youtube_video_item);
        adapter.setOnItemClickListener(new YoutubeVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {

            }

            @Override
            public void onItemClick(int position, VideoEntry item) {
                // Tapping the row of the video that is already selected, compared by id, reveals
                // the video box and calls the activity's toggle instead of restarting playback.
                if (adapter != null && adapter.getSelectedVideo() != null
                        && adapter.getSelectedVideo().getId().compareTo(item.getId()) == 0) {
                    showVideoBox();
                    ((BaseSearchYoutubeActivity) getActivity()).toggle();
                } else {
                    play(item);
                }
            }
        });
        this.setListAdapter(adapter);
    }

    /**
     * Воспроизведение видео.
     *
     * @param video видео.
     */
    private void play(final VideoEntry video) {
        // play needs a YoutubeVideoFragment in R.id.video_fragment_container, and each call
        // replaces that fragment's listener with a new one.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        YoutubeVideoFragment fragment = (YoutubeVideoFragment) fm.findFragmentById(R.id.video_fragment_container);
        fragment.setYoutubeVideoListener(new YoutubeVideoFragment.OnYoutubeVideoListener() {
            @Override
            public void onPlayNextAfterRestricted(VideoEntry video) {
                // The count is compared before the increment, so values 0 to 6 retry (seven
                // retries). At 7 the count resets, an optional toast names the video and the
                // adapter moves on.
                if (mPlayTryCount++ < 7) { // кол-во попыток получить видео
                    play(video);
                } else {
                    mPlayTryCount = 0;
                    if (getActivity() != null) {
                        // Если не удалось загрузить видео
                        if (SettingsManager.isValue(mApp, "show_track_not_found", true)) {
                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.restricted_video, video.getTitle()),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                        if (adapter != null) {
                            adapter.playNext();
                        }
                    }
                }
            }

            @Override
            public void onPlayNext() {
                // Переключение на следующее видео из списка
                if (adapter != null) {
                    adapter.playNext();
                }
            }

            @Override
            public void onPaused(VideoEntry video) {
                // Тут меняем иконки паузы
                if (adapter != null) {
                    adapter.pause();
                }
            }

            @Override
            public void onPlaying(VideoEntry video) {
                // Тут меняем иконки проигрывания
                mPlayTryCount = 0;
                if (adapter != null) {
                    adapter.select(video);
                }
            }

            @Override
            public void onStop() {
            }
        });
        // The row is selected right away, before onPlaying confirms playback, and the box is
        // shown.
        fragment.setVideo(video);
        adapter.select(video);
        showVideoBox();
    }

    /**
     * Отображение бара проигрывания видео.
     */
    private void showVideoBox() {
        // In portrait the box is first moved down by its own height, so the animation below slides
        // it up from off-screen. In landscape it appears at whatever translation it already has.
        if (videoBox.getVisibility() != View.VISIBLE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewHelper.setTranslationY(videoBox, videoBox.getHeight());
            }
            videoBox.setVisibility(View.VISIBLE);
        }

        // Exit if already on screen
        if (ViewHelper.getTranslationY(videoBox) <= 0) {
            return;
        }

        // Slides the box back to translation 0 over ANIMATION_DURATION_MILLIS.
        ViewPropertyAnimator.animate(videoBox).translationY(0).setDuration(ANIMATION_DURATION_MILLIS);
    }

    /**
     * Показать или скрыть наименования аватара и владельца.
     *
     * @param visibility true, если нужно отобразить наименования.
     */
    public void setLabelVisibility(boolean visibility) {
        if (adapter != null) {
            adapter.setLabelVisibility(visibility);
        }
    }

    private AjaxCallback<JSONObject> mSearchVideoCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject result, AjaxStatus status) {
            // A null result is a failed request. Clearing mLoading lets onScroll ask again on the
            // next scroll, and a toast appears only when there is a status message and the
            // fragment is attached.
            if (result == null) {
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
                    // The new page info replaces the old one, and its nextPageToken decides both
                    // the next URL and whether loadRelatedVideoList returns early.
                    mPageInfo = new YoutubePageInfo(result);
                    mTotalItemsCount = mPageInfo.getTotal();
                    // A zero total leaves the page counters unchanged.
                    if (mTotalItemsCount != 0) {
                        mCurrentPage++;
                        // Integer division plus one: a total of 60 gives 60 / 25 + 1 = 3 pages,
                        // and a total of 50 also gives 3.
                        mTotalPageCount = (mTotalItemsCount / 25) + 1;

                        Logger.debug(mApp, String.format("Current page: %d", mCurrentPage));
                        Logger.debug(mApp, String.format("Total items: %d", mPageInfo.getTotal()));
                        Logger.debug(mApp, String.format("Total pages: %d", mTotalPageCount));
                    }
                    if (result.has("items")) {
                        JSONArray jsonVideoArray = result.getJSONArray("items");
                        for (int i = 0; i < jsonVideoArray.length(); i++) {
                            JSONObject jsonVideoItem = jsonVideoArray.getJSONObject(i);
                            // Items without an "id" key are skipped.
                            if (jsonVideoItem.has("id")) {
                                VideoEntry entry = new VideoEntry(jsonVideoItem);
                                adapter.add(entry);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A parsing failure is only logged; entries added before it stay in the list,
                    // and the progress handling below still runs.
                    Logger.debug(this, ex);
                }
            }
            // по окончанию чтения сбрасываем прогресс
            pbLoad.setVisibility(View.GONE);

            // The count includes the current video seeded at start, so normally the panel hides
            // and the not-found text stays hidden even when no related video came back.
            if (adapter.getCount() > 0) {
                progressPanel.setVisibility(View.GONE);
                if (!mIsVideoFirstRun && SettingsManager.isValue(mApp, "youtube_play_first", true)) {
                    runFirstVideo();
                }
            } else if (adapter.getCount() == 0) {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Row 0 is the seeded current video after onActivityCreated or refresh; the method returns
     * null only when the adapter is empty.
     */
    public VideoEntry getFirstItemVideo() {
        return adapter.getCount() > 0 ? adapter.getItem(0) : null;
    }
}
