/*
 * Pages through a Last.fm user's friends with the user.getFriends call and adds each page to the
 * list as the user scrolls near its end. onActivityCreated settles the user name, taking the
 * argument or else the app's stored Last.fm name, and starts the first page. onScroll starts each
 * later page, and GetFriendsTask runs the request off the main thread and then adds the rows.
 * onScroll starts no new request while mLoading is set, and mCurrentPage and mTotalPageCount,
 * which change only on success, decide whether a page is left. Tapping a row opens that friend's
 * music in another activity.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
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

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.Friends;
import com.renrovan.tubik.ui.LastFMFriendMusic;
import com.renrovan.tubik.ui.LastFMFriends;
import com.renrovan.tubik.ui.adapter.LastFMFriendListAdapter;

import de.umass.lastfm.Caller;
import de.umass.lastfm.PaginatedResult;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Result;
import de.umass.lastfm.User;

/**
 * The Last.fm friends of a user (of the signed-in user when no name is given), a page at a time
 * as the list scrolls; a tap opens that friend's music.
 */
public class LastFMFriendsFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private ListView lv;
    private ProgressBar pbLoad;
    private TextView tvNotFound;
    private LastFMFriendListAdapter adapter;
    private GetFriendsTask mTask;

    private String mUserName;
    /**
     * How many rows may remain below the visible ones before the next page is fetched.
     */
    private int mVisibleThreshold = 5;
    /**
     * Next page to request, counted from 1; it moves on only after a page arrives, so a failed
     * page is asked for again on the next scroll.
     */
    private int mCurrentPage = 1;
    /**
     * Starts at 1 so the first page is allowed before the server's page count is known; it is then
     * set from each result.
     */
    private int mTotalPageCount = 1;
    /**
     * True from the start of a request until its result is handled, so onScroll does not start a
     * second one meanwhile.
     */
    private boolean mLoading = false;

    public static Fragment newInstance() {
        return new LastFMFriendsFragment();
    }

    /**
     * The owner of the friend list is passed under "name", and onViewCreated reads it back.
     */
    public static Fragment newInstance(String userName) {
        Fragment fragment = new LastFMFriendsFragment();
        Bundle args = new Bundle();
        args.putString("name", userName);
        fragment.setArguments(args);
        return fragment;
    }

    public LastFMFriendsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lastfm_friends, container, false);
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.friendList);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            mUserName = getArguments().getString("name");
        }
        adapter = new LastFMFriendListAdapter(getActivity(), R.layout.row_lastfm_friend);
        lv.setAdapter(adapter);
        adapter.setOnItemClickListener(new LastFMFriendListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, User user) {
                showUser(user);
            }

            @Override
            public void onItemLongClick(int position) {
            }
        });
        lv.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing or empty argument falls back to the signed-in Last.fm name.
        if (mUserName == null || mUserName.length() == 0) {
            mUserName = mApp.getLastFMUsername();
        }
        loadFriendList();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending request; onPostExecute then sees isCancelled and leaves the views
        // alone.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Example: with 30 rows loaded, 8 visible and the first visible at 17, 30 - 8 = 22 <= 17 + 5,
     * so the next page is requested, while at 16 it is 22 <= 21, false. totalItemCount > 0 keeps
     * an empty list from asking, and mCurrentPage <= mTotalPageCount stops after the last page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is asked for when only a few rows are left below the visible ones.
        if (!mLoading && mCurrentPage <= mTotalPageCount && totalItemCount > 0
                && totalItemCount - visibleItemCount <= firstVisibleItem + mVisibleThreshold) {
            loadFriendList();
        }
    }

    private void loadFriendList() {
        // Without any user name no request is made and the not-found text is shown.
        if (mUserName == null || mUserName.length() == 0) {
            tvNotFound.setVisibility(View.VISIBLE);
            return;
        }
        mLoading = true;
        mTask = new GetFriendsTask();
        // The user name and page number reach doInBackground as params[0] and params[1].
        mTask.execute(mUserName, String.valueOf(mCurrentPage));
    }

    private void showUser(User user) {
        Intent intent = new Intent(getActivity(), LastFMFriendMusic.class);
        // The friend is passed to the next activity under the "name" and "real_name" extras.
        intent.putExtra("name", user.getName());
        intent.putExtra("real_name", user.getRealname());
        startActivity(intent);
    }

    /**
     * Only the two host activities that show a friend count receive it; under any other host the
     * count is dropped.
     */
    private void setTotalUserCount(int count) {
        Activity act = getActivity();
        if (act instanceof LastFMFriends) {
            ((LastFMFriends) act).setFriendsCount(count);
        }
        if (act instanceof Friends) {
            ((Friends) act).setFriendsCount(count);
        }
    }

    private class GetFriendsTask extends AsyncTask<String, Void, PaginatedResult<User>> {
        /**
         * Friend total from the response's "total" attribute, or 0 when the attribute is absent.
         */
        private int mTotal;
        /**
         * Last.fm error message of an unsuccessful call, shown as a toast in onPostExecute.
         */
        private String mError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoad.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);
        }

        @Override
        protected PaginatedResult<User> doInBackground(String... params) {
            try {
                // Asks for one page of the user's friends, Const.LASTFM_TOTAL_ITEMS_30 per page.
                Result result = Caller.getInstance().call("user.getFriends", "YOUR_LASTFM_API_KEY",
                        "user", params[0], "page", params[1], "limit", String.valueOf(Const.LASTFM_TOTAL_ITEMS_30));
                if (!result.isSuccessful()) {
                    mError = result.getErrorMessage();
                    return null;
                }
                String total = result.getContentElement().getAttribute("total");
                // A non-numeric total throws into the catch below, so the whole page counts as
                // failed.
                mTotal = total == null ? 0 : Integer.parseInt(total);
                return ResponseBuilder.buildPaginatedResult(result, User.class);
            } catch (Exception ex) {
                Logger.debug(this, ex);
                // Null means failure; mError stays unset on this path, so onPostExecute shows a
                // toast only when the device is offline.
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaginatedResult<User> result) {
            super.onPostExecute(result);
            // A cancelled task, or a fragment whose view or activity is gone, must not touch the
            // views.
            if (isCancelled() || getView() == null || !isAdded()) {
                return;
            }
            pbLoad.setVisibility(View.GONE);
            if (result == null) {
                // The page number is not advanced, so the next scroll retries the same page.
                mLoading = false;
                if (!Tools.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
                } else if (mError != null) {
                    Toast.makeText(getActivity(), mError, Toast.LENGTH_LONG).show();
                }
            } else {
                mTotalPageCount = result.getTotalPages();
                for (User user : result.getPageResults()) {
                    adapter.add(user);
                }
                // The total is reported once, with the first page.
                if (mCurrentPage == 1) {
                    setTotalUserCount(mTotal);
                }
                mCurrentPage++;
                mLoading = false;
            }
            // The not-found text shows whenever the list is empty, whether after a failure or an
            // empty result.
            tvNotFound.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
