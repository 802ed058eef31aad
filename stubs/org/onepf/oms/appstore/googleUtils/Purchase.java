/*
 * Stand-in for OpenIAB's Purchase (org.onepf.oms.appstore.googleUtils): a billing service. The
 * stand-in store makes none: its inventory holds no purchase and its purchase flow fails. See
 * README, Stand-ins.
 */
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
    private String mSku;

    public String getSku() {
        return mSku;
    }
}
