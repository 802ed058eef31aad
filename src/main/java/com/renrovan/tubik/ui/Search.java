/*
 * Shows search results for the current query (mQuery) and lets the user switch result sources with
 * an action-bar spinner. selectFragment maps the chosen spinner position to a results fragment, or
 * to the inherited listFragment for position 5. Result fragments report a picked item through
 * updateActionList, which stores its URL and track and rebuilds the menu. onCreateOptionsMenu then
 * shows the download and Last.fm love actions only while such a selection exists. Downloads and
 * app exit are sent as intent actions to MusicService. Changing the source clears the selection,
 * so those actions disappear until a new item is picked.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.fragment.BaseListFragment;
import com.renrovan.tubik.ui.fragment.SearchAlbumsResultFragment;
import com.renrovan.tubik.ui.fragment.SearchArtistResultFragment;
import com.renrovan.tubik.ui.fragment.SearchTracksResultFragment;
import com.renrovan.tubik.ui.fragment.SpacesSearchTrackListFragment;
import com.renrovan.tubik.ui.fragment.SpacesSearchVideoListFragment;
import com.renrovan.tubik.ui.fragment.VKSearchTrackPlaylistFragment;
import com.renrovan.tubik.ui.fragment.VKSearchVideoPlaylistFragment;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.model.VKApiAudio;

import de.umass.lastfm.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Search extends BaseSearchYoutubeActivity {

    private FrameLayout container;
    /**
     * URL of the currently picked result, or null when none; a non-null value is what lets the
     * download and favourite actions appear.
     */
    private String mDownloadURI;
    /**
     * Track used for the download file name and the Last.fm love call; set together with
     * mDownloadURI in updateActionList and cleared together in selectFragment.
     */
    private Track mDownloadTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIsHideActionBar = false;
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Runs after setContentView because the container lookup needs the inflated layout.
        initYoutubeLayouts();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(mQuery);
        }
    }

    /**
     * Looks up the fragment container and hides the inherited list's view, so results start in the
     * container rather than in that list.
     */
    private void initYoutubeLayouts() {
        container = (FrameLayout) findViewById(R.id.container);

        if (listFragment != null) {
            if (listFragment.getView() != null) {
                listFragment.getView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSearch() {
        // Positions above 5 are the VK-only sources (6 and 7 in selectFragment). Without VK sync
        // they are not in the spinner, so a stored 6 or 7 falls back to 0.
        if (!mApp.isSyncVK() && mApp.getSearchTypePosition() > 5) {
            mApp.setSearchTypePosition(0);
        }
        selectFragment(mApp.getSearchTypePosition());
        restoreTitle();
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

    /**
     * Hands results to the VK SDK only when data is present. Any exception it throws is logged at
     * debug level rather than propagated, and the base handler runs afterwards either way.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            try {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called with the item picked in a results list. Null restores the title and menu but leaves
     * the stored selection as is. A Track is kept directly, while a VKApiAudio is converted into a
     * new Track carrying its title, artist and URL. Any other type is ignored. Both accepted cases
     * invalidate the menu, so onCreateOptionsMenu rebuilds it with the download and favourite
     * actions.
     */
    public void updateActionList(Object o) {

        if (o == null) {
            restoreTitle();
        } else {
            if (o instanceof Track) {
                Track t = (Track) o;
                mDownloadURI = t.getURL();
                mDownloadTrack = t;

                supportInvalidateOptionsMenu();
            }

            if (o instanceof VKApiAudio) {
                VKApiAudio t = (VKApiAudio) o;
                mDownloadURI = t.url;
                mDownloadTrack = new Track(t.title, t.artist);
                mDownloadTrack.setURL(mDownloadURI);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Resets the title and the query subtitle, then requests a menu rebuild, which re-evaluates
     * the visibility of the exit, download and favourite actions.
     */
    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_activity_search_result));
            actionBar.setSubtitle(mQuery);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        restoreActionBarSearch(menu);

        MenuItem exitMenu = menu.findItem(R.id.action_exit);
        if (exitMenu != null) {
            // The exit action is visible only when mIsSharedContentFound is true; tapping it stops
            // the music service and finishes this activity.
            if (mIsSharedContentFound) {
                exitMenu.setVisible(true);
                exitMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        closeApp();
                        return true;
                    }
                });
            } else {
                exitMenu.setVisible(false);
            }
        }

        final MenuItem spinnerMenu = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerMenu);

        String[] searchItems = getResources().getStringArray(R.array.search_types_array);
        ArrayList<String> searchItemList = new ArrayList<>(Arrays.asList(searchItems));
        // Without VK sync the last two source names are dropped, matching onSearch, which resets
        // stored positions above 5.
        if (!mApp.isSyncVK()) {
            searchItemList.remove(searchItemList.size() - 1);
            searchItemList.remove(searchItemList.size() - 1);
        }
        ArrayAdapter<String> searchTypeListAdapter = new ArrayAdapter<>(
                getSupportActionBar().getThemedContext(), R.layout.spinner_list_item,
                searchItemList);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection below fires this callback for the stored position. The equality
                // check keeps that from recreating the current fragment, so only a real change
                // reaches selectFragment.
                if (mApp.getSearchTypePosition() != position) {
                    selectFragment(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner.setAdapter(searchTypeListAdapter);
        // A stored position beyond the list, e.g. 7 when only 6 entries remain, leaves the spinner
        // at its default selection.
        if (spinner.getCount() > mApp.getSearchTypePosition()) {
            spinner.setSelection(mApp.getSearchTypePosition());
        }

        MenuItem searchMenu = menu.findItem(R.id.action_search);

        // Hides the source spinner while the search field is expanded and shows it again on
        // collapse; returning true lets the expand or collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(searchMenu, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                spinnerMenu.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                spinnerMenu.setVisible(true);
                return true;
            }
        });

        MenuItem downloadMenu = menu.findItem(R.id.action_download);
        if (downloadMenu != null) {
            // Download needs both a picked URL and mApp.isCanDownload().
            if ((mDownloadURI != null) && mApp.isCanDownload()) {
                downloadMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mDownloadTrack != null) {
                            // Builds the target as downloads path + separator + "artist -
                            // name.mp3"; e.g. artist "A" and name "B" give ".../A - B.mp3". An
                            // existing file goes through confirmDownload, and acceptance reaches
                            // startDownload via onConfirmedDownload.
                            String fileSubName = mDownloadTrack.getArtist() + " - " + mDownloadTrack.getName();
                            String fileName = File.separatorChar + fileSubName + ".mp3";
                            File file = new File(mApp.getDownloadsPath().concat(fileName));
                            if (file.exists()) {
                                confirmDownload(fileSubName, file);
                            } else {
                                startDownload();
                            }

                            // The item is hidden after one use; the next menu rebuild shows it
                            // again while a selection remains.
                            if (item != null) {
                                item.setVisible(false);
                            }
                        }
                        return true;
                    }
                });
                downloadMenu.setVisible(true);
            } else {
                downloadMenu.setVisible(false);
            }
        }

        MenuItem addMenu = menu.findItem(R.id.action_favorite);
        if (addMenu != null) {
            // The love action requires Last.fm sync and a picked item.
            if (mApp.isSyncLastFM()) {
                if (mDownloadURI == null) {
                    addMenu.setVisible(false);
                } else {
                    addMenu.setVisible(true);
                    addMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            final Session session = mApp.getLastFMSession();
                            // Without a session nothing runs and false is returned, leaving the
                            // click unhandled.
                            if (session != null) {
                                final LastFMLoveTrackTask loveTask = new LastFMLoveTrackTask(session);
                                LastFMLoveTrackTask.LoveEvent listener = new LastFMLoveTrackTask.LoveEvent() {
                                    @Override
                                    public void onSuccess(String name) {
                                        Toast.makeText(mApp, getString(R.string.track_was_loved, name), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        // A failure is shown only when the exception carries a
                                        // message.
                                        if (getApplicationContext() != null) {
                                            String message = e.getMessage();
                                            if ((message != null)) {
                                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                };

                                loveTask.setOnLoveListener(listener);
                                // Loves the picked track by artist and name, then hides the item
                                // so it cannot be sent again from this menu.
                                loveTask.execute(mDownloadTrack.getArtist(), mDownloadTrack.getName());
                                if (item != null) {
                                    item.setVisible(false);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }
            } else {
                addMenu.setVisible(false);
            }
        }

        return true;
    }

    /**
     * Shows the container, hides the inherited list and installs the fragment for the chosen
     * source, each built with the current query. Position 5 instead switches to the inherited
     * list. Afterwards it clears the selection, rebuilds the title and menu, and stores the
     * position in mApp.
     */
    private void selectFragment(int position) {
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }

        if (listFragment != null) {
            if (listFragment.getView() != null) {
                listFragment.getView().setVisibility(View.GONE);
            }
        }

        switch (position) {
            case 0:
                replaceFragment(SearchTracksResultFragment.newInstance(mQuery));
                break;
            case 1:
                replaceFragment(SearchArtistResultFragment.newInstance(mQuery));
                break;
            case 2:
                replaceFragment(SearchAlbumsResultFragment.newInstance(mQuery));
                break;
            case 3:
                replaceFragment(SpacesSearchTrackListFragment.newInstance(mQuery));
                break;
            case 4:
                replaceFragment(SpacesSearchVideoListFragment.newInstance(mQuery));
                break;
            case 5:
                // If the container has not been looked up yet, the switch to the list is deferred
                // by 1500 ms on this thread's looper; otherwise it happens at once.
                if (container == null) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showYoutubeSearch();
                        }
                    }, 1500);
                } else {
                    showYoutubeSearch();
                }
                break;
            case 6:
                replaceFragment(VKSearchTrackPlaylistFragment.newInstance(mQuery));
                break;
            case 7:
                replaceFragment(VKSearchVideoPlaylistFragment.newInstance(mQuery));
                break;
        }

        // Cleared before restoreTitle so the menu rebuild it triggers hides the selection actions.
        mDownloadTrack = null;
        mDownloadURI = null;
        restoreTitle();
        mApp.setSearchTypePosition(position);
    }

    /**
     * Hides the fragment container and shows the inherited list, refreshing it when it is a
     * BaseListFragment. The list is left untouched if its view does not exist yet.
     */
    private void showYoutubeSearch() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }

        if (listFragment != null) {
            if (listFragment.getView() != null) {
                listFragment.getView().setVisibility(View.VISIBLE);
                if (listFragment instanceof BaseListFragment) {
                    ((BaseListFragment) listFragment).refresh();
                }
            }
        }
    }

    /**
     * Asks MusicService to handle the EXIT action, then finishes this activity.
     */
    private void closeApp() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.EXIT");
        startService(intent);
        finish();
    }

    @Override
    protected void onConfirmedDownload() {
        startDownload();
        super.onConfirmedDownload();
    }

    /**
     * Sends the picked URL to MusicService as the track_uri extra of a DOWNLOAD action.
     */
    private void startDownload() {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the history list each time the activity leaves the foreground.
        if (mApp != null) {
            mApp.saveHistoryList();
        }
    }

    public String getQuery() {
        return mQuery;
    }
}
