/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player): a player service that needs the YouTube app on a device.
 * The stand-ins only ever answer SERVICE_MISSING, which nothing here can recover. See README,
 * Stand-ins.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /** No result can be mended by the user here: the service can't be installed. */
    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player service: " + this)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
