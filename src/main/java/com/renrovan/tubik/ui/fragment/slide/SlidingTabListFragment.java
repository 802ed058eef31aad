package com.renrovan.tubik.ui.fragment.slide;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses {@link com.renrovan.tubik.ui.view.SlidingTabLayout} to display a custom
 * {@link android.support.v4.view.ViewPager} title strip over the main slides.
 */
public class SlidingTabListFragment extends Fragment {

    static final String LOG_TAG = "SlidingTabsColorsFragment";
    public static final int NAV_LOCAL = 2;

    /**
     * A custom {@link ViewPager} title strip which looks much like Tabs present in Android v4.0 and
     * above, but is designed to give continuous feedback to the user when scrolling.
     */
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {
            // The chosen index is stored so onStart can reopen the same slide next time.
            SettingsManager.setValue(getContext(), "selected_slide_position", position);
            // Notify the selected page a little later, after the page switch has settled
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread after the delay; position may point at a page the
                    // adapter rebuilds, since getItem hands out a new fragment when the cached one
                    // is detached.
                    switchCurrentPlayFragment(position);
                }
            }, 300);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Calls onFragmentShow on the page at position, but only when that page is a BaseFragment;
     * other fragment types are skipped silently.
     */
    private void switchCurrentPlayFragment(int position) {
        // The page the pager holds for this index is looked up by its tag first; getItem is only
        // used when the pager has not added that page yet.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + mAdapter.getItemId(position));
        if (currentFragment == null) {
            currentFragment = mAdapter.getItem(position);
        }
        if (currentFragment instanceof BaseFragment) {
            ((BaseFragment)currentFragment).onFragmentShow();
        }
    }

    /**
     * A {@link ViewPager} which will be used in conjunction with the {@link SlidingTabLayout} above.
     */
    private ViewPager mViewPager;

    /**
     * List of {@link SamplePagerItem} which represent the tabs.
     */
    private List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();

    /**
     * This class represents a tab to be displayed by {@link ViewPager} and it's associated {@link
     * com.renrovan.tubik.ui.view.SlidingTabLayout}.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;

        SamplePagerItem(CharSequence title, int indicatorColor, int dividerColor) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
        }

        /**
         * @return the title which represents this tab. It is used directly by
         * {@link android.support.v4.view.PagerAdapter#getPageTitle(int)}
         */
        CharSequence getTitle() {
            return mTitle;
        }

        /**
         * @return the color to be used for indicator on the {@link com.renrovan.tubik.ui.view.SlidingTabLayout}
         */
        int getIndicatorColor() {
            return mIndicatorColor;
        }

        /**
         * @return the color to be used for right divider on the {@link com.renrovan.tubik.ui.view.SlidingTabLayout}
         */
        int getDividerColor() {
            return mDividerColor;
        }
    }

    private MusicApp mApp;


    public static Fragment newInstance(){
        return new SlidingTabListFragment();
}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is cast to MusicApp, so this fragment only works inside that
        // application class.
        mApp = (MusicApp) getActivity().getApplicationContext();

        // Populate list of Tabs
        if (mApp.isInGooglePublic()){
            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_local), // Title
                    ContextCompat.getColor(getContext(), R.color.green), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_vk), // Title
                    ContextCompat.getColor(getContext(), R.color.blue), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.playlists), // Title
                    ContextCompat.getColor(getContext(), R.color.holo_blue_dark), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_radio), // Title
                    ContextCompat.getColor(getContext(), R.color.blue), // Indicator color
                    0 // Divider color
            ));
        } else {
            // Seven tabs in this branch, matching cases 0 to 5 plus the default (radio) in
            // getItem.
            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_tracks), // Title
                    ContextCompat.getColor(getContext(), R.color.red), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_vk), // Title
                    ContextCompat.getColor(getContext(), R.color.blue), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_local), // Title
                    ContextCompat.getColor(getContext(), R.color.green), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.playlists), // Title
                    ContextCompat.getColor(getContext(), R.color.holo_blue_dark), // Indicator color
                    0 // Divider color
            ));

            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_albums), // Title
                    ContextCompat.getColor(getContext(), R.color.yellow), // Indicator color
                    0 // Divider color
            ));
            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_youtube), // Title
                    ContextCompat.getColor(getContext(), R.color.red), // Indicator color
                    0 // Divider color
            ));
            mTabs.add(new SamplePagerItem(
                    getString(R.string.tab_radio), // Title
                    ContextCompat.getColor(getContext(), R.color.blue), // Indicator color
                    0 // Divider color
            ));

        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // All listeners are cleared, not just mPageChangeListener; onStart adds it again, so
        // leaving it would register it twice after the view is recreated.
        if (mViewPager != null && mPageChangeListener != null){
            mViewPager.clearOnPageChangeListeners();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity or the cast throws ClassCastException.
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.onSectionAttached(0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the tab strip and the pager.
        return inflater.inflate(R.layout.fragment_main_slides, container, false);
    }

    private SlideFragmentPagerAdapter mAdapter;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        mAdapter = new SlideFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        // Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
        // the tab at the position, and return it's set color
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // position must lie within mTabs, which holds exactly getCount() entries.
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A saved position beyond the current tab count (for example 6 after switching to the
        // four-tab set) is clamped by ViewPager, but switchCurrentPlayFragment still receives the
        // raw value and getItem falls to its default page.
        int saved = SettingsManager.getInt(getContext(), "selected_slide_position", 0);
        mViewPager.setCurrentItem(saved);
        // Called directly because the listener is added only afterwards, so setCurrentItem here
        // does not trigger onPageSelected.
        switchCurrentPlayFragment(saved);
        mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * The {@link android.support.v4.view.PagerAdapter} used to display the slide pages. The
     * {@link #getPageTitle(int)} method controls what is displayed in the
     * {@link SlidingTabLayout}.
     */
    class SlideFragmentPagerAdapter extends FragmentPagerAdapter {
        private Fragment mLocalFragment;
        private Fragment mVKFragment;
        private Fragment mPlaylistsFragment;
        private Fragment mRadioFragment;
        private Fragment mTracksFragment;
        private Fragment mAlbumsFragment;
        private Fragment mYoutubeFragment;

        SlideFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int i) {
            // The branch must agree with the one in onCreate; otherwise index and title would
            // refer to different pages.
            if (mApp.isInGooglePublic()){
                switch (i){
                    case 0:
                        return getLocalFragment();
                    case 1:
                        return  getVKFragment();
                    case 2:
                        return getPlaylistFragment();
                    default:
                        // Every index from 3 upward maps to radio in the four-tab set.
                        return getRadioFragment();

                }
            } else {
                switch (i){
                    case 0:
                        return getTracksFragment();
                    case 1:
                        return  getVKFragment();
                    case 2:
                        return getLocalFragment();
                    case 3:
                        return getPlaylistFragment();
                    case 4:
                        return getAlbumsFragment();
                    case 5:
                        return getYoutubeFragment();
                    default:
                        // Every index from 6 upward maps to radio in the seven-tab set.
                        return getRadioFragment();
                }
            }
        }

        private Fragment getYoutubeFragment() {
            // A detached fragment is replaced with a fresh instance; the same rule applies to
            // every getter below.
            if (mYoutubeFragment == null || mYoutubeFragment.isDetached()){
                mYoutubeFragment = SlideYoutubeListFragment.newInstance();
            }
            return mYoutubeFragment;
        }

        private Fragment getAlbumsFragment() {
            if (mAlbumsFragment == null || mAlbumsFragment.isDetached()){
                mAlbumsFragment = LastFMTopAlbumListFragment.newInstance();
            }
            return mAlbumsFragment;
        }

        private Fragment getTracksFragment() {
            if (mTracksFragment == null || mTracksFragment.isDetached()){
                mTracksFragment = LastFMTopTrackListFragment.newInstance();
            }
            return mTracksFragment;
        }

        private Fragment getRadioFragment() {
            if (mRadioFragment == null || mRadioFragment.isDetached()){
                mRadioFragment = SlideRadioFragment.newInstance();
            }
            return mRadioFragment;
        }

        private Fragment getPlaylistFragment() {
            if (mPlaylistsFragment == null || mPlaylistsFragment.isDetached()){
                mPlaylistsFragment = SlidePlaylistFragment.newInstance();
            }
            return mPlaylistsFragment;
        }

        private Fragment getVKFragment() {
            if (mVKFragment == null || mVKFragment.isDetached()){
                mVKFragment = SlideVKTrackPlaylistFragment.newInstance();
            }
            return mVKFragment;
        }



        private Fragment getLocalFragment() {
            if (mLocalFragment == null || mLocalFragment.isDetached()){
                mLocalFragment = SlideLocalTrackListFragment.newInstance();
            }
            return mLocalFragment;
        }

        @Override
        public int getCount() {
            // The count comes from mTabs, so pages and titles stay in step with the list built in
            // onCreate.
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

    }

}
