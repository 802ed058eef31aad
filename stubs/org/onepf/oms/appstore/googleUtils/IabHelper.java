/*
 * Stand-in for OpenIAB's IabHelper listeners (org.onepf.oms.appstore.googleUtils.IabHelper), which
 * the stand-in OpenIabHelper calls: a billing service. See README, Stand-ins.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabHelper {
    private IabHelper() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
