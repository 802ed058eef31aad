/*
 * Hosts the main screen: a navigation drawer reports a chosen position to
 * onNavigationDrawerItemSelected, which builds the matching page fragment (or finishes the
 * activity) and passes it to navigateToFragment. That method waits 300 ms and, once onStart has
 * set mIsActivityStarted, displays the fragment and appends its position to a history list that
 * onBackPressed walks backwards by asking the drawer to navigate again. Title and subtitle set
 * during navigation are applied to the action bar by restoreActionBar, which runs from
 * onCreateOptionsMenu; a non-null subtitle turns the bar into a genre list for the albums page.
 * Destroying the activity sends exit actions to both playback services.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.LastFMTag;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.service.RadioService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.fragment.AlbumListFragment;
import com.renrovan.tubik.ui.fragment.FavoriteFragment;
import com.renrovan.tubik.ui.fragment.GenreListFragment;
import com.renrovan.tubik.ui.fragment.HistoryFragment;
import com.renrovan.tubik.ui.fragment.LicenseFragment;
import com.renrovan.tubik.ui.fragment.NavigationDrawerFragment;
import com.renrovan.tubik.ui.fragment.PlayHistoryFragment;
import com.renrovan.tubik.ui.fragment.RadioFragment;
import com.renrovan.tubik.ui.fragment.SettingsFragment;
import com.renrovan.tubik.ui.fragment.slide.SlidingTabListFragment;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends BaseSearchActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Positions of displayed pages in the order they were shown; created lazily by displayFragment
     * and shortened by onBackPressed.
     */
    private ArrayList<Integer> mPreviousFragmentPositions;
    /**
     * Drawer positions, used both as cases in onNavigationDrawerItemSelected and onSectionAttached
     * and as the values passed to the drawer's navigate.
     */
    public final static int NAV_POPULAR = 0;
    public final static int NAV_ALBUMS = 1;
    public final static int NAV_GENRE_LIST = 2;
    public final static int NAV_FAVORITE = 3;
    public final static int NAV_RADIO = 4;
    public final static int NAV_HISTORY = 5;
    public final static int NAV_SETTINGS = 6;
    public final static int NAV_EXIT = 7;
    public final static int NAV_LICENCE = 8;
    /**
     * Genre the albums page shows; set by the albums branch of navigation and by the action bar
     * genre list.
     */
    private LastFMTag mCurrentGenreTag;
    /**
     * Non-null only after the albums page is chosen, because each navigation resets it;
     * restoreActionBar uses that to decide whether to show the genre list.
     */
    private CharSequence mSubtitle;
    private CharSequence mTitle;
    /**
     * Set by onBackPressed before re-navigating, so that displayFragment does not append the
     * revisited position a second time.
     */
    private boolean isBackPressed;
    /**
     * True for the popular, history and favorite pages; it controls whether the friends menu item
     * can be visible.
     */
    private boolean mIsFriendshipFragment;
    /**
     * Set by onStart and only set false in onCreate; navigateToFragment keeps retrying until it is
     * true.
     */
    private boolean mIsActivityStarted;
    /**
     * Counts deferred navigation retries; navigateToFragment gives up after it passes 10.
     */
    public int mNavigateTryCount;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CountDownTimer mDrawerTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base
        // activity's onCreate runs.
        isRunSearchOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The update check is skipped entirely when there is no connection.
        if (Tools.isOnline(this))
            checkUpdate(false, true);
        mIsOnBackGoHome = false;
        mNavigateTryCount = 0;
        mIsActivityStarted = false;
        // The drawer fragment is declared in the layout, so it can only be found after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // The timer ignores its ticks and refreshes the drawer once after 3 s;
        // updateNavigationAdapter tests the opposite condition, so the refresh happens only if
        // these app flags have changed in those 3 s.
        if (!mApp.isCanDownload() || mApp.isInGooglePublic()) {
            mDrawerTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    updateNavigationAdapter();
                }
            }.start();
        }
        if (mApp.isSyncVK()) {
            mApp.runVKAuth();
        }
    }

    /**
     * Condition is the exact negation of the one that started the timer in onCreate.
     */
    protected void updateNavigationAdapter() {
        if (mApp.isCanDownload() || !mApp.isInGooglePublic()) {
            mNavigationDrawerFragment.updateAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The VK SDK helper is given the activity's resume and destroy events.
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStarted = true;
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so its onFinish cannot touch the drawer after destruction.
        VKUIHelper.onDestroy(MainActivity.this);
        if (mDrawerTimer != null)
            mDrawerTimer.cancel();
        // Both services are sent their EXIT action through startService, so leaving this activity
        // stops music and radio playback.
        Intent service = new Intent(this, MusicService.class);
        service.setAction("com.renrovan.tubik.player.action.EXIT");
        startService(service);
        Intent radioService = new Intent(this, RadioService.class);
        radioService.setAction("com.renrovan.radio.action.EXIT");
        startService(radioService);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry data are forwarded to the VK helper, and any exception it throws
        // is logged instead of crashing the activity.
        if (data != null) {
            try {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilding the options menu also re-runs restoreActionBar for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            supportInvalidateOptionsMenu();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        // Cleared on each selection so every page except albums ends up with no subtitle and
        // therefore no genre list.
        mSubtitle = null;
        mIsFriendshipFragment = false;
        switch (position) {
            case NAV_RADIO:
                fragment = RadioFragment.newInstance();
                break;
            case NAV_GENRE_LIST:
                initAppValue();
                mApp.getFavoriteGenreList();
                fragment = GenreListFragment.newInstance();
                break;
            case NAV_POPULAR:
                initAppValue();
                mIsFriendshipFragment = true;
                fragment = SlidingTabListFragment.newInstance();
                break;
            case NAV_ALBUMS:
                String code = mApp.getCurrentAlbumGenre();
                // The subtitle is the display name looked up for the stored genre code in the
                // paired code and name arrays.
                mSubtitle = Tools.getGenreArrayValueByCode(mApp, code, R.array.all_genres_codes, R.array.all_genres_array);
                // Falls back to the alphabetically first favorite genre when the stored code has
                // no name or is no longer a favorite; with favorites Rock and Jazz, Jazz is picked
                // and its code replaces the stored one.
                if (mSubtitle.length() == 0 || !mApp.containsFavoriteGenre(code)) {
                    ArrayList<LastFMTag> genres = mApp.getFavoriteGenreTags();
                    if (genres.size() > 0) {
                        Collections.sort(genres, new Comparator<LastFMTag>() {
                            @Override
                            public int compare(LastFMTag first, LastFMTag second) {
                                return first.getName().compareTo(second.getName());
                            }
                        });
                        LastFMTag tag = genres.get(0);
                        mSubtitle = tag.getName();
                        code = tag.getCode();
                        mCurrentGenreTag = tag;
                    }
                }
                // With no usable genre the user is sent to the genre list and, after 1 s, told to
                // pick one; fragment stays null here, so no albums page is shown.
                if (mSubtitle.length() == 0) {
                    openGenresPage();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing())
                                selectGenreDialogInfo();
                        }
                    }, 1000);
                } else {
                    mCurrentGenreTag = new LastFMTag(code, mSubtitle.toString());
                    fragment = AlbumListFragment.newInstance(code);
                }
                break;
            case NAV_SETTINGS:
                fragment = SettingsFragment.newInstance();
                break;
            case NAV_LICENCE:
                fragment = LicenseFragment.newInstance();
                break;
            case NAV_HISTORY:
                mIsFriendshipFragment = true;
                // The history page variant depends on whether Last.fm sync is on.
                if (mApp.isSyncLastFM())
                    fragment = PlayHistoryFragment.newInstance();
                else
                    fragment = HistoryFragment.newInstance();
                break;
            case NAV_FAVORITE:
                mIsFriendshipFragment = true;
                fragment = FavoriteFragment.newInstance();
                break;
            // Exit leaves fragment null, so navigateToFragment below does nothing.
            case NAV_EXIT:
                finish();
                break;
            default:
                break;
        }
        navigateToFragment(fragment, position);
    }

    private void navigateToFragment(final Fragment fragment, final int position) {
        // Over 10 retries, about 3.3 s at 300 ms each, the navigation is dropped with an error log
        // and the counter starts again from zero.
        if (mNavigateTryCount > 10) {
            Logger.error(this, "Too much navigation count " + mNavigateTryCount);
            mNavigateTryCount = 0;
        } else if (fragment != null) {
            // Each attempt is posted 300 ms later; if the activity has not started yet, the
            // counter rises and the same fragment is scheduled again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsActivityStarted)
                        displayFragment(fragment, position);
                    else {
                        mNavigateTryCount++;
                        navigateToFragment(fragment, position);
                        Logger.debug(this, "Navigate to fragment " + mNavigateTryCount);
                    }
                }
            }, 300);
        }
    }

    private void displayFragment(Fragment fragment, int position) {
        // The action bar is shown before the new fragment is swapped in.
        showActionBar();
        replaceFragment(fragment);
        // A navigation triggered by back only clears the flag, leaving the history list as
        // onBackPressed trimmed it.
        if (isBackPressed)
            isBackPressed = false;
        else {
            if (mPreviousFragmentPositions == null)
                mPreviousFragmentPositions = new ArrayList<>();
            mPreviousFragmentPositions.add(position);
        }
    }


    private void selectGenreDialogInfo() {
        Toast.makeText(this, R.string.select_genre_first, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // When the app's back-press flag is set, back always asks for exit confirmation instead of
        // walking the history.
        if (mApp != null && mApp.getIsOnBackPress()) {
            requestExit();
        } else if (mPreviousFragmentPositions != null && mPreviousFragmentPositions.size() > 0) {
            // size is the index of the current page; with history [0, 3, 4] it is 2, so the drawer
            // is asked to go to 3 and index 2 is removed, leaving [0, 3].
            int size = mPreviousFragmentPositions.size() - 1;
            if (size > 0) {
                isBackPressed = true;
                navigateTo(mPreviousFragmentPositions.get(size - 1));
                mPreviousFragmentPositions.remove(size);
            } else
                requestExit();
        }
    }

    private void requestExit() {
        // Dialog built from the shared confirm layout; Yes finishes the activity, which in turn
        // stops the services in onDestroy, and No just closes it.
        final AppDialog dialog = new AppDialog(this);
        dialog.setContentView(R.layout.dialog_confirm);
        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        btnYes.setText(R.string.yes);
        btnNo.setText(R.string.no);
        tvMsg.setText(R.string.exit_msg);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills the action bar list with favorite genres sorted by name, the same order used for the
     * albums fallback, so the fallback genre is entry 0.
     */
    private void initAlbumsGenreSpinner(final ActionBar actionBar) {
        final ArrayList<LastFMTag> data = mApp.getFavoriteGenreTags();
        Collections.sort(data, new Comparator<LastFMTag>() {
            @Override
            public int compare(LastFMTag first, LastFMTag second) {
                return first.getName().compareTo(second.getName());
            }
        });
        final ArrayAdapter<LastFMTag> adapter = new ArrayAdapter<LastFMTag>(
                this,
                R.layout.subtitled_spinner_item,
                android.R.id.text1,
                data
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            // Attaching the callbacks fires a selection straight away; the first call is swallowed
            // so building the list does not re-navigate.
            private boolean isFirstCall = true;

            @Override
            public boolean onNavigationItemSelected(int i, long l) {
                if (isFirstCall) {
                    isFirstCall = false;
                    return true;
                }
                LastFMTag genre = data.get(i);
                String selectedText = (mSubtitle == null ? "" : mSubtitle.toString());
                // Only picking a genre other than the current subtitle stores its code and reruns
                // the albums branch, which rebuilds the fragment for that genre.
                boolean isOk = genre.getName().compareTo(selectedText) != 0;
                if (isOk) {
                    mSubtitle = genre.getName();
                    mCurrentGenreTag = genre;
                    mCurrentGenreTag.setIndex(i);
                    mApp.setCurrentAlbumGenre(genre.getCode().toString());
                    onNavigationDrawerItemSelected(NAV_ALBUMS);
                }
                return isOk;
            }
        });
        actionBar.setDisplayShowTitleEnabled(false);
        // Preselects the entry whose name matches the current genre; with no match the list keeps
        // its default selection.
        if (mSubtitle != null && mCurrentGenreTag != null) {
            boolean isFinded = false;
            int i;
            for (i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getName().compareTo(mCurrentGenreTag.getName()) == 0) {
                    isFinded = true;
                    break;
                }
            }
            if (isFinded)
                actionBar.setSelectedNavigationItem(i);
        }
    }

    /**
     * Sets the title for a section; NAV_EXIT and unknown numbers keep the previous title.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case NAV_POPULAR:
                mTitle = getString(R.string.title_section_popular);
                break;
            case NAV_ALBUMS:
                mTitle = getString(R.string.title_section_albums);
                break;
            case NAV_GENRE_LIST:
                mTitle = getString(R.string.title_section_genres);
                break;
            case NAV_HISTORY:
                mTitle = getString(R.string.title_section_history);
                break;
            case NAV_SETTINGS:
                mTitle = getString(R.string.title_section_settings);
                break;
            case NAV_LICENCE:
                mTitle = getString(R.string.title_section_licence);
                break;
            case NAV_RADIO:
                mTitle = getString(R.string.title_section_radio);
                break;
            case NAV_FAVORITE:
                mTitle = getString(R.string.title_section_favorite);
                break;
        }
    }

    /**
     * Replaces the title and rebuilds the options menu, which also reapplies the title to the
     * action bar.
     */
    public void setInternal(String title) {
        mTitle = title;
        setTitle(mTitle);
        invalidateOptionsMenu();
    }

    /**
     * Runs on each options menu build, so every invalidation reapplies title and subtitle and
     * rebuilds the genre list.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
            actionBar.setSubtitle(mSubtitle);
            if (mSubtitle != null)
                initAlbumsGenreSpinner(actionBar);
            else {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open none of this menu is inflated and the action bar is left as it
        // is.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            try {
                getMenuInflater().inflate(R.menu.main, menu);
                restoreActionBar();
                restoreActionBarSearch(menu);
                // This item is always hidden, and a click on it is consumed without any action.
                MenuItem item_google_drive = menu.findItem(R.id.action_google_drive);
                if (item_google_drive != null) {
                    item_google_drive.setVisible(false);
                    item_google_drive.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return true;
                        }
                    });
                }
                MenuItem item = menu.findItem(R.id.action_hide_ads);
                if (item != null) {
                    // Shown unless the stored "is_owned" flag is true; tapping it starts doSale.
                    item.setVisible(!SettingsManager.isValue(mApp, "is_owned", false));
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            doSale();
                            return true;
                        }
                    });
                }
                MenuItem oFriends = menu.findItem(R.id.action_friends);
                if (oFriends != null) {
                    // Visible only when VK or Last.fm sync is on and the current page is one that
                    // sets mIsFriendshipFragment.
                    boolean isShow = (mApp.isSyncVK() || mApp.isSyncLastFM()) & mIsFriendshipFragment;
                    oFriends.setVisible(isShow);
                    oFriends.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            showFriends();
                            return true;
                        }
                    });
                }
                item = menu.findItem(R.id.action_equalizer);
                if (item != null)
                    item.setVisible(mApp.getIsEqualizerEnabled());
                item = menu.findItem(R.id.action_licence);
                if (item != null)
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            navigateTo(NAV_LICENCE);
                            return true;
                        }
                    });
                // Composes an email to two fixed recipients with the current timestamp as subject.
                item = menu.findItem(R.id.action_mail);
                if (item != null)
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            String os = "contact.two@mail.example";
                            composeEmail(new String[]{"contact.one@mail.example", os}, Logger.getCurrentTimeStamp());
                            return true;
                        }
                    });
            } catch (Exception ex) {
                Logger.error(this, ex);
            }
            return true;
        } else
            return super.onCreateOptionsMenu(menu);
    }

    public void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Starts nothing when no installed app handles the mailto intent, avoiding
        // ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onPurchased() {
        // After a purchase, the popular page is reopened only when the stored page is 0; the
        // default of -1 leaves the screen as it is.
        int position = SettingsManager.getInt(mApp, "nav_page_stored", -1);
        if (position == 0) {
            navigateTo(NAV_POPULAR);
        }
    }

    private void showFriends() {
        Intent intent = new Intent(this, Friends.class);
        startActivity(intent);
    }

    @Override
    protected void onSearch() {
        Intent intent = new Intent(this, Search.class);
        // mQuery comes from the base search activity and is passed on as the "query" extra.
        intent.putExtra("query", mQuery);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isResult;
        // Items not handled here, the search item among them, go to the base class.
        switch (item.getItemId()) {
            case R.id.action_equalizer:
                openEqualizer();
                isResult = true;
                break;
            case R.id.action_settings:
                openSettingsPage();
                isResult = true;
                break;
            case R.id.action_help:
                openIntro();
                isResult = true;
                break;
            default:
                isResult = super.onOptionsItemSelected(item);
                break;
        }
        return isResult;
    }

    private void navigateTo(int position) {
        // The null check covers calls made before onCreate has found the drawer fragment.
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.navigate(position);
    }

    public void openGenresPage() {
        navigateTo(NAV_GENRE_LIST);
    }

    public void openSettingsPage() {
        navigateTo(NAV_SETTINGS);
    }

    public void openRadioPage() {
        navigateTo(NAV_RADIO);
    }

    public void openEqualizer() {
        startActivity(new Intent(this, PlayerEqualizer.class));
    }

    public void openIntro() {
        Intent intent = new Intent(this, ABCMusicIntro.class);
        startActivity(intent);
    }

    public void openLocalPage() {
        // Only stores slide position 2 in settings; nothing is navigated here.
        SettingsManager.setValue(this, "selected_slide_position", 2);
    }
}
