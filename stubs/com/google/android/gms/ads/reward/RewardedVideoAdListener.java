/*
 * Stand-in for Google Mobile Ads' RewardedVideoAdListener (com.google.android.gms.ads.reward): an
 * ad service that needs Google Play services on a device. The stand-in RewardedVideoAd only ever
 * calls onRewardedVideoAdFailedToLoad. See README, Stand-ins.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();
}
