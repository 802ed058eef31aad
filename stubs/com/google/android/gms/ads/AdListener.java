/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): an ad service that needs
 * Google Play services on a device. The stand-in AdView only ever calls onAdFailedToLoad. See
 * README, Stand-ins.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
