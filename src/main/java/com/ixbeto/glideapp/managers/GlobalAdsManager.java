/*
 * Drives the banner ad at the bottom of the app on top of AdsManager. A lazily created instance
 * calls initAds only when shouldHideAds allows ads. populateAd hides the banner layout, keeps an
 * existing one, or fills it through the base class and shows it only on success. Whether ads are
 * shown depends on configuration values from SystemInfo and the user's premium status.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;

/**
 * Wrapper class for interfacing with the ad APIs for global / sponsored ads at the bottom of the app
 */
public class GlobalAdsManager extends AdsManager {

    private static GlobalAdsManager instance = null;

    /**
     * Built once with the application context. Later calls return the same object whatever context
     * they pass.
     */
    public static GlobalAdsManager getInstance(Context context) {
        if( instance == null ) {
            instance = new GlobalAdsManager(context.getApplicationContext());
        }

        return instance;
    }

    private GlobalAdsManager(Context context) {
        if( !shouldHideAds() ) {
            initAds(context);
        }
    }

    @Override
    @NonNull
    String getInneractiveSpotId() {
        return "YOUR_INNERACTIVE_SPOT_ID";
    }

    @Override
    String getFbBannerPlacementId() {
        return "YOUR_FB_PLACEMENT_ID";
    }

    @Override
    @NonNull
    String[] getAdPlatformOrder() {
        // The config value is comma-separated; the default "FB" yields a one-element array ["FB"].
        return SystemInfo.getConfigString("cross_app_banner_order", "FB").split(",");
    }

    @Override
    @NonNull
    String[] getNativePlatformOrder() {
        // An empty array means no native ad platforms are tried.
        return new String[0];
    }

    @Override
    public boolean populateAd(ViewGroup bannerLayout) {
        boolean shouldHide = shouldHideAds();
        if( shouldHide ) {
            Utils.log("GlobalAdsManager", "populateAd: hiding banner ad (isPremium()=" +
                    PremiumManager.getInstance().isPremium() + ")", 0);
            bannerLayout.setVisibility(View.GONE);
            return false;
        } else if( bannerLayout.findViewById( 1983 ) != null ) {
            // The view has already been set up
            return true;
        }

        // The layout is shown only when the base class reports success, and hidden otherwise.
        boolean successful = super.populateAd(bannerLayout);
        bannerLayout.setVisibility(successful ? View.VISIBLE : View.GONE);
        return successful;
    }

    /**
     * Ads are shown only when primaryProviders is non-empty, both version strings are non-empty,
     * the current version is not greater than show_global_banner by String.compareTo, and the user
     * is not premium. For example, with the default "00", version "5.1" compares greater, so the
     * ads are hidden.
     */
    private boolean shouldHideAds() {
        if( primaryProviders.length != 0 ) {
            String showBannerVersion = SystemInfo.getConfigString("show_global_banner", "00");
            String currentVersionName = SystemInfo.getVersionName();

            boolean versionNotReached =
                    !(TextUtils.isEmpty(showBannerVersion) || TextUtils.isEmpty(currentVersionName)) &&
                    currentVersionName.compareTo(showBannerVersion) <= 0;

            if( versionNotReached ) {
                if( !PremiumManager.getInstance().isPremium() ) {
                    return false;
                }
            }
        }

        return true;
    }
}
