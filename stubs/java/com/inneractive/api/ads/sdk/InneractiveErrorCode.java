// Stand-in for the Inneractive ad SDK (ads, not served): why an ad request ended without an ad.
package com.inneractive.api.ads.sdk;

public enum InneractiveErrorCode {
    NO_FILL,
    SDK_NOT_INITIALIZED
}
