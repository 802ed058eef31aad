/*
 * Stand-in for OpenIAB's Inventory (org.onepf.oms.appstore.googleUtils): a billing service. The
 * stand-in store answers unpaid: its inventory owns no purchase. See README, Stand-ins.
 */
package org.onepf.oms.appstore.googleUtils;

public class Inventory {

    /** The purchase of the given item, or null: nothing is ever owned here. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
