/*
 * Turns the down and up points of a touch into a left-to-right or right-to-left callback, ignoring
 * the movement in between.
 */
package com.renrovan.tubik.ui.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes to a SwipeInterface. A swipe must cover at least
 * MIN_DISTANCE_DP and be more horizontal than vertical.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {
    private static final int MIN_DISTANCE_DP = 100;

    private final SwipeInterface mSwipeInterface;
    private final float mMinDistance;
    private float mDownX, mDownY;

    public ActivitySwipeDetector(Activity activity, SwipeInterface swipeInterface) {
        mSwipeInterface = swipeInterface;
        // Threshold in pixels: 100dp at density 2.0 gives 200px.
        mMinDistance = MIN_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Returning true on down makes the view deliver the matching up event to this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                // At a 200px threshold, dx -250 and dy 80 is long enough and mostly horizontal, so
                // onRightToLeft fires; dx 150 is too short and the event is left unconsumed.
                if (Math.abs(deltaX) >= mMinDistance && Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (deltaX > 0) {
                        mSwipeInterface.onLeftToRight(v);
                    } else {
                        mSwipeInterface.onRightToLeft(v);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }
}
