// Stand-in for the Inneractive ad SDK (ads, not served): the mediation names an ad view can report.
package com.inneractive.api.ads.sdk;

public enum InneractiveMediationName {
    OTHER
}
