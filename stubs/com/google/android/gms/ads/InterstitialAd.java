/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): an ad service that
 * needs Google Play services on a device. Loads get no ad, so it is never loading nor loaded and
 * show() has nothing to show. See README, Stand-ins.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** Asks for an ad for the unit; none is served here. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; none ever is. */
    public void show() {
    }
}
