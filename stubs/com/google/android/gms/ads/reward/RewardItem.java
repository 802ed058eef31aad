/*
 * Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.reward): an ad service that
 * needs Google Play services on a device. The app reads nothing from it, and the stand-in rewarded
 * video never rewards. See README, Stand-ins.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
