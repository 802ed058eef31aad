/*
 * On creation the query is taken from shared plain text first, then from the search intent. It is
 * saved as a recent suggestion and searched at once, unless a subclass turns that off or the
 * activity is being recreated. The same wiring serves a search field in a menu item or in the
 * layout. Submitting collapses the field, stores the query and runs onSearch after a short delay,
 * while typing switches the suggestions between recent queries and a Last.fm loader. Subclasses
 * override onSearch and read mQuery and the state flags.
 */
package com.renrovan.tubik.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.loader.LastFMSuggestionLoader;
import com.renrovan.tubik.ui.adapter.SuggestionsAdapter;

import java.util.Locale;

/**
 * A screen with a search field: the query comes from text shared by another app or from the
 * search intent, and every submitted query is stored as a recent suggestion and handed to
 * onSearch.
 */
public class BaseSearchActivity extends BaseActivity {
    /**
     * The current query. It is null when none was given and is replaced on each submit before
     * onSearch runs.
     */
    protected String mQuery;
    protected boolean mIsSearchExpanded;
    /**
     * True when one of the shared-text extras gave a non-empty query.
     */
    protected boolean mIsSharedContentFound;
    /**
     * When set, onCreate runs onSearch for a query that came with the intent.
     */
    protected boolean isRunSearchOnCreate = true;
    /**
     * When set, the action bar's home button acts as back.
     */
    protected boolean mIsOnBackGoHome = true;
    /**
     * Created on the first wiring and reused by every search field of the screen, so all Last.fm
     * results go through one adapter.
     */
    private SuggestionsAdapter mSuggestionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared text wins over the search intent's query.
        checkShareContent();
        // Reached only when mQuery is null. An empty string left by the shared-text check counts
        // as present, so the intent query is then not read.
        if (mQuery == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mQuery = intent.getStringExtra(SearchManager.QUERY);
            }
        }
        // A null query is skipped inside saveQueryToRecent.
        saveQueryToRecent(mQuery);
        // After recreation the fragment manager restores the results, so no new search runs.
        if (isRunSearchOnCreate && savedInstanceState == null && mQuery != null) {
            onSearch();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Done in onPostCreate, after onCreate, so a subclass can clear mIsOnBackGoHome in its
        // onCreate before the up arrow is shown.
        if (actionBar != null && mIsOnBackGoHome) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back only while the flag is set. Otherwise the press goes on to the parent
        // handler.
        if (mIsOnBackGoHome && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the search for mQuery; screens override it.
     */
    protected void onSearch() {
    }

    /**
     * The field is passed so that subclasses can adjust it; the base class only records the state.
     */
    protected void onSearchExpand(SearchView searchView) {
        mIsSearchExpanded = true;
    }

    protected void onSearchCollapse() {
        mIsSearchExpanded = false;
    }

    /**
     * Empties and closes the search field; its close listener then reports the collapse.
     */
    protected void collapseSearch(SearchView searchView) {
        if (searchView != null) {
            // An empty query with submit false clears the text without starting a search.
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        mIsSearchExpanded = false;
    }

    /**
     * Sets up the search field of the menu's action_search item.
     */
    protected void restoreActionBarSearch(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setIconifiedByDefault(false);
                restoreCustomSearchView(searchView, searchItem);
            }
        }
    }

    /**
     * Wires a search field: suggestions from recent queries and Last.fm, and submit. searchItem is
     * the menu item that holds the field, or null for a field of the layout.
     */
    protected void restoreCustomSearchView(final SearchView searchView, final MenuItem searchItem) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final ComponentName cn = getComponentName();
        // Without a component name no searchable info can be looked up, so the field is left
        // unwired.
        if (cn == null) {
            return;
        }
        if (mSuggestionsAdapter == null) {
            ActionBar actionBar = getSupportActionBar();
            // The themed context makes the suggestion rows match the action bar. The adapter
            // starts with no cursor and is filled by the loader.
            mSuggestionsAdapter = new SuggestionsAdapter(actionBar != null ? actionBar.getThemedContext() : this, null, false);
        }
        // Searchable info gives the field its default suggestions. onQueryTextChange sets it again
        // to return to them after Last.fm results were shown.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchExpand(searchView);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                onSearchCollapse();
                // Returning false lets SearchView carry out its own closing.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                // False leaves the default handling of a highlighted suggestion in place.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                boolean result = true;
                try {
                    // The suggestion's first text column is submitted as the query.
                    Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
                    String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                    // Submitting with true goes through onQueryTextSubmit, so a picked suggestion
                    // is stored and searched just like typed text.
                    searchView.setQuery(query, true);
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                    // False hands the click back to SearchView's default handling.
                    result = false;
                }
                return result;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Lets the default suggestions be restored once each time the text drops below three
            // characters, not on every keystroke.
            private boolean isSearchViewRestored = false;

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // A field held by a menu item collapses its action view. A layout field is cleared
                // and iconified instead.
                if (searchItem != null) {
                    MenuItemCompat.collapseActionView(searchItem);
                    searchView.onActionViewCollapsed();
                } else {
                    collapseSearch(searchView);
                }
                mQuery = query;
                saveQueryToRecent(query);
                // The search runs after the field has closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may finish during the 300 ms delay, and the search is then
                        // skipped.
                        if (!isFinishing()) {
                            onSearch();
                        }
                    }
                }, 300);
                // True tells SearchView the submit was handled, so it does not send its own search
                // intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // From three letters on, suggestions come from Last.fm; shorter text shows the
                // recent queries again.
                if (query.length() > 2) {
                    isSearchViewRestored = false;
                    // Restarting the fixed id 0 drops the loader of the previous text, so only
                    // results for the latest text arrive. Typing "bea" and then "beat" restarts it
                    // twice.
                    getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                            LastFMSuggestionLoader loader = new LastFMSuggestionLoader(getApplicationContext());
                            loader.setSuggestion(query);
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                            // Null or empty results keep the suggestions already shown.
                            if (data != null && data.getCount() > 0) {
                                mSuggestionsAdapter.swapCursor(data);
                                searchView.setSuggestionsAdapter(mSuggestionsAdapter);
                            }
                        }

                        @Override
                        public void onLoaderReset(Loader<Cursor> loader) {
                            // Clearing the cursor when the loader resets keeps the adapter from
                            // holding a cursor that is about to be released.
                            mSuggestionsAdapter.swapCursor(null);
                        }
                    });
                } else if (!isSearchViewRestored) {
                    // The Last.fm loader is stopped only while some loader is still running; a
                    // finished one is left in place.
                    if (getSupportLoaderManager().hasRunningLoaders()) {
                        getSupportLoaderManager().destroyLoader(0);
                    }
                    // Setting the searchable info again puts the default suggestions back in place
                    // of the Last.fm adapter.
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                    isSearchViewRestored = true;
                }
                return true;
            }
        });
    }

    private void saveQueryToRecent(String query) {
        if (query != null) {
            try {
                // The authority must match the provider that stores recent queries. Failures are
                // only logged, so the search goes on without saving.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "com.renrovan.tubik.tools.CustomSuggestionProvider", 1);
                // With a null second line, only the query text is stored.
                suggestions.saveRecentQuery(query, null);
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
        }
    }

    private void checkShareContent() {
        Intent intent = getIntent();
        // Only plain-text ACTION_SEND shares are read; other intents keep the search path.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            handleSendText(intent);
        }
    }

    /**
     * Tries EXTRA_SUBJECT, then EXTRA_TEXT, then EXTRA_TITLE. A subject that names a "trackid"
     * comes with a text of the form "... : artist! ... ... song, ...", read as "artist song".
     */
    private void handleSendText(Intent intent) {
        mQuery = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        mIsSharedContentFound = checkExtraString(mQuery);
        if (!mIsSharedContentFound) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
            mIsSharedContentFound = checkExtraString(mQuery);
        } else if (mQuery.toLowerCase(Locale.getDefault()).indexOf("trackid") >= 0) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
            String title = mQuery;
            try {
                if (mQuery != null) {
                    // Example: the text "Song: Artist! Title words, rest" gives the artist
                    // "Artist" (between ":" and "!"). temp drops the first word to "Artist! Title
                    // words, rest", and the song runs from after its first space up to the comma,
                    // "Title words". The query becomes "Artist Title words".
                    String artist = mQuery.substring(mQuery.indexOf(":") + 1, mQuery.indexOf("!")).trim();
                    String temp = title.substring(title.indexOf(" ") + 1).trim();
                    int index = temp.indexOf(" ") + 1;
                    String song = temp.substring(index, temp.indexOf(","));
                    title = String.format("%s %s", artist, song);
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
            // A missing "!" or "," makes substring throw, and title then still holds the raw text,
            // so the whole shared text becomes the query.
            mQuery = title;
            mIsSharedContentFound = checkExtraString(mQuery);
        }
        // The title extra is the last fallback, also when the trackid text was missing or empty.
        if (!mIsSharedContentFound) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TITLE);
            mIsSharedContentFound = checkExtraString(mQuery);
        }
    }

    private boolean checkExtraString(String query) {
        // Null and empty both count as absent.
        return query != null && query.length() > 0;
    }
}
