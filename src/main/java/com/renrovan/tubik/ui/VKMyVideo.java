/*
 * Hosts the user's VK video list. On first creation it places a video playlist fragment, and its
 * menu offers a wall of videos, a friends list and a search view. The search view fetches Last.fm
 * suggestions once the query is longer than two characters and opens the video search screen on
 * submit. Screens started with request code 1000 that return RESULT_OK make this activity finish
 * and relaunch itself with its original intent.
 */
package com.renrovan.tubik.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.loader.LastFMSuggestionLoader;
import com.renrovan.tubik.ui.adapter.SuggestionsAdapter;
import com.renrovan.tubik.ui.fragment.VKVideoPlaylistFragment;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.model.VKApiVideo;

public class VKMyVideo
        extends BaseActivity {
    private SuggestionsAdapter mSuggestionsAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, as window features must be. It
        // enables the indeterminate progress indicator in the title bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Uses the same layout resource as the music screen.
        setContentView(R.layout.activity_vk_my_music);
        // Holds no cursor until a suggestion load completes.
        mSuggestionsAdapter = new SuggestionsAdapter(getSupportActionBar().getThemedContext(), null, false);
        // Only on a fresh start, so recreation does not stack a second fragment over the restored
        // one.
        if (savedInstanceState == null) {
            replaceFragment(VKVideoPlaylistFragment.newInstance());
        }
    }

    private void showWall() {
        Intent it = new Intent(this, VKWall.class);
        it.putExtra("type", "video");
        // Request code 1000 means a RESULT_OK return relaunches this activity through
        // onActivityResult.
        startActivityForResult(it, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vk_my_video, menu);

        restoreSearchMenu(menu);

        MenuItem item = menu.findItem(R.id.action_wall);
        if (item != null) {
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    showWall();
                    return true;
                }
            });
        }

        item = menu.findItem(R.id.action_friends);
        if (item != null) {
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    showFriends();
                    return true;
                }
            });
        }

        return true;
    }

    private void showSearch(String query) {
        Intent it = new Intent(this, VKSearchVideo.class);
        it.putExtra("query", query);
        // Uses the same request code, so a RESULT_OK from the search screen also relaunches this
        // activity.
        startActivityForResult(it, 1000);
    }

    private void showFriends() {
        Intent it = new Intent(this, Friends.class);
        // Adds the "video_parent" flag, and the friends screen is started without a result
        // request.
        it.putExtra("video_parent", true);
        startActivity(it);
    }

    /**
     * Connects the search view to this activity's searchable configuration and to Last.fm
     * suggestions. Without a component name the view is left unconfigured.
     */
    private void restoreSearchMenu(Menu menu) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Set up search view
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        final ComponentName componentName = getComponentName();
        if (componentName != null) {
            SearchableInfo searchInfo = searchManager.getSearchableInfo(componentName);
            searchView.setSearchableInfo(searchInfo);
            searchView.setIconifiedByDefault(false);

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false keeps the default behaviour when a suggestion is only
                    // highlighted.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    boolean handler = true;
                    try {
                        // Submits the first text column of the clicked row, which reaches
                        // showSearch through onQueryTextSubmit. A failure is logged and returns
                        // false so the view handles the click itself.
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        String suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                        searchView.setQuery(suggestion, true);
                    } catch (Exception e) {
                        Logger.debug(this, e);
                        handler = false;
                    }
                    return handler;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public static final int SUGGESTION_LOADER = 0;
                // Becomes true after a reset for a short query, so later short edits skip the
                // reset.
                private boolean isSearchViewRestored = false;

                @Override
                public boolean onQueryTextSubmit(String s) {
                    showSearch(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String s) {
                    // Three or more characters restart the loader with the current text, so "cat"
                    // fetches suggestions while "ca" does not. Each restart discards the earlier
                    // load.
                    if (s.length() > 2) {
                        isSearchViewRestored = false;
                        getSupportLoaderManager().restartLoader(SUGGESTION_LOADER, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                            @Override
                            public Loader<Cursor> onCreateLoader(final int i, final Bundle bundle) {
                                LastFMSuggestionLoader loader = new LastFMSuggestionLoader(getApplicationContext());
                                loader.setSuggestion(s);
                                return loader;
                            }

                            @Override
                            public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
                                // A null or empty result keeps the previous suggestions.
                                if (cursor != null && cursor.getCount() > 0) {
                                    mSuggestionsAdapter.swapCursor(cursor);
                                    searchView.setSuggestionsAdapter(mSuggestionsAdapter);
                                }
                            }

                            @Override
                            public void onLoaderReset(final Loader<Cursor> cursorLoader) {
                                mSuggestionsAdapter.swapCursor(null);
                            }
                        });
                    } else if (s.length() <= 2) {
                        if (!isSearchViewRestored) {
                            // Stops a running suggestion load and reapplies the searchable info to
                            // restore the view's default suggestions, once per drop below three
                            // characters.
                            if (getSupportLoaderManager().hasRunningLoaders()) {
                                getSupportLoaderManager().destroyLoader(SUGGESTION_LOADER);
                            }
                            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
                            isSearchViewRestored = true;
                        }
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Puts the video's title in the bar and its description as the subtitle; a null description
     * clears the subtitle.
     */
    private void setActionBarTitle(VKApiVideo track) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(track.title);
        actionBar.setSubtitle(track.description);
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.my_video));
        actionBar.setSubtitle(null);
        // Also invalidates the menu so it is rebuilt.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // RESULT_OK from a screen started with code 1000 relaunches this activity with its
            // original intent. Other results that carry data go to the VK SDK helper, and
            // exceptions are logged.
            if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
                finish();
                final Intent intent = getIntent();
                startActivity(intent);
            }
            else {
                if (data != null) {
                    VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                }
            }
        }
        catch (Exception e) {
            Logger.error(this, e);
        }
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }
}
