package com.google.ads;

/**
 * Deprecated. See {@link com.google.android.gms.ads.AdRequest}.
 *
 * @deprecated
 */
@Deprecated
public final class AdRequest {
  /**
   * Private constructor keeps this holder of a single constant from being instantiated.
   */
  private AdRequest() {}

  // Same value as the matching constant in com.google.android.gms.ads.AdRequest.
  public static final String aVK = com.google.android.gms.ads.AdRequest.aWR;

}
