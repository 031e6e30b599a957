package com.ixbeto.glideapp.managers;

import android.content.Context;

import androidx.collection.SparseArrayCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.ixbeto.glideapp.Utils.SystemInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Load and manage banner ads for the thread list. Placements are ordered from the lowest to the
 * highest priority; loading starts at the highest one and falls back to the next lower one when a
 * load fails. Ads are served highest priority first.
 */
public class FBNativeBannerAdsManager {

  /**
   * The list position is the priority: index 0 is the lowest, the last index the highest.
   * Reordering changes which placement loads first and how fallbacks run.
   */
  public static List<String> PLACEMENT_IDS = Arrays.asList(
    SystemInfo.getRemoteString("ad_fb_thread_list_banner_low","YOUR_FB_PLACEMENT_ID_LOW"),
    SystemInfo.getRemoteString("ad_fb_thread_list_banner_medium","YOUR_FB_PLACEMENT_ID_MEDIUM"),
    SystemInfo.getRemoteString("ad_fb_thread_list_banner_high","YOUR_FB_PLACEMENT_ID_HIGH"));

  //finished load attempts and successful loads, by placement priority
  private int[] attemptCounts = new int[PLACEMENT_IDS.size()];
  /**
   * Both arrays are indexed by placement position.
   */
  private int[] loadedCounts = new int[PLACEMENT_IDS.size()];
  //ads already served, by adapter position
  private SparseArrayCompat<NativeBannerAd> adCache = new SparseArrayCompat<>(10);
  private AdLoadedListener loadedListener;
  private Context context;
  private int targetCount;

  //loaded ads not yet served, highest priority first
  private PriorityQueue<NativeBannerAd> readyAds;
  //every loaded ad, used to refill readyAds once all highest priority attempts are done
  private PriorityQueue<NativeBannerAd> allAds;
  private Comparator<NativeBannerAd> placementComparator = new Comparator<NativeBannerAd>() {
    @Override
    public int compare(NativeBannerAd adA, NativeBannerAd adB) {
      int positionA = PLACEMENT_IDS.indexOf(adA.getPlacementId());
      int positionB = PLACEMENT_IDS.indexOf(adB.getPlacementId());
      // A higher placement index sorts first; a placement not in the list gets -1 and sorts last.
      return positionB - positionA;
    }
  };

  private NativeAdListener adListener = new NativeAdListener() {

    @Override
    public void onMediaDownloaded(Ad ad) {
      // Native ad finished downloading all assets
    }

    @Override
    public void onError(Ad ad, AdError error) {
      // Native ad failed to load, so try the next lower priority placement
      int index = PLACEMENT_IDS.indexOf(ad.getPlacementId());
      // The SDK's fallback (its ad code could not be loaded) reports an ad of no placement: nothing to retry.
      if (index < 0) {
        return;
      }
      // A failure counts as a finished attempt. Index 0 has no lower placement, so failures there
      // end the chain.
      attemptCounts[index]++;
      if (index > 0) {
        int nextAdIndex = index - 1;
        loadAd(nextAdIndex);
        // Notifies once every attempt on this placement has finished and the next lower one
        // already has an ad.
        if (attemptCounts[index] == targetCount && loadedCounts[nextAdIndex] > 0) {
          loadedListener.onAdsLoaded();
        }
      }
    }

    @Override
    public void onAdLoaded(Ad ad) {
      // Native ad is loaded and ready to be displayed
      readyAds.add((NativeBannerAd) ad);
      allAds.add((NativeBannerAd) ad);
      int index = PLACEMENT_IDS.indexOf(ad.getPlacementId());
      attemptCounts[index]++;
      loadedCounts[index]++;
      // index + 1 is read only when index isn't the last, so it stays in range.
      if (index == PLACEMENT_IDS.size() - 1 ||
          attemptCounts[index + 1] == targetCount) {
        //notify only for the highest priority or once the next higher priority is done trying
        loadedListener.onAdsLoaded();
      }
    }

    @Override
    public void onAdClicked(Ad ad) {
      // Native ad was clicked
    }

    @Override
    public void onLoggingImpression(Ad ad) {
      // Native ad impression
    }
  };

  /**
   * Constructor takes in the context and the number of ads to load, which is the number of ad
   * positions shown at the same time.
   */
  public FBNativeBannerAdsManager(Context context, int targetCount, AdLoadedListener loadListener) {
    this.context = context;
    this.targetCount = targetCount;
    this.loadedListener = loadListener;
    //initialize our priority queue for checking the ads by priority
    readyAds = new PriorityQueue<>(this.targetCount, placementComparator);
    // targetCount is only the initial capacity; both queues grow as needed.
    allAds = new PriorityQueue<>(this.targetCount, placementComparator);
  }

  private void loadAd(int index) {
    NativeBannerAd nativeBannerAd = new NativeBannerAd(context, PLACEMENT_IDS.get(index));
    //make a request to load the ad into our variable
    nativeBannerAd.loadAd(nativeBannerAd.buildLoadAdConfig().withAdListener(adListener).build());
  }

  /**
   * Get the ad for the given position in the list. If no ad has been loaded yet or all loaded ads
   * were already served, null is returned.
   */
  public synchronized NativeBannerAd getAd(int position) {
    NativeBannerAd ad = adCache.get(position, null);
    if (ad == null) {
      if (allAds.isEmpty()) {
        return null;
      }
      //all highest priority attempts are done and nothing is left, so serve the loaded ads again
      if (readyAds.isEmpty() && attemptCounts[PLACEMENT_IDS.size() - 1] == targetCount) {
        readyAds.addAll(allAds);
      }
      if (!readyAds.isEmpty()) {
        ad = readyAds.poll();
        // Caching by position gives a position the same ad on every call.
        adCache.put(position, ad);
      }
    }
    return ad;
  }

  /**
   * Starts loading ads from the highest priority placement.
   */
  public void preloadAds() {
    // Issues targetCount requests on the highest placement; each failure issues one request on the
    // next lower one.
    for (int i = 0; i < targetCount; i++) {
      loadAd(PLACEMENT_IDS.size()-1);
    }
  }

  public interface AdLoadedListener {
    public void onAdsLoaded();
  }

}
