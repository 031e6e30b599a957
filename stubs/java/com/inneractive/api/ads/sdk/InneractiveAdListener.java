// Stand-in for the Inneractive ad SDK (ads, not served): callbacks shared by banner and interstitial listeners.
package com.inneractive.api.ads.sdk;

public interface InneractiveAdListener {
    void inneractiveAdWillOpenExternalApp(InneractiveAdView adView);

    void inneractiveInternalBrowserDismissed(InneractiveAdView adView);
}
