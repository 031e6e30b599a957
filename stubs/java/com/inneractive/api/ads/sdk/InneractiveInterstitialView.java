// Stand-in for the Inneractive ad SDK (ads, not served): an interstitial view that a load fills with a plain placeholder
// ad (a solid shape with the word "Ad") and makes ready; not set up, or told to (InneractiveAdManager.setNoFillForTest),
// a load ends in an error and it stays not ready.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InneractiveInterstitialView extends FrameLayout {

    public interface InneractiveInterstitialAdListener extends InneractiveAdListener {
        void inneractiveInterstitialFailed(InneractiveInterstitialView view, InneractiveErrorCode errorCode);

        void inneractiveInterstitialLoaded(InneractiveInterstitialView view);

        void inneractiveInterstitialShown(InneractiveInterstitialView view);

        void inneractiveInterstitialDismissed(InneractiveInterstitialView view);

        void inneractiveInterstitialClicked(InneractiveInterstitialView view);

        void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView view);
    }

    private final String spotId;
    private final boolean isVideo;
    private InneractiveUserConfig userParams;
    private InneractiveInterstitialAdListener listener;
    private boolean ready;

    public InneractiveInterstitialView(Context context, String spotId, boolean isVideo) {
        super(context);
        this.spotId = spotId;
        this.isVideo = isVideo;
    }

    public void setUserParams(InneractiveUserConfig userParams) {
        this.userParams = userParams;
    }

    public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = false;
        final InneractiveErrorCode result = !InneractiveAdManager.isInitialized() ? InneractiveErrorCode.SDK_NOT_INITIALIZED
                : InneractiveAdManager.isFilling() ? null : InneractiveErrorCode.NO_FILL;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    if (listener != null) {
                        listener.inneractiveInterstitialFailed(InneractiveInterstitialView.this, result);
                    }
                    return;
                }
                removeAllViews();
                TextView ad = InneractiveAdView.placeholder(getContext());
                addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ready = true;
                if (listener != null) {
                    listener.inneractiveInterstitialLoaded(InneractiveInterstitialView.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }
}
