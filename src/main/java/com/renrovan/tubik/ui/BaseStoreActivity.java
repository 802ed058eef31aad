/*
 * Decides whether a screen shows ads or treats the user as having bought ad removal, and runs the
 * banner, interstitial and rewarded-video ads when it does not. Once a subclass sets its content
 * view, the stored "is_owned" flag either approves the sale at once or starts async billing setup;
 * a successful setup queries the inventory, and a found purchase or a finished purchase flow ends
 * in approveSale, while each failure falls back to loadAd. approveSale hides the banner, enables
 * downloads and persists the flag so later launches skip billing. onCreate must run before
 * setContentView because it assigns mApp.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.tools.Logger;

import java.util.Random;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class BaseStoreActivity extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Compared against the SKU of a finished purchase and of inventory records, and passed to
     * launchPurchaseFlow when buying.
     */
    protected static final String SKU_WITHOUT_AD = "no_advertisement";
    /**
     * Request code for the purchase flow; onActivityResult hands results to the billing helper,
     * which recognises its own.
     */
    private static final int RC_REQUEST = 10001;
    protected MusicApp mApp;
    /**
     * When false, displayInterstitial shows nothing; subclasses can switch full-screen ads off.
     */
    protected boolean mIsShowAdInFullScreen = true;
    /**
     * Counts banner openings in loadAd's listener, cycling 1, 2 and back to 0.
     */
    private int mTimerCount;
    private OpenIabHelper mIABHelper;
    /**
     * Set only by the setup callback; doSale reads it to decide whether a purchase can be launched
     * right away.
     */
    private boolean isIABHelperSetup = false;
    private CountDownTimer mTimer;
    private RewardedVideoAd mVideoAd;

    /**
     * A failure logs and shows ads, a purchase of SKU_WITHOUT_AD approves the sale and logs it,
     * and any other SKU also shows ads.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        complain("Error purchasing: " + result);
                        loadAd();
                    } else if (purchase.getSku().equals(SKU_WITHOUT_AD)) {
                        approveSale();
                        Logger.purchase(mApp, purchase);
                    } else
                        loadAd();
                }
            };
    private InterstitialAd interstitial;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Logger.debug(this, "Query inventory finished.");

            // onDestroy sets mIABHelper to null, so a query result arriving after it shows ads
            // instead of touching the disposed helper.
            if (mIABHelper == null)
                loadAd();
            else if (result.isFailure()) {
                // Response 7: the item is already owned
                if (result.getResponse() == 7)
                    approveSale();
                else {
                    complain("Error purchasing: " + result);
                    loadAd();
                }
            } else {
                Logger.debug(this, "Query inventory was successful.");
                Purchase withoutAdvPurchase = inventory.getPurchase(SKU_WITHOUT_AD);
                // check treats any non-null purchase record for the SKU as owned.
                check(withoutAdvPurchase);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // mApp must be set before getIsFullScreen below and before a subclass calls
        // setContentView.
        initAppValue();
        // Window features have to be requested before the content is added, which is why both
        // calls come before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (mApp.getIsFullScreen())
            hideSystemTitleBar();
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs only while ad removal is not owned; because onRewardedVideoAdLoaded calls
     * showRewardedVideo, the video loaded here is shown as soon as it arrives.
     */
    private void initVideoAd() {
        // Initialize the Google Mobile Ads SDK instance
        // with the publisher's application ID.
        if (!SettingsManager.isValue(mApp, "is_owned", false)) {
            MobileAds.initialize(this, getString(R.string.app_id));

            mVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mVideoAd.setRewardedVideoAdListener(this);

            // Create an ad request.
            loadRewardedVideoAd();
        }
    }

    private void loadRewardedVideoAd() {
        mVideoAd.loadAd(getString(R.string.publisher_video_ad_id),
                new AdRequest.Builder().build());
    }

    private void showRewardedVideo() {
        // Ownership is checked again because a purchase may have completed while the video was
        // loading.
        if (!SettingsManager.isValue(mApp, "is_owned", false) && mVideoAd != null && mVideoAd.isLoaded())
            mVideoAd.show();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Watching a video only hides the banner of this activity instance; it does not set
        // "is_owned".
        hideAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (mVideoAd != null) {
            showRewardedVideo();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    protected void onResume() {
        // The video ad exists only after initVideoAd ran, so lifecycle forwarding is skipped until
        // then.
        if (mVideoAd != null) {
            mVideoAd.resume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mVideoAd != null) {
            mVideoAd.pause(this);
        }
        super.onPause();
    }

    public void hideSystemTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        if (SettingsManager.isValue(mApp, "is_owned", false))
            approveSale();
        else
            initAndCheckStore();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (SettingsManager.isValue(mApp, "is_owned", false))
            approveSale();
        else
            initAndCheckStore();
    }

    protected void initAppValue() {
        if (mApp == null)
            mApp = (MusicApp) getApplication();
    }

    /**
     * Builds a new helper on each call (doSale may call it again) with the store keys and starts
     * the async setup; results arrive in the listener below.
     */
    private void initAndCheckStore() {
        String yandexPublicKey = "YOUR_YANDEX_STORE_PUBLIC_KEY";
        String googlePublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
        OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder();
        builder.addStoreKey("com.yandex.store", yandexPublicKey);
        // The Google Play key is added only when isInGooglePublic returns false.
        if (!mApp.isInGooglePublic())
            builder.addStoreKey("com.google.play", googlePublicKey);

        mIABHelper = new OpenIabHelper(this, builder.build());
        mIABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    if (mIABHelper == null)
                        loadAd();
                    else {
                        isIABHelperSetup = true;
                        mIABHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                } else {
                    isIABHelperSetup = false;
                    complain("Problem setting up in-app billing: " + result);
                    loadAd();
                }

            }
        });
    }

    /**
     * onPurchased fires only on the first transition, since the flag is read before it is written;
     * later launches reach approveSale through setContentView without triggering it.
     */
    private void approveSale() {
        hideAd();
        mApp.setCanDownload(true);
        if (!SettingsManager.isValue(mApp, "is_owned", false))
            onPurchased();
        SettingsManager.setValue(mApp, "is_owned", true);
    }

    protected void onPurchased() {
    }

    private void check(Purchase withoutAvdPurchase) {
        boolean isPurchased = false;
        if (withoutAvdPurchase != null)
            isPurchased = true;
        Logger.debug(this, "ADV is " + (isPurchased ? "with" : "without"));
        if (isPurchased)
            approveSale();
        else
            loadAd();
        Logger.debug(this, "Initial inventory query finished; enabling main UI.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results go to the helper first and reach super only when it did not handle them;
        // exceptions are logged and swallowed.
        try {
            if (mIABHelper != null)
                if (!mIABHelper.handleActivityResult(requestCode, resultCode, data))
                    super.onActivityResult(requestCode, resultCode, data);
                else
                    Logger.debug(this, "onActivityResult handled by IABUtil.");
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    protected void complain(String message) {
        Logger.error(this, "**** Trivial Error: " + message);
    }

    @Override
    protected void onDestroy() {
        // Nulling the helper makes late billing callbacks take their null branch and fall back to
        // loadAd.
        if (mIABHelper != null)
            mIABHelper.dispose();
        mIABHelper = null;
        if (mVideoAd != null) {
            mVideoAd.destroy(this);
        }
        // Cancelling stops a pending re-show from touching the banner after the activity is gone.
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;

        super.onDestroy();
    }

    protected void hideAd() {
        AdView adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Only makes an existing banner visible when not owned; it does not request an ad.
     */
    protected void showSmartAd() {
        AdView adView = findViewById(R.id.adView);

        boolean isAdv = !SettingsManager.isValue(this, "is_owned", false);

        if (adView != null && isAdv) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void doSale() {
        try {
            // Purchases are offered only when installed from a recognised store; otherwise a toast
            // explains why.
            if (isItInstalledFromMarket())
                if (mIABHelper != null && isIABHelperSetup)
                    launchPurchase();
                else {
                    initAndCheckStore();
                    // Give the billing setup time to finish before launching the purchase
                    new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if (isIABHelperSetup)
                                launchPurchase();
                        }
                    }.start();
                }
            else
                Toast.makeText(this, R.string.install_from_market, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Logger.error(this, ex);
        }


    }

    private void launchPurchase() {
        mIABHelper.launchPurchaseFlow(this, SKU_WITHOUT_AD, RC_REQUEST,
                mPurchaseFinishedListener);
    }

    /**
     * The installer name is lower-cased and matched against three store package names; a null
     * installer, as for a sideloaded app, gives false.
     */
    private boolean isItInstalledFromMarket() {
        boolean result = false;
        String installer = getPackageManager()
                .getInstallerPackageName(getPackageName());
        if (installer != null) {
            installer = installer.toLowerCase();
            if (installer.compareTo("com.android.vending") == 0 ||
                    installer.compareTo("com.google.play") == 0 || installer.compareTo("com.yandex.store") == 0
                    )
                result = true;
        }
        return result;
    }

    /**
     * Does nothing when the layout has no adView.
     */
    protected void loadAd() {
        final AdView adView = findViewById(R.id.adView);
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                // The banner hides when opened. First opening: count 1, banner back after 60000 ms
                // and full-screen ads start loading. Second: count resets to 0, banner hidden 9
                // minutes (540000 ms), the action is logged, a full-screen ad shows and downloads
                // are enabled.
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    adView.setVisibility(View.GONE);
                    mTimerCount++;

                    if (mTimerCount == 2) {
                        mTimerCount = 0;
                        startTimer(adView, 60000 * 9);
                        logAdAction(adView);
                        displayInterstitial();
                        mApp.setCanDownload(true);
                    } else {
                        // In this branch mTimerCount is always 1, so the delay is 60000 ms.
                        long minutes = mTimerCount * 60000;
                        startTimer(adView, minutes);
                        createFullscreenAds();
                    }
                }
            });
            adView.loadAd(adRequest);
            checkAndLoadInterstitial();
        }
    }

    /**
     * Counter persists across launches and rises once per loadAd: calls 1 to 6 store 1 to 6, the
     * seventh reads 6, shows a full-screen ad and resets to 0.
     */
    private void checkAndLoadInterstitial() {
        int count = SettingsManager.getInt(mApp, "interestial_count_ad", 0);
        if (count > 5) {
            createFullscreenAds();
            displayInterstitialSafe();
            SettingsManager.setValue(mApp, "interestial_count_ad", 0);
        } else {
            count++;
            SettingsManager.setValue(mApp, "interestial_count_ad", count);
        }
    }

    /**
     * Retries used by displayInterstitialSafe; displayInterstitial resets it to 0.
     */
    private int mInterstitialTryCount = 0;

    /**
     * Checks every 2000 ms and retries while the interstitial is still loading, at most three
     * times; at 2, 4 and 6 s the count goes to 1, 2, 3, and at 8 s it shows regardless.
     */
    private void displayInterstitialSafe() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (interstitial != null) {
                    if (interstitial.isLoading() && mInterstitialTryCount < 3) {
                        mInterstitialTryCount++;
                        displayInterstitialSafe();
                    } else
                        displayInterstitial();
                }
            }
        }, 2000);
    }

    private void logAdAction(AdView adView) {
        Logger.action(mApp, getString(R.string.action_hide_ad),
                getString(R.string.category_ad), adView.getAdUnitId());
    }

    /**
     * Cancelling the previous timer keeps a single pending re-show of the banner.
     */
    private void startTimer(final AdView adView, long millisInFuture) {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                adView.setVisibility(View.VISIBLE);
            }
        };
        mTimer.start();
    }

    /**
     * Replaces the interstitial with a fresh one each call and also loads a rewarded video, which
     * shows itself once loaded.
     */
    public void createFullscreenAds() {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.publisher_interstitial_id));


        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitial.loadAd(adRequest);
        initVideoAd();
    }

    public void displayInterstitial() {
        mInterstitialTryCount = 0;
        if (mIsShowAdInFullScreen) {
            // Randomly pick between the interstitial and the rewarded video
            Random random = new Random();
            // Even values from 0 to 99 pick the interstitial, shown only if loaded; odd values, or
            // no interstitial, pick the video if it is loaded.
            int variant = random.nextInt(100);
            if (interstitial != null && variant % 2 == 0) {
                if (interstitial.isLoaded())
                    interstitial.show();
            } else if (mVideoAd.isLoaded()) {
                mVideoAd.show();
            }
        }
    }
}
