/*
 * Stand-in for OpenIAB's billing helper (org.onepf.oms.OpenIabHelper with its Options): a billing
 * service. It always answers unpaid: setup succeeds, the inventory owns nothing, and a purchase
 * fails with "billing unavailable". Nothing in the main code can make it answer paid. See README,
 * Stand-ins.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OpenIabHelper {
    /** Billing response codes. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Options mOptions;

    public OpenIabHelper(Context context, Options options) {
        mOptions = options;
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK,
                "Setup successful, stores: " + mOptions.storeKeys.keySet()));
    }

    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   IabHelper.OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable: cannot buy " + sku), null);
    }

    /** The stand-in starts no purchase screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing to release: no billing service is bound. */
    public void dispose() {
    }

    public static class Options {
        /** Public keys of the stores, by store name. */
        final Map<String, String> storeKeys;

        private Options(Map<String, String> storeKeys) {
            this.storeKeys = Collections.unmodifiableMap(storeKeys);
        }

        public static class Builder {
            private final Map<String, String> mStoreKeys = new HashMap<>();

            public Builder addStoreKey(String storeName, String publicKey) {
                mStoreKeys.put(storeName, publicKey);
                return this;
            }

            public Options build() {
                return new Options(new HashMap<>(mStoreKeys));
            }
        }
    }
}
