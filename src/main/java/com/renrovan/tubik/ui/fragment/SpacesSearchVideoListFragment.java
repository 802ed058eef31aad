/*
 * Searches a file-sharing site for videos matching a query and shows the results in a list that
 * loads more rows as it scrolls. AQuery fetches each page of search HTML, and mSpacesCallback
 * parses it with Jsoup, appends rows to the adapter and updates the page counters. onScroll reads
 * those counters to decide when runGetVideo should request another page. Tapping a row fetches its
 * proxy page, and the .3gp/.mp4 links found there go to SpacesVideoTools.play. A long press starts
 * an action mode with multi-selection, and its download action fetches each checked row's page and
 * passes the links to askDownload. restartSearch resets the paging state for a fresh run.
 */
package com.renrovan.tubik.ui.fragment;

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

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Video;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SpacesVideoTools;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.adapter.SpacesSearchVideoListAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SpacesSearchVideoListFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private ListView lv;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private String mQuery;

    /**
     * How many rows from the end of the list the user may scroll to before the next page is
     * requested.
     */
    private int mVisibleThreshold = 5;
    /**
     * Page number sent as the P parameter; onScroll increments it, and each parsed response
     * overwrites it.
     */
    private int mCurrentPage = 0;
    /**
     * Item count recorded when the last load finished; once the list grows beyond it, onScroll
     * considers the pending load done.
     */
    private int mPreviousTotal = 0;
    /**
     * Starts true because runSearch issues the first request before any scrolling happens.
     */
    private boolean mLoading = true;
    private boolean mLastPage = false;

    private AQuery aq;
    private ActionMode mActionMode;

    private int mTryCount;
    /**
     * Both totals are refreshed from each parsed response, and the item total assumes 20 rows per
     * page.
     */
    private int mTotalItemsCount=20;
    private int mTotalPageCount=1;

    private SpacesSearchVideoListAdapter mAdapter;

    public static Fragment newInstance(String query) {
        Fragment fragment = new SpacesSearchVideoListFragment();
        Bundle args = new Bundle();
        args.putString("query",query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_spaces_video_playlist, container, false);
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listPlayItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mAdapter = new SpacesSearchVideoListAdapter(getActivity(), R.layout.row_spaces_video_item);
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnScrollListener(this);
        mQuery = getArguments().getString("query");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp.setCurrentPlayFragment(this);
        aq = new AQuery(getActivity());
        if(mApp.isSyncLastFM() && mApp.getLastFMSession()==null) {
            mApp.runLastFMAuth();
        }
        // aq is created first because runGetVideo sends the first request through it.
        runSearch();
        mAdapter.setOnItemClickListener(new SpacesSearchVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                if (mActionMode==null) {
                    // The first long press starts the action mode and selects the pressed row;
                    // further long presses are ignored while the mode is active.
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }
            @Override
            public void onItemClick(int position, Video video) {
                if (mActionMode==null) {
                    // Outside selection mode, a tap fetches the row's proxy page, and
                    // mSpacesOpenVideoCallback extracts the playable links from it.
                    aq.ajax(video.getProxyUrl(),String.class,mSpacesOpenVideoCallback);
                } else {
                    checkListViewActionItem(position);
                }
            }
            // Toggles the row's checked state. Unchecked positions are deleted from the sparse
            // array so that its size counts only selected rows. For example, with two rows
            // selected, unchecking one leaves size 1 and the title becomes "1 " plus the selected
            // string. Reaching zero ends the action mode.
            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();
                if (positions != null) {
                    boolean checked;
                    if (!positions.get(position)) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    lv.setItemChecked(position, checked);
                    if(!checked) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    positions = lv.getCheckedItemPositions();
                    if(positions.size()==0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size()+" "+getString(R.string.selected));
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mApp!=null) {
            mApp.setCurrentPlayFragment(this);
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.context_spaces_video_search_menu, menu);
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            if(downloadItem!=null) {
                // The download action is offered only when the application reports that
                // downloading is allowed.
                downloadItem.setVisible(mApp.isCanDownload());
            }
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_download:
                    SparseBooleanArray positions = lv.getCheckedItemPositions();
                    if(positions!=null) {
                        // Walks the sparse array's entries, skips any whose value is false, and
                        // requests the page of each selected row; mSpacesVideoDownloadCallback
                        // handles each response separately.
                        for(int i=0;i<positions.size();i++) {
                            int key = positions.keyAt(i);
                            if(positions.get(key)) {
                                Video video = (Video)lv.getItemAtPosition(key);
                                if(video!=null) {
                                    aq.ajax(video.getProxyUrl(),String.class,mSpacesVideoDownloadCallback);
                                }
                            }
                        }
                    }
                    mode.finish();
                    return true;
            }
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the selection so rows redraw unchecked and the next action mode starts empty;
            // resetting mActionMode to null lets taps play videos again.
            if(lv.getCheckedItemPositions()!=null) {
                lv.getCheckedItemPositions().clear();
            }
            if(mAdapter!=null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    private void runSearch() {
        tvNotFound.setVisibility(View.GONE);
        runGetVideo();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    // loads the next page when the list is scrolled close to its end
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A pending load counts as finished once the list holds more items than before. For
        // example, when the first page adds 20 rows, 20 > 0, so mPreviousTotal becomes 20 and
        // mCurrentPage becomes 1.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                // When the incremented page passes the total, the list is marked as at its last
                // page and runGetVideo is called once more. For example, with mTotalPageCount 1
                // and mCurrentPage now 1, 1+1 > 1 holds.
                if(mCurrentPage+1>mTotalPageCount) {
                    mLastPage = true;
                    runGetVideo();
                }
            }
        }
        // Loads the next page when the rows below the visible window number no more than
        // mVisibleThreshold. For example, with 40 rows, 8 visible and the first visible at 27,
        // 40-8=32 and 5+27=32, so a load starts.
        if ((!mLastPage) && (!mLoading) && (totalItemCount - visibleItemCount)<=(mVisibleThreshold + firstVisibleItem)) {
            runGetVideo();
            mLoading = true;
        }
    }

    protected void runGetVideo() {
        try {
            showActionBarProgress();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
            int blockAdult = SettingsManager.getInt(getActivity(), "spaces_block_adult", 1);
            // mCurrentPage is sent as the page parameter and mQuery is inserted URL-encoded;
            // blockAdult defaults to 1 when the setting is absent.
            String url = String.format(Locale.US, "http://spaces.ru/files/search/?A=%d&Gs=1&P=%d&Slist=4&word=%s", blockAdult, mCurrentPage, URLEncoder.encode(mQuery, "UTF-8"));
            // The response arrives in mSpacesCallback, which appends rows and updates the page
            // counters.
            aq.ajax(url, String.class, mSpacesCallback);
        } catch(Exception ex) {
            if(getActivity()!=null) {
                Logger.error(getActivity(), ex);
            }
        }
    }

    /**
     * Empties the list and puts the paging counters back to their initial values, so the next
     * response is handled as the first page of the same mQuery.
     */
    public void restartSearch() {
        mAdapter.clear();
        mCurrentPage = 0;
        mPreviousTotal = 0;
        mLoading = true;
        mLastPage = false;
        runSearch();
    }

    /**
     * Keeps the text after the last '/' or '\'. For example, "clips/a.mp4" gives "a.mp4", and a
     * name with neither separator is kept whole because both lastIndexOf calls return -1. A result
     * of "." or ".." is replaced by a random number followed by .mp4.
     */
    private static String fileNameOf(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return (new Random().nextLong())+".mp4";
        }
        return base;
    }

    private AjaxCallback<String> mSpacesCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String html, AjaxStatus status) {
            // A null body is parsed as an empty document, so no rows are added and the not-found
            // text appears if the list is still empty.
            final Document doc = Jsoup.parse(html != null ? html : "");
            // page info text looks like "<current> ... <total>"
            Elements pagesInfo = doc.getElementsByClass("blk");
            if(pagesInfo.text()!=null && pagesInfo.text().length()>0) {
                String[] pages = pagesInfo.text().split(" ");
                if(pages.length>2) {
                    // Tokens 0 and 2 of the space-split text become the current and total page.
                    // For example, "3 of 7" sets mCurrentPage 3, mTotalPageCount 7 and
                    // mTotalItemsCount 140.
                    mCurrentPage = Integer.parseInt(pages[0]);
                    mTotalPageCount = Integer.parseInt(pages[2]);
                    mTotalItemsCount = mTotalPageCount*20;
                    Elements rows = doc.getElementsByClass("js-file_item");
                    for(Element row : rows) {
                        // Rows without text are skipped before the lookups below, which take the
                        // first m span, the first link and the last file_size element of the row.
                        if(row.text()==null || row.text().length()==0) {
                            continue;
                        }
                        String titleFull = row.select("span[class=m]").get(0).text().replace("_", " ");
                        Video video = new Video();
                        video.setTitle(titleFull);
                        Elements imageEl = row.getElementsByClass("preview");
                        // When several preview images have a src, the last one processed sets the
                        // image URL.
                        for(Element img : imageEl) {
                            if(img.attr("src")!=null && img.attr("src").length()>0) {
                                video.setImageUrl(img.attr("src"));
                            }
                        }
                        Element link = row.getElementsByTag("a").first();
                        if(link.attr("href")!=null && link.attr("href").length()>0) {
                            video.setProxyUrl(link.attr("href"));
                        }
                        Elements fileSizeElements = row.getElementsByClass("file_size");
                        String fileSize = fileSizeElements.get(fileSizeElements.size() - 1).text();
                        video.setFileSizeString(fileSize);
                        mAdapter.add(video);
                    }
                }
            }
            hideActionBarProgress();
            pbLoad.setVisibility(View.INVISIBLE);
            // The not-found text depends on the adapter's total count, so a page that adds nothing
            // after earlier results still keeps it hidden.
            if(mAdapter.getCount()>0) {
                tvNotFound.setVisibility(View.GONE);
            } else {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        }
    };

    private AjaxCallback<String> mSpacesOpenVideoCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String html, AjaxStatus status) {
            // Without a page body nothing is parsed and play is not called.
            if(html==null) {
                return;
            }
            Document doc = Jsoup.parse(html);
            Elements videoLinksDiv = doc.getElementsByClass("green_box");
            ArrayList<Video> links = new ArrayList<>();
            if(videoLinksDiv!=null && videoLinksDiv.size()>0) {
                // Only anchors inside the first green_box element are considered. An href
                // qualifies when .3gp or .mp4 appears after its first character. Link text
                // qualifies unless it contains "онлайн" somewhere other than its very start. The
                // kept list, possibly empty, is passed to play.
                Elements videoLinks = videoLinksDiv.get(0).getElementsByTag("a");
                for(Element el : videoLinks) {
                    Video video = new Video();
                    if(el.attr("href")!=null) {
                            if (el.attr("href").indexOf(".3gp") > 0 || el.attr("href").indexOf(".mp4") > 0) {
                                if (el.text() != null && el.text().indexOf("онлайн") <= 0) {
                                    video.setURL(el.attr("href"));
                                    video.setDescription(el.text());
                                    links.add(video);
                                }
                            }
                    }
                }
            }
            SpacesVideoTools.play(links, getActivity());
        }
    };

    private AjaxCallback<String> mSpacesVideoDownloadCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String html, AjaxStatus status) {
            if(html==null) {
                return;
            }
            Document doc = Jsoup.parse(html);
            Elements fileNameElement =  doc.select("div[class=file_name]");
            String fileName;
            // select never returns null, so an empty result means the page lacks the element and
            // a random name is used.
            if(fileNameElement.isEmpty()) {
                fileName = (new Random().nextLong())+".mp4";
            } else {
                // The element's text is cut down to its last path segment by fileNameOf.
                fileName = fileNameOf(fileNameElement.text());
            }
            Elements videoLinksDiv = doc.getElementsByClass("green_box");
            ArrayList<Video> links = new ArrayList<>();
            if(videoLinksDiv!=null && videoLinksDiv.size()>0) {
                Elements videoLinks = videoLinksDiv.get(0).getElementsByTag("a");
                for(Element el : videoLinks) {
                    Video video = new Video();
                    if(el.attr("href")!=null) {
                        if (el.attr("href").indexOf(".3gp") > 0 || el.attr("href").indexOf(".mp4") > 0) {
                            if (el.text() != null && el.text().indexOf("онлайн") <= 0) {
                                // Every link collected from one page gets the same file name.
                                video.setFileName(fileName);
                                video.setURL(el.attr("href"));
                                video.setDescription(el.text());
                                links.add(video);
                            }
                        }
                    }
                }
            }
            // Receives the links with their file name, even when no link qualified and the list is
            // empty.
            SpacesVideoTools.askDownload(links,getActivity());
        }
    };
}
