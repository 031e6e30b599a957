// Stand-in for the Inneractive ad SDK (ads, not served): an empty interstitial view; with no ad network it never becomes ready.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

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
        final InneractiveErrorCode result = InneractiveAdManager.isInitialized()
                ? InneractiveErrorCode.NO_FILL : InneractiveErrorCode.SDK_NOT_INITIALIZED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.inneractiveInterstitialFailed(InneractiveInterstitialView.this, result);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }
}
