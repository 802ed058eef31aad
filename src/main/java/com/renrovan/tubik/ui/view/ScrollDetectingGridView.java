/*
 * Turns a GridView's raw scroll changes into start and end events. The first change after an idle
 * period reports a start and posts a checker; later changes only refresh the timestamp. The
 * checker re-posts itself every 100 ms until 100 ms pass with no change, then reports the end.
 * Events reach an optional listener and set a flag callers can poll.
 */
package com.renrovan.tubik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollDetectingGridView extends GridView {
    private boolean isScrollEnd;

    public interface OnScrollStateListener {
        void onScrollStart();
        void onScrollEnd();
    }
    /**
     * -1 means idle; any other value is the time of the latest scroll change in milliseconds.
     */
    private long lastScrollUpdate = -1L;
    OnScrollStateListener onScrollStateListener;

    // Reports the end of scrolling once no scroll change happened for 100 ms
    private class ScrollStateHandler implements Runnable{
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastScrollUpdate> 100){
                lastScrollUpdate = -1L;
                onScrollEnd();
            } else
                postDelayed(this, 100L);
        }
    }

    public ScrollDetectingGridView(Context context) {
        super(context);
    }

    public ScrollDetectingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDetectingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getVerticalScrollOffset(){
        return computeVerticalScrollOffset();
    }

    @Override
    protected void onScrollChanged(int Left, int Top, int oldLeft, int oldTop) {

        super.onScrollChanged(Left, Top, oldLeft, oldTop);
        // Only one checker is posted per scroll cycle, because the timestamp stays above -1 until
        // that checker ends the cycle.
        if(lastScrollUpdate == -1)
        {
            onScrollStart();
            postDelayed(new ScrollStateHandler(), 100);
        }
        // Time at which OnScrollChanged is called is recorded to track the end of scroll event
        lastScrollUpdate = System.currentTimeMillis();
    }


    protected void onScrollStart()
    {
        isScrollEnd = false;
        if(onScrollStateListener != null){
            onScrollStateListener.onScrollStart();
        }
    }

    protected void onScrollEnd()
    {
        isScrollEnd = true;
        if(onScrollStateListener != null){
            onScrollStateListener.onScrollEnd();
        }
    }

    /**
     * Starts false, so it reads false until a first scroll has ended.
     */
    public boolean getIsScrollEnd(){
        return isScrollEnd;
    }

    public void setOnScrollStateListener(OnScrollStateListener listener){
        onScrollStateListener = listener;
    }

}
