/*
 * Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds): an ad service
 * that needs Google Play services on a device. See README, Stand-ins.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    /** Nothing to set up: no ad service is reached. */
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
