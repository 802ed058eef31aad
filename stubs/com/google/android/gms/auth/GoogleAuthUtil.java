/*
 * Stand-in for Google auth's GoogleAuthUtil (com.google.android.gms.auth): a sign-in service that
 * needs Google Play services on a device. No token can be had here, so getToken fails as it does
 * without Google Play services. See README, Stand-ins.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Google Play services are not available");
    }
}
