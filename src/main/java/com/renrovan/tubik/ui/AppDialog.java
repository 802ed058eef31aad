package com.renrovan.tubik.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * The app's dialog: callers give it a layout with setContentView and find its views by id.
 */
public class AppDialog extends Dialog {

    public AppDialog(Context context) {
        super(context);
    }

    /**
     * Drops the title area; must be called before setContentView.
     */
    public void setHideTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
