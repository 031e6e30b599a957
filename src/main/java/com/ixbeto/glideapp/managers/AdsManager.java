package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeAdsManager;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.DelayedTouchesLinearLayout;
import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.inneractive.api.ads.sdk.InneractiveUserConfig;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AdsManager {
    // Provider codes: 1 = Facebook, 2 = Inneractive
    protected int[] primaryProviders;
    private int[] nativeProviders;

    InneractiveAdView inneractiveBanner;
    AdView fbBanner;

    NativeAdsManager nativeAdsManager;

    boolean inneractiveBannerLoaded;
    WeakReference<ViewGroup> pendingGroup = new WeakReference<>(null);
    // Providers whose banner should be reloaded on the next refresh
    Set<Integer> failedProviders = new HashSet<>();
    private long lastRequestTime = 0;
    private boolean sdkInitialized = false;
    private InneractiveInterstitialView interstitialView;
    private InneractiveUserConfig userConfig;
    long lastAdLoadTime;

    /**
     * Order strings are mapped to codes in the order given. Unknown entries fall back to 1, so a
     * list like "FB,XX" becomes {1, 1}. Premium users get empty arrays, and populateAd then
     * returns false.
     */
    public AdsManager() {
        if (!PremiumManager.getInstance().isPremium()) {
            String[] stringArray = getAdPlatformOrder();
            primaryProviders = new int[stringArray.length];
            int i = 0;
            for (String s : stringArray) {
                if ("FB".equals(s)) primaryProviders[i] = 1;
                else if ("IN".equals(s)) primaryProviders[i] = 2;
                else primaryProviders[i] = 1;
                i++;
            }

            String[] nativeStringArray = getNativePlatformOrder();
            nativeProviders = new int[nativeStringArray.length];
            int j = 0;
            for (String s : nativeStringArray) {
                if ("FB".equals(s)) nativeProviders[j] = 1;
                else if ("IN".equals(s)) nativeProviders[j] = 2;
                else nativeProviders[j] = 1;
                j++;
            }
        } else {
            primaryProviders = new int[0];
            nativeProviders = new int[0];
        }
    }

    /**
     * The 1983 id check stops a group from ever getting two banners. The first view wins.
     */
    private void attachAdView(ViewGroup group, View view) {
        // 1983 is the id given to an attached banner view
        if (group.findViewById(1983) != null) {
            Utils.log("AdsManager", "internalPopulateView: already has an ad view, doing nothing", 0);
            return;
        }

        view.setId(1983);
        group.addView(view);
        group.setVisibility(View.VISIBLE);

        // Once a placement has been filled, a later load must not try to fill it again.
        pendingGroup.clear();
    }

    /**
     * 3600000 ms is one hour. lastAdLoadTime is set to 0 on error or destroy, which always makes
     * this false.
     */
    private boolean isAdFresh() {
        return System.currentTimeMillis() - lastAdLoadTime < 3600000L;
    }

    /**
     * Requests are throttled: calls within 30000 ms (30 s) of the last request, load callback or
     * initAds do nothing. A Facebook banner older than an hour is marked for reload before the
     * loop.
     */
    private void refreshAds() {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastRequestTime < 30000L) {
            return;
        }
        lastRequestTime = currentTime;

        if (fbBanner != null && !isAdFresh()) {
            failedProviders.add(1);
        }

        // Reloads every provider marked since the last refresh, then clears the set so each is
        // reloaded only once per refresh.
        for (Integer failedProvider : failedProviders) {
            switch (failedProvider) {
                case 1:
                    fbBanner.loadAd();
                    break;
                case 2:
                    inneractiveBanner.loadAd();
                    break;
            }
        }

        failedProviders.clear();
    }

    /**
     * A comma-separated list from SystemInfo. The default "FB" yields {1}.
     */
    String[] getAdPlatformOrder() {
        return SystemInfo.getString("ad_platform_order", "FB").split(",");
    }

    @NonNull
    String[] getNativePlatformOrder() {
        return SystemInfo.getString("native_ad_platform_order", "FB").split(",");
    }

    String getFbBannerPlacementId() {
        return SystemInfo.getString("ad_fb_discover_banner", "YOUR_FB_BANNER_PLACEMENT_ID");
    }

    @NonNull
    String getInneractiveSpotId() {
        return "YOUR_INNERACTIVE_BANNER_SPOT_ID";
    }

    /**
     * Sets up every provider named in either order list. The Inneractive SDK is initialised once
     * if provider 2 appears in either list, because both the banner and the interstitial need it.
     * Premium users have empty arrays here, so nothing is created.
     */
    public void initAds(final Context context) {
        Set<Integer> set = new HashSet<>();
        for (int i : primaryProviders) {
            set.add(i);
        }
        Set<Integer> nativeSet = new HashSet<>();
        for (int i : nativeProviders) {
            nativeSet.add(i);
        }

        if (set.contains(2) || nativeSet.contains(2)) {
            sdkInitialized = true;
            InneractiveAdManager.initialize(context);
            InneractiveAdManager.setLogLevel(Log.WARN);
        }

        if (set.contains(2)) {

            inneractiveBanner = new InneractiveAdView(context, getInneractiveSpotId(), InneractiveAdView.AdType.Banner);
            inneractiveBanner.setMediationName(InneractiveMediationName.OTHER);
            inneractiveBanner.setBannerAdListener(new InneractiveAdView.InneractiveBannerAdListener() {
                @Override
                public void inneractiveBannerFailed(InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode) {
                    Utils.log("AdsManager", "InneractiveListener.inneractiveBannerFailed() called with:  inneractiveErrorCode = [" + inneractiveErrorCode + "]", 3);

                    failedProviders.add(2);
                    inneractiveBannerLoaded = false;
                }

                @Override
                public void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView) {
                    inneractiveBannerLoaded = true;
                    // A banner that is already attached somewhere is left where it is.
                    if (inneractiveAdView.getParent() != null) {
                        return;
                    }

                    showPendingAd(inneractiveAdView);
                }

                @Override
                public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {

                }

                @Override
                public void inneractiveBannerClicked(InneractiveAdView inneractiveAdView) {

                }

                @Override
                public void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView) {

                }

                @Override
                public void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView) {

                }

                @Override
                public void inneractiveBannerResized(InneractiveAdView inneractiveAdView) {

                }

                @Override
                public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

                }
            });
            inneractiveBanner.loadAd();
        }
        if (set.contains(1)) {
            fbBanner = new AdView(context, getFbBannerPlacementId(), AdSize.BANNER_HEIGHT_50);
            AdView.AdViewLoadConfig config = fbBanner.buildLoadAdConfig()
                    .withAdListener(new AdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            Utils.log("AdsManager", "FacebookListener.onError() called with: , adError = [" +
                                    adError.getErrorMessage() + "]", 1);

                            failedProviders.add(1);
                            // Clearing the load time makes isAdFresh false, so populateAd stores
                            // the placement instead of attaching a failed banner.
                            lastAdLoadTime = 0;
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            lastAdLoadTime = System.currentTimeMillis();
                            showPendingAd(fbBanner);
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }
                    })
                    .build();
            fbBanner.loadAd(config);
        }

        if (nativeSet.contains(1)) {
            nativeAdsManager = new NativeAdsManager(context,
                    SystemInfo.getString("ad_fb_discover_large_native", "YOUR_FB_NATIVE_PLACEMENT_ID"), 2);
            nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                }

                @Override
                public void onAdError(AdError adError) {
                    Utils.log("AdsManager", "FacebookNativeAdsListener.onAdError() called with: adError = [" + adError.getErrorMessage() + "]", 3);
                }
            });

            // Request an ad from the network
            nativeAdsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
        }

        if (nativeSet.contains(2)) {
            initInterstitial(context);
        }

        // Counts initialisation as a request, so the first refreshAds waits the full 30 s.
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Called from load callbacks. Updating lastRequestTime here stops refreshAds from reloading
     * right after a load. The pending placement is left unfilled while a video session is active
     * and keeps waiting.
     */
    void showPendingAd(View view) {
        lastRequestTime = System.currentTimeMillis();

        if (pendingGroup.get() == null) {
            return;
        }
        if (VideoManager.getInstance().getVideoSession().isActive()) {
            return;
        }
        attachAdView(pendingGroup.get(), view);
    }

    /**
     * Resets the loaded flags so populateAd treats both banners as not ready. The SDK is torn down
     * only if initAds started it.
     */
    public void destroyAds() {
        if (inneractiveBanner != null) {
            inneractiveBanner.destroy();
            inneractiveBannerLoaded = false;
        }
        if (sdkInitialized) {
            sdkInitialized = false;
            InneractiveAdManager.destroy();
        }
        if (fbBanner != null) {
            fbBanner.destroy();
            lastAdLoadTime = 0;
        }
    }

    public boolean populateAd(ViewGroup placement){
        if (PremiumManager.getInstance().isPremium()) {
            Utils.log("AdsManager", "populateAd: Premium user, doing nothing", 0);
            return false;
        }

        if (primaryProviders.length == 0) {
            Utils.log("AdsManager", "populateAd: No Ad providers, doing nothing", 0);
            return false;
        }

        if (placement == null) {
            throw new IllegalArgumentException("placement must not be null");
        }
        if (placement.findViewById(1983) != null) {
            Utils.log("AdsManager", "populateAd: already has an ad view, doing nothing", 0);
            return false;
        }

        // With nothing ready, the placement is kept through a weak reference so the load callback
        // can fill it later. A discarded view is not kept alive.
        boolean hasReadyAds = isAdFresh() || inneractiveBannerLoaded;
        if (!hasReadyAds) {
            Utils.log("AdsManager", "populateAd: no ad loaded yet, storing reference for later", 0);
            pendingGroup = new WeakReference<>(placement);
            refreshAds();
            return false;
        }

        boolean added = false;

        for (int i = 0; i < primaryProviders.length; i++) {
            int provider = primaryProviders[i];
            switch (provider) {
                case 1:
                    if (isAdFresh()) {
                        if (fbBanner.getParent() == null) {
                            attachAdView(placement, fbBanner);
                            added = true;
                        }
                    }
                    break;

                case 2:
                    if (inneractiveBannerLoaded) {
                        if (inneractiveBanner.getParent() == null) {
                            attachAdView(placement, inneractiveBanner);
                            added = true;
                        }
                    }
                    break;
            }

            // Only the first provider in priority order that attaches wins. It is then marked for
            // reload so the next refresh fetches a replacement while this one is on screen.
            if (added) {
                failedProviders.add(provider);
                break;
            }
        }
        refreshAds();

        if (added) {
            Utils.log("AdsManager", "populateAd: provided an ad!", 0);
        } else {
            Utils.log("AdsManager", "populateAd: failed to provide an ad", 0);
        }

        return added;
    }

    /**
     * Any previous view with id 2017 is removed first, even for premium users, so an old ad never
     * stays behind.
     */
    public void populateNativeOrInterstitial(DelayedTouchesLinearLayout placement){
        // 2017 is the id given to an attached native or interstitial view
        View viewById = placement.findViewById(2017);
        if (viewById != null) {
            placement.removeView(viewById);
        }
        if (PremiumManager.getInstance().isPremium()) {
            Utils.log("AdsManager", "populateAd: Premium user, doing nothing", 0);
            return;
        }

        for (int provider : nativeProviders) {
            switch (provider) {
                case 1:
                    NativeAd nativeAd = nativeAdsManager.nextNativeAd();
                    if (nativeAd == null) {
                        // An empty queue triggers a new fetch, but this call falls through to the
                        // next provider in the list.
                        nativeAdsManager.loadAds();
                    }
                    if (nativeAd != null) {
                        Context context = placement.getContext();
                        Resources resources = context.getResources();
                        // Button color resource
                        int buttonBgAndStrokeColor = resources.getColor(2131099842);
                        NativeAdViewAttributes attributes = new NativeAdViewAttributes()
                                // Background color resource
                                .setBackgroundColor(resources.getColor(2131099866))
                                .setButtonTextColor(Color.WHITE)
                                .setButtonColor(buttonBgAndStrokeColor);

                        // Screens taller than 800 physical pixels get the 400 high layout. Others
                        // get 300.
                        boolean tallNativeAd = Resources.getSystem().getDisplayMetrics().heightPixels > 800;
                        NativeAdView.Type adViewType = tallNativeAd ? NativeAdView.Type.HEIGHT_400 : NativeAdView.Type.HEIGHT_300;
                        View adView = NativeAdView.render(context, nativeAd, adViewType, attributes);
                        adView.setId(2017);

                        // Touches on the placement are held back for 1500 ms after the ad appears,
                        // or 600000 ms (10 minutes) in debug mode.
                        int delay = GlideApplication.isDebugMode ? 600000 : 1500;
                        placement.setDelayedTouchesTimestamp(System.currentTimeMillis() + delay);
                        placement.addView(adView);
                        return;
                    }
                    break;

                case 2:
                    if (interstitialView != null && interstitialView.isReady()) {
                        interstitialView.setId(2017);
                        // The placement is stretched to fill its parent so the interstitial shows
                        // full size.
                        ViewGroup.LayoutParams viewGroupParams = placement.getLayoutParams();
                        viewGroupParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        viewGroupParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        placement.setLayoutParams(viewGroupParams);

                        placement.addView(interstitialView, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        // The shown interstitial stays in the layout. A new one is created and
                        // loaded here so the next call has one ready.
                        initInterstitial(placement.getContext());
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Always replaces interstitialView with a new instance. The user config is built once and
     * cached in userConfig only when a current user exists. Without a user, an empty config is
     * used and nothing is cached, so a later call retries.
     */
    private void initInterstitial(Context context) {
        interstitialView = new InneractiveInterstitialView(context, "YOUR_INNERACTIVE_INTERSTITIAL_SPOT_ID", true);
        InneractiveUserConfig config = userConfig;
        if (config == null) {
            GlideUser glideUser = GlideApplication.getCurrentUser();
            if (glideUser == null) {
                config = new InneractiveUserConfig();
            } else {
                userConfig = new InneractiveUserConfig();
                final short gender = glideUser.getGender();
                // Only codes 1 and 0 set a gender. Any other value leaves it unset.
                switch (gender) {
                    case 1:
                        userConfig.setGender(InneractiveUserConfig.Gender.FEMALE);
                        break;
                    case 0:
                        userConfig.setGender(InneractiveUserConfig.Gender.MALE);
                        break;
                }
                SharedPrefsManager sMan = SharedPrefsManager.getInstance();
                Calendar birthday = sMan.getBirthday();
                // A birthday equal to today is skipped. Age is the difference in calendar years
                // only, so a person whose birthday comes later this year counts one year older.
                if (!DateUtils.isToday(birthday.getTimeInMillis())) {
                    int age = Calendar.getInstance().get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
                    // Only ages 2 to 120 are passed on. Values outside that range leave the age
                    // unset.
                    if (age > 1 && age <= 120) {
                        userConfig.setAge(age);
                    }
                }
                config = userConfig;
            }
        }
        interstitialView.setUserParams(config);
        interstitialView.setInterstitialAdListener(new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
            @Override
            public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
                Utils.log("AdsManager", "inneractiveInterstitialFailed() called with: " +
                        "inneractiveInterstitialView = [" + inneractiveInterstitialView + "], " +
                        "inneractiveErrorCode = [" + inneractiveErrorCode + "]", 1);
            }

            @Override
            public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

            }
        });
        interstitialView.loadAd();
    }
}
