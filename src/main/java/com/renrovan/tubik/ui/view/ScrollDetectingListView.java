/*
 * Makes ListView's protected computeVerticalScrollOffset callable from outside, so other code can
 * read how far the list has scrolled.
 */
package com.renrovan.tubik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that exposes its vertical scroll offset, as ScrollDetectingGridView does for grids.
 */
public class ScrollDetectingListView extends ListView {

    public ScrollDetectingListView(Context context) {
        super(context);
    }

    public ScrollDetectingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDetectingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }
}
