/*
 * Shows Appnext ads from a base activity, gated by the app's remote settings and premium status.
 * onCreate registers a listener and asks the MusicApp for remote settings; whether that fetch
 * succeeds or fails, init runs, as long as the activity is still alive. init sets up Appnext,
 * loads one native ad into a banner in the layout, and on every seventh init shows a full-screen
 * ad. The full-screen ad is picked at random as an interstitial or a video.
 */
package com.renrovan.tubik.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.tools.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class BaseAppNextActivity extends AppCompatActivity {
    protected MusicApp mApp;
    AQuery aq;
    /**
     * The native ad from the last onAdsLoaded; the banner's click and privacy handlers report
     * against this instance.
     */
    AppnextAd ad;
    AppnextAPI appnextAPI;
    /**
     * Set in onDestroy so that a remote-settings callback arriving after destruction does not
     * start ads on a dead activity.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        aq = new AQuery(this);


        // mApp must be set before the next line, which registers the listener on it.
        initAppValue();
        mApp.setOnRemoteConfigListener(remoteConfigListener(this));
        mApp.tryGetRemoteSettings();

        super.onCreate(savedInstanceState);
    }

    /**
     * Static and holding only a WeakReference, so the listener kept by MusicApp does not stop a
     * finished activity from being garbage collected.
     */
    private static MusicApp.OnRemoteConfigGet remoteConfigListener(BaseAppNextActivity activity) {
        final WeakReference<BaseAppNextActivity> ref = new WeakReference<BaseAppNextActivity>(activity);
        return new MusicApp.OnRemoteConfigGet() {
            @Override
            public void onGet() {
                BaseAppNextActivity a = ref.get();
                // Success and failure both call init, so ads are set up even when the remote
                // settings could not be fetched, using whatever values MusicApp already holds.
                if (a != null && !a.mDestroyed) a.init();
            }

            @Override
            public void onFailed() {
                BaseAppNextActivity a = ref.get();
                if (a != null && !a.mDestroyed) a.init();
            }
        };
    }

    private void init() {
        // Both conditions come from MusicApp; when either is false, the Appnext SDK is never
        // initialised and no ad is requested.
        if (mApp.isUseAppNext() && mApp.isNotPremium()) {
            Appnext.init(this);
            initAppNext();
            checkAndLoadRandomFullscreenAd();
        }
    }

    private void checkAndLoadRandomFullscreenAd() {
        // The persisted counter makes the gate survive restarts. Starting from 0, the calls that
        // read 0 to 5 only raise it to 6; the seventh call reads 6, shows an ad and resets it to
        // 0.
        int interstitialSkipCount = SettingsManager.getInt(mApp, "interestial_count_ad", 0);
        if (interstitialSkipCount > 5) {
            try {
                displayInterstitialOrVideo();
                // The reset comes after the display call, so if displaying throws, the counter
                // stays above 5 and the next init tries again.
                SettingsManager.setValue(mApp, "interestial_count_ad", 0);
            } catch (Exception ex) {
                Logger.error(this, ex);
            }
        } else {
            interstitialSkipCount++;
            SettingsManager.setValue(mApp, "interestial_count_ad", interstitialSkipCount);
        }
    }

    private void displayInterstitialOrVideo() {
        Random r = new Random();
        // An even or odd draw from 0 to 99 gives a 50/50 choice between the interstitial and the
        // video.
        int variant = r.nextInt(100);
        if (variant % 2 == 0) {
            displayAppNextInterstitial();
        } else
            displayVideoFullscreenAd();
    }

    private void displayVideoFullscreenAd() {
        final FullScreenVideo fullscreen_ad = new FullScreenVideo(BaseAppNextActivity.this, "YOUR_APPNEXT_PLACEMENT_ID");
        fullscreen_ad.setOnAdLoadedCallback(new OnAdLoaded() {
            @Override
            public void adLoaded() {
                // showAd runs only from the loaded callback, so the video appears once its content
                // is ready; on error it is only logged.
                fullscreen_ad.showAd();

            }
        });

        fullscreen_ad.setShowClose(true);
        fullscreen_ad.setBackButtonCanClose(true);

        fullscreen_ad.setOnAdErrorCallback(new OnAdError() {
            @Override
            public void adError(String error) {
                logError(error);
            }
        });
        fullscreen_ad.loadAd();

    }

    /**
     * Same load-then-show flow as the video ad, but without setShowClose.
     */
    private void displayAppNextInterstitial() {

        final Interstitial intAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
        intAd.setBackButtonCanClose(true);
        intAd.setOnAdLoadedCallback(new OnAdLoaded() {
            @Override
            public void adLoaded() {
                intAd.showAd();

            }
        });
        intAd.setOnAdErrorCallback(new OnAdError() {
            @Override
            public void adError(String error) {
                logError(error);
            }
        });
        intAd.loadAd();
    }

    /**
     * Maps the two SDK error strings it knows to short log messages and logs any other string
     * verbatim.
     */
    private void logError(String error) {
        switch (error) {
            case "No Ads":
                Logger.debug("appnext", "no ads");
                break;
            case "Connection Error":
                Logger.debug("appnext", "connection problem");
                break;
            default:
                Logger.debug("appnext", "other error: " + error);
                break;
        }

    }

    private void initAppNext() {
        appnextAPI = new AppnextAPI(this, "YOUR_APPNEXT_PLACEMENT_ID");
        appnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onError(String error) {
                // Hides the banner only in layouts that contain it; activities without the banner
                // view just log the error.
                if (findViewById(R.id.appNextBanner) != null)
                    BaseAppNextActivity.this.findViewById(R.id.appNextBanner).setVisibility(View.GONE);
                logError(error);
            }

            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                // Takes the first ad in the list; the request below asks for one.
                ad = ads.get(0);
                // The premium check is repeated here, so the banner stays hidden if premium status
                // changed while the ad was loading.
                if (mApp.isNotPremium() && findViewById(R.id.appNextBanner) != null) {
                    findViewById(R.id.appNextBanner).setVisibility(View.VISIBLE);

                        BaseAppNextActivity.this.findViewById(R.id.banner_view).setVisibility(View.VISIBLE);
                        aq.find(R.id.icon).image(ad.getImageURL());
                        ((TextView) findViewById(R.id.title)).setText(ad.getAdTitle());
                        ((TextView) findViewById(R.id.rating)).setText(ad.getStoreRating());
                        ((Button) BaseAppNextActivity.this.findViewById(R.id.install)).setText(ad.getButtonText());
                    findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appnextAPI.adClicked(ad);
                        }
                    });
                    findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appnextAPI.privacyClicked(ad);
                        }
                    });
                    // The impression is reported only after the banner has been filled and made
                    // visible.
                    appnextAPI.adImpression(ad);
                }
            }
        });
        // Requests a single ad, which is all onAdsLoaded uses.
        appnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }


    /**
     * Assigns only when mApp is still null, so a value that is already set is kept.
     */
    protected void initAppValue() {
        if (mApp == null) {
            mApp = (MusicApp) getApplication();
        }
    }


    @Override
    protected void onDestroy() {
        // The flag is set before the SDK is released, so any listener callback that arrives
        // afterwards skips init.
        mDestroyed = true;
        if (appnextAPI != null)
            appnextAPI.finish();
        super.onDestroy();
    }
}
