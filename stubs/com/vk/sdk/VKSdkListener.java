/*
 * Stand-in for the VK SDK's older login listener (com.vk.sdk.VKSdkListener), which VK SDK 1.6.9 no
 * longer has. VKSdk (stand-in) calls it on the main thread. See README, Stand-ins.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {

    /** A request failed with a captcha (API error 14); error.request is the failed request. */
    void onCaptchaError(VKError captchaError);

    /** The current token was refused by the API (API error 5). */
    void onTokenExpired(VKAccessToken expiredToken);

    /** The sign-in did not give a token. */
    void onAccessDenied(VKError authorizationError);

    /** The sign-in gave a new token. */
    void onReceiveNewToken(VKAccessToken newToken);
}
