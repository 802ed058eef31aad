/*
 * An activity that lists the user's VK groups in a fragment and puts a search view in the action
 * bar. Typing more than two characters restarts a loader that fetches suggestions through
 * LastFMSuggestionLoader and swaps them into a shared SuggestionsAdapter. Shorter text drops the
 * loader and re-applies the searchable configuration once. Submitting, or clicking a suggestion,
 * opens VKSearchGroup for a result, and an OK result relaunches this activity with its own intent.
 */
package com.renrovan.tubik.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.loader.LastFMSuggestionLoader;
import com.renrovan.tubik.ui.adapter.SuggestionsAdapter;
import com.renrovan.tubik.ui.fragment.VKGroupsFragment;
import com.vk.sdk.VKUIHelper;

public class VKMyGroups extends BaseActivity {

    /**
     * Created once in onCreate, with its cursor swapped on each load. It is attached to the search
     * view only after a non-empty result.
     */
    private SuggestionsAdapter mSuggestionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vk_my_groups);

        // The action bar's themed context is used so suggestion rows match the action bar styling.
        mSuggestionsAdapter = new SuggestionsAdapter(getSupportActionBar().getThemedContext(), null,
                false);

        if (savedInstanceState == null) {
            replaceFragment(VKGroupsFragment.newInstance());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vk_my_groups, menu);
        restoreSearchMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void restoreSearchMenu(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu item's action view must be a support SearchView, or this cast fails.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        ComponentName componentName = getComponentName();

        // Without a component name nothing is wired, and the search view keeps its defaults.
        if (componentName != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
            searchView.setIconifiedByDefault(false);

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false leaves highlighting to the search view's default handling.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    boolean success = true;
                    try {
                        // The clicked row's first text column is submitted with setQuery(...,
                        // true), which calls onQueryTextSubmit and so showSearch. Any failure is
                        // logged and returns false, leaving the click to default handling.
                        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                        searchView.setQuery(query, true);
                    } catch (Exception ex) {
                        Logger.debug(this, ex);
                        success = false;
                    }
                    return success;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                public static final int SUGGESTION_LOADER = 0;
                // Makes the short-text branch run only once per drop below three characters; it is
                // cleared again whenever a longer query restarts the loader.
                private boolean isSearchViewRestored = false;

                @Override
                public boolean onQueryTextSubmit(String s) {
                    showSearch(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String s) {
                    // "abc" loads suggestions while "ab" takes the reset branch. Each further
                    // keystroke restarts the loader with the new text captured in s.
                    if (s.length() > 2) {
                        isSearchViewRestored = false;
                        getSupportLoaderManager().restartLoader(SUGGESTION_LOADER, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                            @Override
                            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                                LastFMSuggestionLoader loader = new LastFMSuggestionLoader(getApplicationContext());
                                loader.setSuggestion(s);
                                return loader;
                            }

                            @Override
                            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                                if (data != null && data.getCount() > 0) {
                                    mSuggestionsAdapter.swapCursor(data);
                                    searchView.setSuggestionsAdapter(mSuggestionsAdapter);
                                }
                            }

                            @Override
                            public void onLoaderReset(Loader<Cursor> loader) {
                                mSuggestionsAdapter.swapCursor(null);
                            }
                        });
                    } else if (s.length() <= 2 && !isSearchViewRestored) {
                        // hasRunningLoaders checks every loader of the activity, so the suggestion
                        // loader is destroyed only while some loader is still working.
                        if (getSupportLoaderManager().hasRunningLoaders()) {
                            getSupportLoaderManager().destroyLoader(SUGGESTION_LOADER);
                        }
                        // Re-applies the same searchable configuration that was set when the menu
                        // was built.
                        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
                        isSearchViewRestored = true;
                    }
                    return true;
                }
            });
        }
    }

    private void showSearch(String s) {
        Intent intent = new Intent(this, VKSearchGroup.class);
        intent.putExtra("query", s);
        // The request code lets onActivityResult tell a search result apart from VK SDK results.
        startActivityForResult(intent, VKSearchGroup.REQUEST_UPDATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Holds whatever either branch caught, so one log call serves both branches; the
        // successful paths return before it.
        Exception ex;
        if (requestCode == VKSearchGroup.REQUEST_UPDATE && resultCode == RESULT_OK) {
            try {
                // Finishing and then starting the same intent recreates the activity, so the group
                // list is built again after a successful search.
                finish();
                Intent intent = getIntent();
                startActivity(intent);
                return;
            } catch (Exception e) {
                ex = e;
            }
        } else
            try {
                // As in onResume and onDestroy, the VK helper is only given results that carry
                // data.
                if (data != null) {
                    VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                }
                return;
            } catch (Exception e) {
                ex = e;
            }
        Logger.error(this, ex);
    }
}
