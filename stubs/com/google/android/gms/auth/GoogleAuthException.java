/*
 * Stand-in for Google auth's GoogleAuthException (com.google.android.gms.auth): a sign-in service
 * that needs Google Play services on a device. See README, Stand-ins.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
