/*
 * Keeps the drawer's rows, the current NAV_* page and the action bar toggle in step, and tells the
 * host activity which page to open. mPositions maps each list row to its page and is rebuilt by
 * buildPositions. selectItem stores the page, marks its row, closes the drawer and calls the
 * activity back. The host must implement NavigationDrawerCallbacks and call setUp before the
 * toggle and the open and close calls work. The first page is opened from onActivityCreated, taken
 * from saved state or settings, and falls back to NAV_POPULAR when it has no row.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;

import java.util.ArrayList;

/**
 * The main screen's drawer: a list of the MainActivity.NAV_* pages. The chosen page is kept in
 * the "nav_page_stored" setting and opened again on the next start. While the app is in the
 * public-store build and downloads are closed, the Last.fm pages (albums, genres) are left out.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Bundle key that carries the current page across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The host activity while attached; it is null after onDetach, and selectItem then skips the
     * callback.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Read in onCreate; buildPositions and the settings calls rely on it being set.
     */
    private MusicApp mApp;
    /**
     * The NAV_* page of each list row.
     */
    private final ArrayList<Integer> mPositions = new ArrayList<>();
    /**
     * A NAV_* page value, not a row index; markSelected turns it into a row through mPositions.
     */
    private int mCurrentSelectedPosition = MainActivity.NAV_POPULAR;
    /**
     * Set when restored from saved state, so setUp does not open the drawer again after
     * recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MusicApp) getActivity().getApplication();
        // Until the user has opened the drawer once, it is shown on start.
        mUserLearnedDrawer = SettingsManager.isValue(mApp, SettingsManager.TAG_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restored state takes precedence over the stored setting.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        } else {
            mCurrentSelectedPosition = SettingsManager.getInt(mApp, SettingsManager.TAG_NAV_PAGE_STORE, MainActivity.NAV_POPULAR);
        }
        buildPositions();
        // A stored page that has no row in limited mode, such as NAV_ALBUMS, is replaced by
        // NAV_POPULAR.
        if (!mPositions.contains(mCurrentSelectedPosition)) {
            mCurrentSelectedPosition = MainActivity.NAV_POPULAR;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer adds nothing to the menu, but it changes the action bar while it is open.
        setHasOptionsMenu(true);
        // Opened here rather than in onCreate, so the activity has finished its own onCreate.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout is the ListView itself.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows map to pages through mPositions, because limited mode removes rows and
                // shifts the ones after them.
                selectItem(mPositions.get(position));
            }
        });
        updateAdapter();
        return mDrawerListView;
    }

    /**
     * Rebuilds the list for the app's current mode.
     */
    public void updateAdapter() {
        // Positions are rebuilt even when there is no list yet to show them.
        buildPositions();
        if (mDrawerListView == null || getActivity() == null) {
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        for (int position : mPositions) {
            titles.add(getString(getTitleId(position)));
        }
        // The activated row layout lets setItemChecked highlight the current page, and the themed
        // context matches the action bar's style.
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActionBarContext(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
        // The checked row is found again from the page, since row indexes may have shifted.
        markSelected();
    }

    private void buildPositions() {
        mPositions.clear();
        // Rows come out in this order, so in limited mode NAV_FAVORITE moves from row 3 to row 1.
        boolean isLimited = mApp.isInGooglePublic() && !mApp.isCanDownload();
        mPositions.add(MainActivity.NAV_POPULAR);
        if (!isLimited) {
            mPositions.add(MainActivity.NAV_ALBUMS);
            mPositions.add(MainActivity.NAV_GENRE_LIST);
        }
        mPositions.add(MainActivity.NAV_FAVORITE);
        mPositions.add(MainActivity.NAV_RADIO);
        mPositions.add(MainActivity.NAV_HISTORY);
        mPositions.add(MainActivity.NAV_SETTINGS);
        mPositions.add(MainActivity.NAV_EXIT);
        mPositions.add(MainActivity.NAV_LICENCE);
    }

    /**
     * Any page not listed here, NAV_POPULAR included, gets the popular title.
     */
    private int getTitleId(int position) {
        switch (position) {
            case MainActivity.NAV_ALBUMS:
                return R.string.title_section_albums;
            case MainActivity.NAV_GENRE_LIST:
                return R.string.title_section_genres;
            case MainActivity.NAV_FAVORITE:
                return R.string.title_section_favorite;
            case MainActivity.NAV_RADIO:
                return R.string.title_section_radio;
            case MainActivity.NAV_HISTORY:
                return R.string.title_section_history;
            case MainActivity.NAV_SETTINGS:
                return R.string.title_section_settings;
            case MainActivity.NAV_EXIT:
                return R.string.title_section_exit;
            case MainActivity.NAV_LICENCE:
                return R.string.title_section_licence;
            default:
                return R.string.title_section_popular;
        }
    }

    private void markSelected() {
        if (mDrawerListView != null) {
            // indexOf gives -1 when the page has no row, as with NAV_ALBUMS in limited mode, and
            // then no row is checked.
            int row = mPositions.indexOf(mCurrentSelectedPosition);
            if (row >= 0) {
                mDrawerListView.setItemChecked(row, true);
            } else {
                mDrawerListView.clearChoices();
            }
        }
    }

    public boolean isDrawerOpen() {
        // False until setUp has provided the layout and the container view.
        return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Sets the drawer up with the activity's action bar.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout that holds this fragment
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment's own container is the drawer view that is opened and closed.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Both callbacks rebuild the options menu, so that onCreateOptionsMenu can switch the
        // action bar between the app title and the page.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer may finish closing after the fragment has been removed, when
                // getActivity would be null.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The first opening is stored, so later starts no longer open the drawer by
                // themselves.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SettingsManager.setValue(mApp, SettingsManager.TAG_USER_LEARNED_DRAWER, true);
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Opens the drawer only on a fresh start by a user who has never opened it.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted so it runs after the drawer layout has restored its open or closed state, letting
        // the indicator match it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Opens the given NAV_* page as if it was picked in the drawer.
     */
    public void navigate(int position) {
        // Goes through selectItem, so the page is also stored and the host is called back.
        selectItem(position);
    }

    private void selectItem(int position) {
        // Stores the page, not a row; markSelected finds the row.
        mCurrentSelectedPosition = position;
        markSelected();
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // Exit is not kept, or the next start would close the app at once.
        if (position != MainActivity.NAV_EXIT && mApp != null) {
            SettingsManager.setValue(mApp, SettingsManager.TAG_NAV_PAGE_STORE, position);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host without the interface fail when it attaches, with a clear
            // message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page so that onCreate restores it instead of reading the settings value.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the toggle adjust its indicator to the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows the app, not the page.
        if (isDrawerOpen()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.app_name);
                actionBar.setSubtitle(null);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        // Assumes an AppCompatActivity host; getSupportActionBar returns null when the theme has
        // no action bar.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private android.content.Context getActionBarContext() {
        ActionBar actionBar = getActionBar();
        // Falls back to the activity when there is no action bar.
        return actionBar != null ? actionBar.getThemedContext() : getActivity();
    }

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called with the NAV_* page the user picked.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
