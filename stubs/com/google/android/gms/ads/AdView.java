/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), inflated from the
 * app's layouts: an ad service that needs Google Play services on a device. It shows nothing, and
 * each load reports "failed to load" (no fill) to its listener. See README, Stand-ins.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdUnitId = attrs == null ? null
                : attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "adUnitId");
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void loadAd(AdRequest request) {
        if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }
}
