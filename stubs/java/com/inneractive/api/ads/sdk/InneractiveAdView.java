// Stand-in for the Inneractive ad SDK (ads, not served): a banner view that a load fills with a plain placeholder ad
// (a solid shape with the word "Ad"); not set up, or told to (InneractiveAdManager.setNoFillForTest), a load ends in an error.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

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
     * Reports the outcome on the main thread, like a network answer would arrive: the placeholder ad
     * shown in this view, or why there is none.
     */
    public void loadAd() {
        final InneractiveErrorCode result = !InneractiveAdManager.isInitialized() ? InneractiveErrorCode.SDK_NOT_INITIALIZED
                : InneractiveAdManager.isFilling() ? null : InneractiveErrorCode.NO_FILL;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (result != null) {
                    listener.inneractiveBannerFailed(InneractiveAdView.this, result);
                    return;
                }
                removeAllViews();
                TextView ad = placeholder(getContext());
                int height = (int) (50 * getResources().getDisplayMetrics().density);
                addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
                listener.inneractiveBannerLoaded(InneractiveAdView.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    /** The placeholder ad a load shows: a green shape with the word "Ad". */
    static TextView placeholder(Context context) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        ad.setGravity(Gravity.CENTER);
        return ad;
    }
}
