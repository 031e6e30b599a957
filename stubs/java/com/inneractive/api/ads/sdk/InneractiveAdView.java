// Stand-in for the Inneractive ad SDK (ads, not served): an empty banner view; with no ad network every load ends in NO_FILL.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class InneractiveAdView extends FrameLayout {

    public enum AdType {
        Banner
    }

    public interface InneractiveBannerAdListener extends InneractiveAdListener {
        void inneractiveBannerFailed(InneractiveAdView adView, InneractiveErrorCode errorCode);

        void inneractiveBannerLoaded(InneractiveAdView adView);

        void inneractiveBannerClicked(InneractiveAdView adView);

        void inneractiveBannerCollapsed(InneractiveAdView adView);

        void inneractiveBannerExpanded(InneractiveAdView adView);

        void inneractiveBannerResized(InneractiveAdView adView);
    }

    private final String spotId;
    private final AdType adType;
    private InneractiveMediationName mediationName;
    private InneractiveBannerAdListener listener;
    private boolean destroyed;

    public InneractiveAdView(Context context, String spotId, AdType adType) {
        super(context);
        this.spotId = spotId;
        this.adType = adType;
    }

    public void setMediationName(InneractiveMediationName mediationName) {
        this.mediationName = mediationName;
    }

    public void setBannerAdListener(InneractiveBannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the outcome on the main thread, like a network answer would arrive.
     */
    public void loadAd() {
        final InneractiveErrorCode result = InneractiveAdManager.isInitialized()
                ? InneractiveErrorCode.NO_FILL : InneractiveErrorCode.SDK_NOT_INITIALIZED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.inneractiveBannerFailed(InneractiveAdView.this, result);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
