/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd (com.google.android.gms.ads.reward): an ad service
 * that needs Google Play services on a device. Each load reports "failed to load" (no fill) to the
 * listener, so it is never loaded and show() has nothing to show. See README, Stand-ins.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {
    private RewardedVideoAdListener mListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (mListener != null) mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; none ever is. */
    public void show() {
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    /** Drops the listener. */
    public void destroy(Context context) {
        mListener = null;
    }
}
