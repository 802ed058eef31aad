/*
 * Shows VK video search results for one query in a VKSearchVideoPlaylistFragment, and each new
 * search replaces that fragment. onCreate settles mQuery: shared plain text comes first, then the
 * SearchManager.QUERY extra. It then saves the query as a recent suggestion and starts the first
 * search. Later queries come from the action-bar SearchView, whose submit path runs through
 * showSearch and search. restoreTitle rebuilds the options menu after each search; the menu holds
 * a video-type spinner that steers the visible fragment, the SearchView with loader-fed
 * suggestions, and an exit item shown only for shared content.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.loader.LastFMSuggestionLoader;
import com.renrovan.tubik.ui.adapter.SuggestionsAdapter;
import com.renrovan.tubik.ui.fragment.VKSearchVideoPlaylistFragment;
import com.vk.sdk.VKUIHelper;

import java.util.List;
import java.util.Locale;

public class VKSearchVideo extends BaseActivity {

    /**
     * The current search text, shown as the action-bar subtitle. It is set from shared text, the
     * search intent or a submitted query.
     */
    private String mQuery;
    private ArrayAdapter<String> mVideoTypeListAdapter;
    private SuggestionsAdapter mSuggestionsAdapter;
    public static final int REQUEST_UPDATE = 1000;

    /**
     * True only when handleSendText found a non-empty shared string; it decides whether the exit
     * menu item is shown.
     */
    private boolean mIsSharedContentFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vksearch);

        // Created once and reused for every suggestion cursor that LastFMSuggestionLoader
        // delivers; it starts with no cursor.
        mSuggestionsAdapter = new SuggestionsAdapter(getSupportActionBar().getThemedContext(), null, false);
        // Runs first so that a plain-text share can fill mQuery; the SearchManager.QUERY extra is
        // read below only if mQuery is still null.
        checkShareContent();

        if (mQuery == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mQuery = intent.getStringExtra(SearchManager.QUERY);
                restoreTitle();
            }
        }

        ActionBar ab = getSupportActionBar();
        ab.setSubtitle(mQuery);

        // A null query is skipped inside saveQueryToRecent.
        saveQueryToRecent(mQuery);

        // On recreation the fragment manager restores the results fragment, so a new search runs
        // only on first creation.
        if (savedInstanceState == null) {
            search();
        }
    }

    /**
     * Replaces whatever fragment is shown with a fresh results fragment for mQuery, then resets
     * the title and subtitle and rebuilds the menu.
     */
    private void search() {
        // Instantiate a new fragment.
        VKSearchVideoPlaylistFragment fragment = (VKSearchVideoPlaylistFragment) VKSearchVideoPlaylistFragment.newInstance(mQuery);
        replaceFragment(fragment);
        restoreTitle();

    }

    private void saveQueryToRecent(String query) {
        if (query != null) {
            try {
                // The authority and mode 1 (DATABASE_MODE_QUERIES, one text line per entry) must
                // match the app's suggestion provider. A mismatch, or any other failure, is only
                // logged at debug level.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "com.renrovan.tubik.tools.CustomSuggestionProvider", 1);
                suggestions.saveRecentQuery(query, null);
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    /**
     * Returns the first non-null fragment whose user-visible hint is set, or null if there is
     * none. The spinner uses it to find the results fragment to update.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.getUserVisibleHint())
                return fragment;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results that carry no data intent are ignored, so the VK SDK does not see them either.
        if (intent != null) {
            try {
                // The VK SDK sees each result first so that it can complete its own flows.
                VKUIHelper.onActivityResult(this, requestCode, responseCode, intent);

                // On success the activity finishes and starts itself again with the same intent
                // plus the current query, so onCreate runs the search anew.
                if (responseCode == RESULT_OK) {
                    finish();
                    Intent i = getIntent();
                    i.putExtra(SearchManager.QUERY, mQuery);
                    startActivity(i);
                }

            } catch (Exception ex) {
                log(ex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vk_search_video, menu);
        restoreActionBarSearch(menu);

        final MenuItem spinnerItem = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);

        // Entries come from the vk_video_types_array resource; the position stored in mApp picks
        // the initial type.
        mVideoTypeListAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                R.layout.spinner_list_item, getResources().getStringArray(R.array.vk_video_types_array));
        spinner.setAdapter(mVideoTypeListAdapter);
        spinner.setSelection(mApp.getVKVideoTypePosition());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                Fragment fragment = getVisibleFragment();
                // The spinner reports its first layout as a selection of the stored type, whose
                // search the fragment has already started; only a change searches again.
                if (fragment != null && fragment instanceof VKSearchVideoPlaylistFragment && pos != mApp.getVKVideoTypePosition()) {
                    VKSearchVideoPlaylistFragment vkVideoFragment = (VKSearchVideoPlaylistFragment) fragment;
                    // Position 0 calls restartSearch instead of passing a type; every other
                    // position is handed to setVideoType.
                    if (pos == 0) {
                        vkVideoFragment.restartSearch();
                    } else {
                        vkVideoFragment.setVideoType(pos);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        MenuItem mi = menu.findItem(R.id.action_search);
        // Hides the type spinner while the search field is expanded and shows it again when the
        // field collapses.
        MenuItemCompat.setOnActionExpandListener(mi, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                spinnerItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                spinnerItem.setVisible(true);
                return true;
            }
        });

        // The exit item is shown only when a share opened the screen. Tapping it asks the player
        // service to exit and closes this activity.
        MenuItem exitItem = menu.findItem(R.id.action_exit);
        if (exitItem != null) {
            if (mIsSharedContentFound) {
                exitItem.setVisible(true);
                exitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        closeApp();
                        return true;
                    }
                });

            } else {
                exitItem.setVisible(false);
            }
        }
        return true;
    }

    private void closeApp() {
        // Sends the EXIT action to MusicService before this activity finishes.
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction("com.renrovan.tubik.player.action.EXIT");
        startService(serviceIntent);
        finish();
    }

    private void log(Exception ex) {
        Logger.error(this, ex);
    }

    private void show(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, which rebuilds the
     * spinner, the search view and the exit item from the current state.
     */
    private void restoreTitle() {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.title_activity_vk_search_video));
        ab.setSubtitle(mQuery);
        supportInvalidateOptionsMenu();
    }

    /**
     * Only an ACTION_SEND intent of type text/plain is parsed for a query. Any other intent leaves
     * mQuery and mIsSharedContentFound untouched.
     */
    private boolean checkShareContent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
                return false;
            }
        }
        return true;

    }

    /**
     * Tries EXTRA_SUBJECT, then EXTRA_TEXT, then EXTRA_TITLE, stopping at the first non-empty one.
     * A subject that contains "trackid" makes the query come from EXTRA_TEXT.
     */
    private void handleSendText(Intent intent) {
        mQuery = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        mIsSharedContentFound = checkExtraString(mQuery);
        if (!mIsSharedContentFound) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
            mIsSharedContentFound = checkExtraString(mQuery);
        } else {
            // For a subject containing trackid, the query is parsed from EXTRA_TEXT. The artist is
            // the text between the first ':' and the first '!'. The song runs from after the
            // second space up to the first comma. For "a b c, d: e! f": artist is "e", temp is "b
            // c, d: e! f", index is 2, song is "c", and the query becomes "e c".
            if (mQuery.toLowerCase(Locale.getDefault()).indexOf("trackid") >= 0) {
                mQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
                String title = mQuery;
                String artist = null;
                // title starts as the whole EXTRA_TEXT. If any substring bound is missing or out
                // of order, the exception is logged and the full text becomes the query.
                try {
                    if (mQuery != null)
                        artist = mQuery.substring(mQuery.indexOf(":") + 1, mQuery.indexOf("!")).trim();

                    String temp = null;
                    if (title != null)
                        temp = title.substring(title.indexOf(" ") + 1).trim();
                    int index = 0;
                    if (temp != null)
                        index = temp.indexOf(" ") + 1;
                    String song = null;
                    if (temp != null)
                        song = temp.substring(index, temp.indexOf(","));
                    // title is replaced only when every step above succeeded. A null EXTRA_TEXT
                    // leaves title null, which lets the EXTRA_TITLE fallback below run.
                    if (mQuery != null)
                        title = String.format("%s %s", artist, song);
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
                mQuery = title;
                mIsSharedContentFound = checkExtraString(mQuery);
            }
        }

        // EXTRA_TITLE is the last resort; if it is empty too, mQuery ends null or empty and the
        // flag stays false.
        if (!mIsSharedContentFound) {
            mQuery = intent.getStringExtra(Intent.EXTRA_TITLE);
            mIsSharedContentFound = checkExtraString(mQuery);
        }
    }

    private boolean checkExtraString(String query) {
        return (query != null && query.length() > 0);
    }

    private void restoreActionBarSearch(Menu menu) {
        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        final ComponentName cn = getComponentName();

        if (cn != null) {
            // Binds the view to this activity's searchable configuration; setSearchableInfo also
            // rebuilds the view's suggestions adapter from that configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));

            searchView.setIconifiedByDefault(false);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int i) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int i) {
                    boolean result = true;
                    try {
                        final Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
                        final String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

                        searchView.setQuery(query, true);

                    } catch (Exception ex) {
                        Logger.debug(this, ex);
                        result = false;
                    }
                    return result;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                // Set once a short query has restored the default suggestions, so further short
                // keystrokes skip the reset. Each loader request clears it.
                private boolean isSearchViewRestored = false;

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    MenuItemCompat.collapseActionView(searchItem);
                    searchView.onActionViewCollapsed();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showSearch(query);

                        }
                    }, 300);

                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    //retrieve suggestions list according to entered char sequence
                    if (query.length() > 2) {
                        isSearchViewRestored = false;
                        getSupportLoaderManager()
                                .restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

                                    @Override
                                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                                        final LastFMSuggestionLoader loader = new LastFMSuggestionLoader(getApplicationContext());
                                        loader.setSuggestion(query);

                                        return loader;
                                    }

                                    @Override
                                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                                        // A null or empty result keeps whatever suggestions are
                                        // already shown.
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


                    } else if (query.length() <= 2 && !isSearchViewRestored) {
                        if (getSupportLoaderManager().hasRunningLoaders())
                            getSupportLoaderManager().destroyLoader(0);
                        // Re-applying the searchable info brings back the default suggestions
                        // adapter in place of mSuggestionsAdapter.
                        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                        isSearchViewRestored = true;
                    }
                    return true;
                }
            });

        }

    }

    /**
     * Called from the delayed submit; it replaces the results fragment for the new query.
     */
    private void showSearch(String query) {
        mQuery = query;
        search();
    }
}
