/*
 * Shows the Last.fm shoutbox comments for one track. Shoutbox HTML pages are fetched with AQuery,
 * comment blocks are scraped with Jsoup into a CommentsListAdapter, and more pages load as the
 * list nears its end. The track name and artist come from the arguments set by newInstance, and
 * the first fetch starts in onActivityCreated only when VK sync is on. The fetch callback and
 * onScroll share the paging fields, since the callback overwrites the page numbers parsed from
 * each response. Tapping a comment looks up its author's Last.fm profile in the background and
 * opens that user's music.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.LastFMComment;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.LastFMFriendMusic;
import com.renrovan.tubik.ui.adapter.CommentsListAdapter;

import de.umass.lastfm.User;

import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommentsFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private String mTrackName;
    private String mTrackArtist;
    private TextView tvContent;
    private TextView tvNotFound;
    private ProgressBar pbLoad;
    private ListView lv;
    private CommentsListAdapter mAdapter;

    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);
        if (rootView != null) {
            tvContent = (TextView) rootView.findViewById(R.id.tvContent);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            lv = (ListView) rootView.findViewById(R.id.listComments);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the fragment was built by newInstance; with no arguments, getArguments returns
        // null.
        mTrackName = getArguments().getString("track_name");
        mTrackArtist = getArguments().getString("track_artist");

        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aq = new AQuery(getActivity());

        mAdapter = new CommentsListAdapter(getActivity(), R.layout.row_comments_item);
        lv.setAdapter(mAdapter);

        initAdapterEvents();

        // Without VK sync no page is requested, so the list stays empty.
        if (mApp.isSyncVK()) {
            runSearchComments();
        }

    }

    /**
     * Shows the spinner and hides the not-found text, then requests the page numbered
     * mCurrentPage; Locale.US keeps the page number in ASCII digits.
     */
    private void runSearchComments() {
        pbLoad.setVisibility(View.VISIBLE);
        tvNotFound.setVisibility(View.GONE);
        String url = String.format(Locale.US, "http://www.last.fm/music/%s/_/%s/+shoutbox?page=%d", mTrackArtist, mTrackName, mCurrentPage);
        aq.ajax(url, String.class, mCommentsCallback);
    }

    private AjaxCallback<String> mCommentsCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String content, AjaxStatus status) {
            // Responses that arrive after the view is gone are ignored. A null body shows the
            // no-connection toast only when the device is offline.
            if (getView() != null) {
                if (content == null) {
                    if (!Tools.isOnline(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Document doc = Jsoup.parse(content);
                    Elements pagesInfo = doc.getElementsByClass("pages");
                    if (pagesInfo.text() != null && pagesInfo.text().length() > 0) {
                        // The pages text is split on spaces, and tokens 1 and 3 are read as the
                        // current and total page. For example, "Page 2 of 7" gives page 2, a total
                        // of 7 and 350 items at 50 per page. Texts with fewer than four tokens
                        // leave the values unchanged.
                        String[] pages = pagesInfo.text().split(" ");
                        if (pages.length > 3) {
                            mCurrentPage = Integer.parseInt(pages[1]);
                            mTotalPageCount = Integer.parseInt(pages[3]);
                            mTotalItemsCount = mTotalPageCount * 50;
                        }
                    }

                    Elements comments = doc.getElementsByClass("comment-container");
                    for (Element row : comments) {
                        // Blank comment blocks are skipped. Comments are appended and never
                        // cleared, so each page adds to the list.
                        if (row.text() != null && row.text().length() != 0) {
                            LastFMComment comment = new LastFMComment(row);
                            mAdapter.add(comment);
                        }
                    }
                }
                hideActionBarProgress();
                pbLoad.setVisibility(View.INVISIBLE);
                // The not-found text appears only when no comment has been added across all pages
                // loaded so far.
                if (mAdapter != null && mAdapter.getCount() == 0){
                    tvNotFound.setVisibility(View.VISIBLE);

                }
            }
        }
    };

    /**
     * Stores the name and artist under the keys onViewCreated reads back.
     */
    public static Fragment newInstance(String name, String artist) {
        Fragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString("track_name", name);
        args.putString("track_artist", artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private int mVisibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    private int mCurrentPage = 1;
    private int mPreviousTotal = 0; // The total number of items in the dataset after the last load
    private boolean mLoading = true; // True if we are still waiting for the last set of data to load.

    /**
     * Once set, the threshold check in onScroll never starts another fetch.
     */
    private boolean mLastPage = false;
    private int mTotalItemsCount = 50;
    private int mTotalPageCount = 1;

    /**
     * mLoading starts true, so the first call with more rows than mPreviousTotal marks a page as
     * arrived and advances mCurrentPage. A new fetch starts when the rows below the visible ones
     * are within mVisibleThreshold. For example, with 50 rows, 10 visible and the first visible at
     * 35, 50 - 10 = 40 <= 5 + 35 = 40, so page 2 is requested.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                // When the next page is the last one (or the total was never parsed), it is
                // fetched once and paging stops.
                if (mCurrentPage + 1 > mTotalPageCount) {
                    mLastPage = true;
                    runSearchComments();
                }
            }
        }
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
            runSearchComments();
            mLoading = true;
        }
    }

    private void initAdapterEvents() {
        // A long press only vibrates, and a click looks up the comment's author by name.
        mAdapter.setOnItemClickListener(new CommentsListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                Tools.vibrate(getActivity().getApplicationContext());
            }

            @Override
            public void onItemClick(int position, LastFMComment item) {
                OpenUserMusicTask task = new OpenUserMusicTask();
                task.execute(item.getAuthor());
            }
        });
    }

    /**
     * Looks up the comment author's Last.fm profile off the main thread, then opens that user's
     * music. A null user, or a screen already left, opens nothing.
     */
    private class OpenUserMusicTask extends AsyncTask<String, Void, User> {

        @Override
        protected User doInBackground(String... params) {
            // Runs the Last.fm user lookup by author name on the background thread.
            return User.getInfo(params[0], "YOUR_LASTFM_API_KEY");
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);
            if (user != null && getActivity() != null) {
                showUserMusic(user);
            }
        }

        private void showUserMusic(User user) {
            // Passes the user's id as a string, along with the name and real name, to
            // LastFMFriendMusic.
            Intent i = new Intent(getActivity(), LastFMFriendMusic.class);
            i.putExtra("id", String.valueOf(user.getId()));
            i.putExtra("name", user.getName());
            i.putExtra("real_name", user.getRealname());
            startActivity(i);
        }
    }

}
