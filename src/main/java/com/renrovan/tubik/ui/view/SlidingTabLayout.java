/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager swaps the page listener and
 * builds one TextView per adapter page inside the TabStrip. PageListener passes each scroll
 * position and fraction to the strip, which redraws its indicator, and scrolls the row so the
 * current tab sits near the left edge. The colorizer is shared with the strip, and setting it
 * triggers a redraw.
 */
package com.renrovan.tubik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling strip of tabs for a ViewPager: one tab per page showing the adapter's page title.
 * Tapping a tab selects its page, and the indicator under the tabs follows the pager as it
 * scrolls. Colours come from a TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator and divider colours of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Sizes are in dp or sp and are converted by screen density when used.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    /**
     * Space left before the target tab when the row scrolls to it.
     */
    private static final int TITLE_OFFSET_DP = 24;

    private final TabStrip mTabStrip;
    private final int mTitleOffset;
    private ViewPager mViewPager;
    private final PageListener mPageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as the scroll view, so the bottom border spans the full
        // width even with few tabs.
        setFillViewport(true);
        mTitleOffset = dp(TITLE_OFFSET_DP);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mTabStrip.mColorizer = colorizer;
        mTabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set before this call.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs and the old listener are removed first, so switching pagers leaves neither
        // stale tabs nor double updates.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            int padding = dp(TAB_PADDING_DP);
            // Vertical padding is three quarters of the horizontal: 16dp sides give 12dp top and
            // bottom.
            tab.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
            tab.setText(adapter.getPageTitle(i));
            // Captured per tab so that each click selects its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Restores the row's scroll to the pager's current page when the view is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so that the tab at index, moved by offset pixels, stands near the left edge.
     */
    private void scrollToTab(int index, int offset) {
        View tab = mTabStrip.getChildAt(index);
        if (tab != null) {
            int target = tab.getLeft() + offset;
            // The title offset is skipped for the first tab at rest, so tab 0 scrolls to 0 instead
            // of a negative position; tab 2 with its left edge at 300px and a 48px offset (24dp at
            // density 2) scrolls to 252.
            if (index > 0 || offset > 0) {
                target -= mTitleOffset;
            }
            scrollTo(target, 0);
        }
    }

    private int dp(int value) {
        // Truncates: 16dp at density 1.5 gives 24px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onPageScrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            // The scroll follows the drag fraction: halfway past a 200px tab adds 100px.
            scrollToTab(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // A tap selects a page without scrolling events, so the indicator moves here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    }

    /**
     * The row of tabs; draws the dividers between them and the indicator under the selected one,
     * sliding and blending its colour towards the next tab while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private final int mBorderHeight;
        private final int mDividerWidth;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on for the indicator and
            // dividers.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mIndicatorHeight = (int) (3 * density);
            mBorderHeight = (int) (1 * density);
            // At least one pixel wide, even at density 0.75.
            mDividerWidth = Math.max(1, (int) density);
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return mColorizer == null ? DEFAULT_INDICATOR_COLOR : mColorizer.getIndicatorColor(position);
        }

        private int dividerColor(int position) {
            return mColorizer == null ? DEFAULT_DIVIDER_COLOR : mColorizer.getDividerColor(position);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();

            // The bottom border always uses the default divider colour, not the colorizer.
            mPaint.setColor(DEFAULT_DIVIDER_COLOR);
            canvas.drawRect(0, height - mBorderHeight, getWidth(), height, mPaint);

            // Guards against a position from a pager that has more pages than tabs.
            if (count > 0 && mSelectedPosition < count) {
                View selected = getChildAt(mSelectedPosition);
                float left = selected.getLeft();
                float right = selected.getRight();
                int color = indicatorColor(mSelectedPosition);
                if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                    View next = getChildAt(mSelectedPosition + 1);
                    // Offset 0.25 from a tab spanning 0–100 towards one spanning 100–250 gives an
                    // indicator from 25 to 137.5.
                    left += mSelectionOffset * (next.getLeft() - left);
                    right += mSelectionOffset * (next.getRight() - right);
                    // The colour shifts towards the next tab's colour as the offset grows.
                    color = blend(indicatorColor(mSelectedPosition + 1), color, mSelectionOffset);
                }
                mPaint.setColor(color);
                canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
            }

            int dividerTop = height / 4;
            for (int i = 0; i < count - 1; i++) {
                int divider = dividerColor(i);
                // A divider colour of 0 means no divider in that gap; the last tab never gets one.
                if (divider != 0) {
                    View tab = getChildAt(i);
                    mPaint.setColor(divider);
                    canvas.drawRect(tab.getRight(), dividerTop, tab.getRight() + mDividerWidth,
                            height - dividerTop, mPaint);
                }
            }
        }

        /**
         * Mixes two colours: ratio 1 gives color1, 0 gives color2.
         */
        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            // Alpha is dropped, so the result is always opaque; ratio 0.25 of red 255 against red
            // 0 gives 63.
            return Color.rgb(
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
