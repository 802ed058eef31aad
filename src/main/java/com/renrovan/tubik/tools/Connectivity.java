/*
 * Answers questions about the active network from ConnectivityManager: whether it is connected
 * Wi-Fi, connected mobile, or connected and fast. Every check returns false when there is no
 * active network.
 */
package com.renrovan.tubik.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind and speed of the active network.
 */
public class Connectivity {
    private static NetworkInfo getNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active; callers treat both as not
        // connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedWifi(Context ctx) {
        NetworkInfo info = getNetworkInfo(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context ctx) {
        NetworkInfo info = getNetworkInfo(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Wi-Fi, Ethernet, or a mobile network of 3G speed or better. */
    public static boolean isConnectedFast(Context ctx) {
        NetworkInfo info = getNetworkInfo(ctx);
        return info != null && info.isConnected() && isFast(info.getType(), info.getSubtype());
    }

    private static boolean isFast(int type, int subType) {
        // Any connected type other than mobile, such as Wi-Fi or Ethernet, counts as fast.
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (subType) {
            // These 2G-era subtypes and the unknown one are slow; every other mobile subtype,
            // including any not named here, falls to default and counts as fast. Example: EDGE
            // gives false, LTE true.
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
