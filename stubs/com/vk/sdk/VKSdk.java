/*
 * Stand-in for the VK SDK's older login API (com.vk.sdk.VKSdk: initialize(listener, appId[, token]),
 * instance(), authorize, isLoggedIn, logout), which VK SDK 1.6.9 no longer has. It replaces 1.6.9's
 * VKSdk (build/resources.sh leaves the jar's copy off the class path) and keeps the members that
 * 1.6.9's own classes call: getAccessToken (VKShareDialogDelegate), getApiVersion and
 * notifySdkAboutApiError (VKRequest). The token is kept as 1.6.9 keeps it: VKAccessToken's current
 * token, which VKRequest and VKHttpClient read.
 *
 * VK's web sign-in is a sign-in service that can't be had here: authorize() reports to the listener
 * that no token was given, so the app's own paths (its password grant, VKDirectAuthTask) run.
 *
 * Left out: the members only 1.6.9's VKServiceActivity (customInitialize, wakeUpSession,
 * isCustomInitialize, getsCurrentAppId, processActivityResult) and VKAccessTokenTracker
 * (addVKTokenTracker, removeVKTokenTracker) call. The app's manifest does not declare
 * VKServiceActivity and the app uses no VKAccessTokenTracker, so neither runs.
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

public class VKSdk {
    /** VK API error codes that the listener is told about. */
    private static final int API_ERROR_AUTH_FAILED = 5;
    private static final int API_ERROR_CAPTCHA = 14;

    private static volatile VKSdk sInstance;

    private final VKSdkListener mListener;
    private final String mAppId;

    private VKSdk(VKSdkListener listener, String appId) {
        mListener = listener;
        mAppId = appId;
    }

    /** The SDK set up by the last initialize call, or null before it. */
    public static VKSdk instance() {
        return sInstance;
    }

    public static void initialize(VKSdkListener listener, String appId) {
        sInstance = new VKSdk(listener, appId);
    }

    /** Sets the SDK up and makes token the current token that requests are signed with. */
    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        initialize(listener, appId);
        VKAccessToken.replaceToken(VKUIHelper.getApplicationContext(), token);
    }

    public static void authorize(String[] scope) {
        authorize(scope, false, false);
    }

    /**
     * Starts VK's web sign-in for appId with the given scope. That service can't be reached here,
     * so the listener is told that no token was given.
     */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        final VKSdk sdk = sInstance;
        if (sdk == null || sdk.mListener == null) return;
        final VKError error = new VKError(VKError.VK_CANCELED);
        error.errorMessage = "VK web sign-in is not available (app " + sdk.mAppId + ")";
        runOnMain(new Runnable() {
            @Override
            public void run() {
                sdk.mListener.onAccessDenied(error);
            }
        });
    }

    public static VKAccessToken getAccessToken() {
        return VKAccessToken.currentToken();
    }

    public static boolean isLoggedIn() {
        VKAccessToken token = getAccessToken();
        return token != null && !token.isExpired();
    }

    /** Drops the current token. */
    public static void logout() {
        VKAccessToken.replaceToken(VKUIHelper.getApplicationContext(), null);
    }

    public static String getApiVersion() {
        return VKSdkVersion.DEFAULT_API_VERSION;
    }

    /**
     * Called by VKRequest for each API error, before it attaches the request to the error. The
     * listener is told on the main thread, by when error.request is set.
     */
    public static void notifySdkAboutApiError(final VKError apiError) {
        final VKSdk sdk = sInstance;
        if (sdk == null || sdk.mListener == null || apiError == null) return;
        if (apiError.errorCode == API_ERROR_CAPTCHA) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    sdk.mListener.onCaptchaError(apiError);
                }
            });
        } else if (apiError.errorCode == API_ERROR_AUTH_FAILED) {
            final VKAccessToken token = getAccessToken();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    sdk.mListener.onTokenExpired(token);
                }
            });
        }
    }

    private static void runOnMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
