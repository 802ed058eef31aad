/*
 * Stand-in for the VK SDK's older activity helper (com.vk.sdk.VKUIHelper: onResume, onDestroy,
 * onActivityResult), which VK SDK 1.6.9 no longer has. It replaces 1.6.9's VKUIHelper (build/
 * resources.sh leaves the jar's copy off the class path) and keeps getApplicationContext, which
 * 1.6.9's VKAccessToken, VKRequest, VKHttpClient and VKUploadImage call.
 *
 * Left out: getRoundedCornerBitmap, which only 1.6.9's share dialog (VKShareDialogDelegate) calls;
 * the app opens no VK share dialog.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class VKUIHelper {
    private static volatile Context sApplicationContext;
    private static WeakReference<Activity> sTopActivity = new WeakReference<>(null);

    public static void onResume(Activity activity) {
        setTopActivity(activity);
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity.get() == activity) sTopActivity = new WeakReference<>(null);
    }

    /**
     * The stand-in starts no sign-in screen (see VKSdk.authorize), so no result is its own: it only
     * notes the activity.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        setTopActivity(activity);
    }

    /** The resumed activity the VK dialogs show on, or null. */
    public static Activity getTopActivity() {
        return sTopActivity.get();
    }

    /**
     * The application context: that of the last activity handed in, or before any (the app starts
     * the SDK from its first activity's onCreate) the running application's.
     */
    public static Context getApplicationContext() {
        if (sApplicationContext == null) {
            try {
                sApplicationContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException ignored) {
                // no application yet: callers get null, as before any activity
            }
        }
        return sApplicationContext;
    }

    private static void setTopActivity(Activity activity) {
        sTopActivity = new WeakReference<>(activity);
        sApplicationContext = activity.getApplicationContext();
    }
}
