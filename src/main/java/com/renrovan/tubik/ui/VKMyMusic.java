/*
 * Hosts the user's VK music list. On first creation it places a track playlist fragment and builds
 * an action-bar menu: the navigation items open other VK screens, while the download and Last.fm
 * love items act on the track most recently passed to updateActionList. That track is kept in two
 * fields read by the menu listeners. Each updateActionList call invalidates the menu, so
 * onCreateOptionsMenu rebuilds it with the new visibility. A search view offers Last.fm
 * suggestions once the query is longer than two characters and opens a search screen on submit.
 * Screens started with request code 1000 that return RESULT_OK make this activity relaunch itself.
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
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.loader.LastFMSuggestionLoader;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.adapter.SuggestionsAdapter;
import com.renrovan.tubik.ui.fragment.VKTrackPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.model.VKApiAudio;

import de.umass.lastfm.Session;

import java.io.File;

public class VKMyMusic
        extends BaseActivity {
    private SuggestionsAdapter mSuggestionsAdapter;

    /**
     * Stream URL of the last audio given to updateActionList, null before the first one. While it
     * is null the download and love items stay hidden. It is assigned in the same step as
     * mDownloadTrack and is not reset when updateActionList receives null.
     */
    private String mDownloadURI;

    /**
     * Audio whose artist and title name the download file and form the love request. It is
     * non-null whenever mDownloadURI is, since both are set together.
     */
    private VKApiAudio mDownloadTrack;

    protected void onCreate(final Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features can only be
        // requested before content is added. It enables the indeterminate progress indicator in
        // the title bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_my_music);
        // Starts with no cursor; the loader callbacks in restoreSearchMenu swap suggestion cursors
        // in. It is built from the action bar's themed context so its rows use that theme.
        mSuggestionsAdapter = new SuggestionsAdapter(getSupportActionBar().getThemedContext(), null, false);
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            replaceFragment(VKTrackPlaylistFragment.newInstance());
        }
    }

    /**
     * Runs again on every supportInvalidateOptionsMenu call, so visibility reflects the current
     * state. The navigation items follow mApp.isSyncVK(). Download needs a track URL and
     * isCanDownload(), and love needs a track URL and isSyncLastFM(). Items absent from the
     * inflated menu are skipped by the null checks.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vk_my_music, menu);
        restoreSearchMenu(menu);

        MenuItem item = menu.findItem(R.id.action_friends);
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

        item = menu.findItem(R.id.action_recommendations);
        if (item != null) {
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    showRecommendations();
                    return true;
                }
            });
        }

        item = menu.findItem(R.id.action_popular);
        if (item != null) {
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    showPopular();
                    return true;
                }
            });
        }

        item = menu.findItem(R.id.action_wall);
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

        item = menu.findItem(R.id.action_photo_slide_show);
        if (item != null) {
            item.setVisible(mApp.isSyncVK());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    showPhotoSlides();
                    return true;
                }
            });
        }

        item = menu.findItem(R.id.action_download);
        if (item != null) {
            // Needs both a selected track and download permission; otherwise the item is hidden
            // and gets no listener.
            if (mDownloadURI != null && mApp.isCanDownload()) {
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        if (mDownloadTrack != null) {
                            // The file is named "<artist> - <title>.mp3" under the downloads path,
                            // so artist Foo and title Bar give <downloads>/Foo - Bar.mp3. An
                            // existing file goes through confirmDownload, and acceptance leads to
                            // onConfirmedDownload; a new file starts downloading at once.
                            String postfix = mDownloadTrack.artist + " - " + mDownloadTrack.title;
                            String filename = File.separatorChar + postfix + ".mp3";
                            File filename_file = new File(mApp.getDownloadsPath().concat(filename));

                            if (filename_file.exists()) {
                                confirmDownload(postfix, filename_file);
                            }
                            else {
                                startDownload();
                            }

                            if (item != null) {
                                // The item stays hidden after a click until the menu is next
                                // rebuilt.
                                item.setVisible(false);
                            }
                        }

                        return true;
                    }
                });

                item.setVisible(true);
            }
            else {
                item.setVisible(false);
            }
        }

        item = menu.findItem(R.id.action_favorite);
        if (item != null) {
            if (mApp.isSyncLastFM()) {
                if (mDownloadURI == null) {
                    item.setVisible(false);
                }
                else {
                    item.setVisible(true);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            // Without a Last.fm session the method returns false and leaves the
                            // item visible, so the click is not consumed.
                            boolean result = false;

                            Session session = mApp.getLastFMSession();
                            if (session != null) {
                                result = true;
                                LastFMLoveTrackTask mLastFMLoveTrackTask = new LastFMLoveTrackTask(session);
                                mLastFMLoveTrackTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
                                    @Override
                                    public void onSuccess(final String track_full_name) {
                                        Toast.makeText(mApp, getString(R.string.track_was_loved, track_full_name), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFail(final Exception e) {
                                        if (getApplicationContext() != null) {
                                            String text = e.getMessage();
                                            // An error with no message shows no toast.
                                            if (text != null) {
                                                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
                                                     .show();
                                            }
                                        }
                                    }
                                });

                                // Passes artist then title as the task parameters. mDownloadTrack
                                // is non-null here because this listener is attached only when
                                // mDownloadURI is set.
                                mLastFMLoveTrackTask.execute(new String[] {
                                        mDownloadTrack.artist, mDownloadTrack.title
                                });

                                if (item != null) {
                                    item.setVisible(false);
                                }
                            }

                            return result;
                        }
                    });
                }
            }
            else {
                item.setVisible(false);
            }
        }

        return true;
    }

    private void showPhotoSlides() {
        Intent it = new Intent(this, VKPhotoSlideshow.class);
        // Reads the user id from the current VK access token, so a token must exist when this item
        // is clicked.
        it.putExtra("id", VKSdk.getAccessToken().userId);
        it.putExtra("type", "photo");
        // Request code 1000 ties into onActivityResult, where a RESULT_OK return relaunches this
        // activity.
        startActivityForResult(it, 1000);
    }

    private void showWall() {
        Intent it = new Intent(this, VKWall.class);
        it.putExtra("type", "music");
        startActivityForResult(it, 1000);
    }

    private void showPopular() {
        Intent it = new Intent(this, VKMusicPopular.class);
        startActivityForResult(it, 1000);
    }

    private void showRecommendations() {
        Intent it = new Intent(this, VKMusicRecommendations.class);
        startActivityForResult(it, 1000);
    }

    private void showSearch(String query) {
        Intent it = new Intent(this, VKSearch.class);
        it.putExtra("query", query);
        startActivityForResult(it, 1000);
    }

    private void showFriends() {
        Intent it = new Intent(this, Friends.class);
        // Started without requesting a result, so returning from it never triggers the relaunch in
        // onActivityResult.
        startActivity(it);
    }

    /**
     * Connects the menu's search view to this activity's searchable configuration and to Last.fm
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
                        // Reads the first text column of the clicked row and submits it, which
                        // reaches showSearch through onQueryTextSubmit. Any failure, such as a
                        // missing adapter or a missing column, is logged and returns false so the
                        // view handles the click itself.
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
                // Becomes true once the view has been reset for a short query, so further short
                // edits do not repeat the reset.
                private boolean isSearchViewRestored = false;

                @Override
                public boolean onQueryTextSubmit(String s) {
                    showSearch(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String s) {
                    // Three or more characters restart the suggestion loader with the current
                    // text, so "beat" loads suggestions while "be" does not. restartLoader
                    // discards any earlier load, so only the newest text is fetched.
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
                                // A null or empty result leaves the previous suggestions in place.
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
                            // bring the view back to its default suggestions. This happens once
                            // each time the text drops below three characters.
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

    @Override
    protected void onConfirmedDownload() {
        startDownload();

        super.onConfirmedDownload();
    }

    @Override
    public void updateActionList(final Object info) {
        // A null info restores the title but keeps the remembered track, so download and love
        // still target the last track. Any non-audio object changes nothing but triggers the menu
        // rebuild.
        if (info == null) {
            restoreTitle();
        }
        else if (info instanceof VKApiAudio) {
            VKApiAudio track = (VKApiAudio) info;
            // Each audio passed in is added to history and becomes the target of download and
            // love.
            mApp.putTrackToHistory(track);
            mDownloadURI = track.url;
            mDownloadTrack = track;
        }

        // Makes onCreateOptionsMenu run again so item visibility follows the new state.
        supportInvalidateOptionsMenu();
    }

    private void startDownload() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        // Only the stream URL is sent; the service receives no file name.
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_vk_my_music));
        actionBar.setSubtitle(null);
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
            // RESULT_OK from a screen started with code 1000 finishes this activity and starts it
            // again with its original intent, reloading its content. Any other result that carries
            // data is passed to the VK SDK helper, and exceptions are logged.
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
