/*
 * Shows a background image through AQuery, either from a link stored under "bg_link" in settings
 * or from a link and scale type passed in by the caller. The stored-link variant runs every time
 * the view is attached to a window, so a changed setting appears on the next attach. Loading
 * errors are logged, not thrown.
 */
package com.renrovan.tubik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.MusicApp;

public class BackgroundView extends ImageView {
    private AQuery aq;
    private final MusicApp mApp;


    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        aq = new AQuery(context);
        mApp = (MusicApp) context.getApplicationContext();
    }

    public void updateBackground(){
        try {
            String link = SettingsManager.getString(mApp, "bg_link");
            // With no stored link, a fixed default image address is used.
            if (link == null){
                link = "http://updates.example/android/update/abcmusic/bg/default.jpg";
            }
            // The two true flags let AQuery cache the image in memory and on file; the
            // caller-supplied variant below turns both off.
            aq.id(this).image(link, true, true);
            setScaleType(ScaleType.CENTER_CROP);
        } catch (Exception ex){
            Logger.error(mApp, ex);
        }
    }

    public void updateBackground(String link, ScaleType scaleType){
        try {
            aq.id(this).image(link, false, false);
            setScaleType(scaleType);
        } catch (Exception ex){
            Logger.error(mApp, ex);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        updateBackground();
        super.onAttachedToWindow();
    }
}
