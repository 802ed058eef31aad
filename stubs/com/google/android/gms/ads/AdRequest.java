/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): an ad service that needs
 * Google Play services on a device. A plain request; the stand-in ads never load. See README,
 * Stand-ins.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** Error code that the stand-in ads report: no ad was served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
