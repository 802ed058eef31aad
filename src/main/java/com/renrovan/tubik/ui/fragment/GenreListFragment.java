/*
 * Shows a checkable list of music genres in which checking or unchecking a row adds or removes
 * that genre's code in the app's favorite set, which is saved when the fragment detaches. Rows
 * come from one of two sources. If the "lastfm_much_genres" setting is on (the default), the app's
 * fixed genre codes are added at once and sorted by name. Otherwise Last.fm's chart.gettoptags
 * JSON is fetched page by page, and a scroll listener shares the page counters with the response
 * callback to ask for the next page near the end of the list. Views are found in onCreateView,
 * listeners are set in onViewCreated, and the adapter and first load come in onActivityCreated.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.LastFMTag;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.GenreInfo;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.GenreListAdapter;

import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenreListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

  private MusicApp mApp;
  private ListView lv;
  private ProgressBar progress;

  /**
   * The next page is requested once the last visible row is within this many rows of the end.
   */
  private int mVisibleThreshold = 5;
  private int mCurrentPage = 1;
  private int mPreviousTotal = 0;
  /**
   * Starts true so that early scroll events cannot start a second load before the first page's
   * rows appear.
   */
  private boolean mLoading = true;
  private boolean mLastPage = false;

  /**
   * Both totals are overwritten by each Last.fm response and read by the scroll listener to detect
   * the last page.
   */
  private int mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30;
  private int mTotalPageCount = 1;

  private GenreListAdapter adapter;

  private AQuery aq;

  public static GenreListFragment newInstance() {
    GenreListFragment fragment = new GenreListFragment();
    return fragment;
  }

  public GenreListFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    try {
      MenuItem add = menu.add(getString(R.string.clear));
      add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // Besides clearing the stored favorites, the list's checked positions are cleared and
          // the adapter redrawn so that no row still shows a tick.
          mApp.clearFavoriteGenreList();
          if (lv.getCheckedItemPositions() != null) {
            lv.getCheckedItemPositions().clear();
          }
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return true;
        }
      });
    } catch (Exception e) {
      if (getActivity() != null) {
        Logger.error(getActivity(), e);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mApp = (MusicApp) getActivity().getApplication();
    aq = new AQuery(getActivity());

    adapter = new GenreListAdapter(
        getActivity(),
        R.layout.row_genre_list_item_multiple_choice
    );

    adapter.setOnGenreSelectedListener(new GenreListAdapter.OnGenreSelectedListener() {
      @Override
      public void onGenreSelected(LastFMTag genre) {
        showGenreInfo(genre);
      }
    });

    // lv was found in onCreateView, which runs before this method, so it is not null here.
    lv.setAdapter(adapter);
    loadGenreList();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    lv.setOnItemClickListener(this);
    lv.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {
        // While a load is pending, a rise in the row count means the page has arrived. For
        // example, with mPreviousTotal 0 and 30 new rows, it becomes 30 and the page moves to 2.
        // If mTotalPageCount is 1, then 2 > 1 marks the last page.
        if (mLoading) {
          if (totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;

            if (mCurrentPage > mTotalPageCount) {
              mLastPage = true;
            }
          }
        }
        // Near-end test: with 30 rows, 10 visible and the first visible at 15, 30 - 10 = 20 <= 15
        // + 5, so a load starts and mLoading blocks repeats.
        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount)
            <= (firstVisibleItem + mVisibleThreshold)) {

          loadGenreList();
          mLoading = true;
        }
      }

    });
  }

  private AjaxCallback<JSONObject> mChartTagsCallback = new AjaxCallback<JSONObject>() {
    @Override
    public void callback(String url, JSONObject json, AjaxStatus status) {
      // A response can arrive after the view is gone; then nothing is touched.
      if (getView() != null) {
        if (json == null) {
          // A network failure shows the app's own message, and any other failure shows the status
          // text.
          if (status.getMessage() != null && getActivity() != null) {
            if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
              Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
            }
          }
        } else {
          try {
            if (json.has("tags")) {
              JSONObject inf = json.getJSONObject("tags").getJSONObject("@attr");
              // The page number from the server replaces the local counter, which the scroll
              // listener increments again when these rows arrive.
              mCurrentPage = inf.getInt("page");
              JSONArray genres = json.getJSONObject("tags").getJSONArray("tag");

              int nperpage = inf.getInt("perPage");
              // With perPage 100 and only 40 tags returned, the total becomes 40 over 1 page;
              // otherwise totalPages is used only when the total is at least 100.
              if (nperpage > genres.length()) {
                mTotalItemsCount = genres.length();
                mTotalPageCount = 1;
              } else {
                mTotalItemsCount = inf.getInt("total");
                mTotalPageCount = mTotalItemsCount >= 100 ? inf.getInt("totalPages") : 1;
              }

              if (genres.length() > 0) {
                for (int i = 0; i < genres.length(); i++) {
                  JSONObject jsonGenreItem = genres.getJSONObject(i);

                  LastFMTag tag = new LastFMTag(jsonGenreItem);

                  // The code is looked up in two parallel resource arrays to get a display name,
                  // which replaces the tag's name only if it is non-empty.
                  String nm = Tools.getGenreArrayValueByCode(
                      getContext(),
                      tag.getCode(),
                      R.array.all_genres_codes,
                      R.array.all_genres_array);

                  if (nm != null && nm.length() > 0) {
                    tag.setName(nm);
                  }

                  // The index is the position within this page, so it restarts at 0 for each page.
                  tag.setIndex(i);
                  adapter.add(tag);
                }
              }

            }
          } catch (Exception e) {
            // A parse failure is only logged, and rows added before it stay in the adapter.
            Logger.debug(this, e);
          }
        }

        hideActionBarProgress();
        progress.setVisibility(View.GONE);

        // If no rows were added by an error or an empty reply, the fixed list is shown instead.
        if (adapter.getCount() == 0) {
          loadFixedGenres();
        }
      }
    }
  };

  private void loadGenreList() {
    showActionBarProgress();
    progress.setVisibility(View.VISIBLE);

    // The fixed path runs synchronously, so the progress indicators are hidden right after being
    // shown.
    if (SettingsManager.isValue(getActivity(), "lastfm_much_genres", true)) {
      loadFixedGenres();
      hideActionBarProgress();
      progress.setVisibility(View.GONE);
    } else {
      // Locale.US keeps the numbers in ASCII digits, and the limit of 100 matches the perPage and
      // 100-item checks in the callback.
      String url = String.format(Locale.US,
          "http://ws.audioscrobbler.com/2.0/?method=chart.gettoptags&limit=%d&page=%d&api_key=YOUR_LASTFM_API_KEY&format=json",
          100,
          mCurrentPage);
      aq.ajax(url, JSONObject.class, mChartTagsCallback);
    }
  }

  private void loadFixedGenres() {
    String arr[] = mApp.getAllGenreCodes();
    for (String code : arr) {

      String nm = Tools.getGenreArrayValueByCode(
          getContext(),
          code,
          R.array.all_genres_codes,
          R.array.all_genres_array);

      LastFMTag tag = new LastFMTag(code, nm);
      adapter.add(tag);
    }
    // The sort covers every row already in the adapter and uses case-sensitive String ordering.
    adapter.sort(new Comparator<LastFMTag>() {
      @Override
      public int compare(LastFMTag lhs, LastFMTag rhs) {
        return lhs.getName().compareTo(rhs.getName());
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_genre_list,
        container, false);
    if (rootView != null) {
      lv = (ListView) rootView.findViewById(R.id.listGenreItems);
      progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
    }
    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ((MainActivity) activity).onSectionAttached(2);
  }

  @Override
  public void onDetach() {
    // mApp is null if the fragment detaches before onActivityCreated, and then nothing is saved.
    if (mApp != null)
      mApp.saveFavoriteGenreList();
    super.onDetach();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
    // The clicked row's check box is toggled by hand, and its tag must hold that row's LastFMTag,
    // because the code is read from it.
    CheckBox ch = ((CheckBox) v.findViewById(R.id.check));
    ch.toggle();

    LastFMTag item = (LastFMTag) ch.getTag();
    String genreCode = item.getCode();

    if (ch.isChecked()) {
      mApp.putFavoriteGenre(genreCode);
    } else {
      mApp.removeFavoriteGenre(genreCode);
    }
  }

  private void showGenreInfo(LastFMTag genre) {
    // GenreInfo receives the genre's url, code and name as string extras.
    Intent intent = new Intent(getActivity(), GenreInfo.class);
    intent.putExtra("url", genre.getUrl());
    intent.putExtra("code", genre.getCode());
    intent.putExtra("name", genre.getName());
    startActivity(intent);
  }
}
