/*
 * Feeds a view pager with one page per discovery card, taken from a static card list that every
 * adapter instance shares. setCards adopts a new result list and inserts ad cards at fixed spacing
 * into it. It also puts an enable-settings card at the front when discovery is not joined or
 * coarse location is not granted, and an end card last. The constructor and resetCards seed the
 * list with only these placeholders. getItem creates each page's fragment, keeps those of user and
 * ad cards by position, and prefetches avatars of the following cards.
 */
package com.ixbeto.glideapp;

import android.Manifest;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.DiscoverCardFragment;
import com.ixbeto.glideapp.managers.AdsManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.DiscoverCardObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

// Card types used here: 0 enable settings, 1 user, 2 end, 3 ad.
public class DiscoverCardFragmentAdapter extends FragmentStatePagerAdapter {
  /**
   * Static, so a new adapter sees the cards left by an earlier one, which is why the constructor
   * seeds only an empty list.
   */
  protected static ArrayList<DiscoverCardObject> cards = new ArrayList<>();
  AdsManager adsManager;
  private static Calendar boundaryDate = null;
  private View.OnClickListener clickListener;
  /**
   * Holds only user and ad card fragments, keyed by pager position; destroyItem drops them.
   */
  private HashMap<Integer, Fragment> fragmentsByPosition = new HashMap<>();

  /**
   * Last search results and when they arrived; kept for the main list while it is hidden, and
   * valid for the server's validity period (DiscoverActivity.refreshIntervalMs).
   */
  private static ArrayList<DiscoverCardObject> cachedResults = null;
  private static Calendar cachedAt = null;

  /**
   * Valid only while now is strictly before cachedAt plus the refresh interval. Results cached at
   * 10:00:00 with a 60000 ms interval stay valid until just before 10:01:00; any missing value
   * makes the cache invalid.
   */
  public static boolean isCacheValid(Calendar now) {
    if (now == null || cachedAt == null || cachedResults == null) {
      return false;
    }
    // Cloning keeps cachedAt from moving when the interval is added.
    Calendar expiry = (Calendar) cachedAt.clone();
    expiry.add(Calendar.MILLISECOND, DiscoverActivity.refreshIntervalMs);
    return now.before(expiry);
  }

  /**
   * Keeps the list by reference and stamps it with the current time.
   */
  public static void setCachedResults(ArrayList<DiscoverCardObject> results) {
    cachedResults = results;
    cachedAt = Calendar.getInstance();
  }

  public static ArrayList<DiscoverCardObject> getCachedResults() {
    return cachedResults;
  }

  /**
   * False on an empty list or when either date is missing; otherwise true only while now is
   * earlier than the boundary stored by setCards.
   */
  public boolean isBeforeBoundary(Calendar now) {
    if (cards.isEmpty()) return false;
    return !(now == null || boundaryDate == null) && now.before(boundaryDate);
  }

  public void removeFirstPlaceholder() {
    if (cards.size() > 0 && cards.get(0).getCardType() == 0) {
      cards.remove(0);
    }
  }

  /**
   * Refuses an out-of-range index and refuses to remove the last remaining card, so this never
   * empties the list; returns whether a card was removed.
   */
  public boolean removeCardAt(int index) {
    int numberOfCards = cards.size();
    if (index <0 || index >= numberOfCards || numberOfCards <= 1) {
      return false;
    }

    try {
      cards.remove(index);
    } catch (IndexOutOfBoundsException e) {
      Utils.log("DiscoverCardFragmentAdapter", Log.getStackTraceString(e), Log.WARN);
      return false;
    }
    return true;
  }

  /**
   * The new list becomes the shared list itself, so the caller's list also gains the inserted
   * cards.
   */
  public void setCards(ArrayList<DiscoverCardObject> newCards, Calendar oldestVisibleCard) {
    cards = newCards;
    if (!PremiumManager.getInstance().isPremium() && (SystemInfo.getBoolean("showDiscoverCardAd", true) && !PremiumManager.getInstance().isPremium())) {
      int cardSpacing = SystemInfo.getInt("discoverCardAdSpacing", 5);
      // Counts one ad per full group of cardSpacing cards, and a spacing of zero or less adds
      // none. With 12 cards and spacing 5, numAds is 2: the loop inserts at index 10, then 5,
      // giving ads at 5 and 11 in 14 cards; going from high to low keeps lower insert points
      // valid.
      int numAds = cardSpacing > 0 ? cards.size() / cardSpacing : 0;
      for (int i = numAds; i > 0; i--) {
        cards.add(i * cardSpacing, new DiscoverCardObject(null, null, ' ', 0, null, null, 3));
      }
    }
    // Runs after the ads are placed, so this card always lands at index 0 and shifts the rest by
    // one; the end card is then appended last.
    if (!SharedPrefsManager.getInstance().isAppUserJoinedToDiscover() || !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      cards.add(0, new DiscoverCardObject(null, null, ' ', 0, null, null, 0));
    }
    boundaryDate = oldestVisibleCard;
    cards.add(new DiscoverCardObject(null, null, ' ', 0, null, null, 2));
  }

  public void clearClickListener(View.OnClickListener listener) {
    clickListener = null;
  }

  // Drops the cached fragment of the page at this position.
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
    fragmentsByPosition.remove(position);
  }

  @Override
  public int getCount() {
    return cards.size();
  }

  /**
   * POSITION_NONE makes the pager rebuild every page on each data change, so inserted and removed
   * cards appear.
   */
  @Override
  public int getItemPosition(Object object) {
    return PagerAdapter.POSITION_NONE;
  }

  @Override
  public Fragment getItem(int position) {
    DiscoverCardObject discoverCardObject = position >= 0 && position <= cards.size() && cards.size() > 0 ? cards.get(position) : null;
    Fragment fragment = DiscoverCardFragment.newInstance(discoverCardObject, clickListener, adsManager);
    if (discoverCardObject.getCardType() == 1 || discoverCardObject.getCardType() == 3) {
      fragmentsByPosition.put(position, fragment);
    }

    // Prefetch the avatars of the next cards.
    for (int b = 1; b < 5; b++) {

      if (position >= 0 && position + b < cards.size() && cards.size() > 0) {
        discoverCardObject = cards.get(position + b);
        GlideVolleyServer.getInstance().getImageLoader().get(GlideUser.buildAvatarUrl(discoverCardObject.getGlideId()), new ImageLoader.ImageListener() {
          @Override
          public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
          }

          @Override
          public void onErrorResponse(VolleyError volleyError) {
          }
        }, 200, 200);
      }
    }
    return fragment;
  }

  public DiscoverCardFragmentAdapter(FragmentManager fm, View.OnClickListener clickListener, AdsManager adsManager) {
    super(fm);
    this.adsManager = adsManager;
    this.clickListener = clickListener;
    // Seeds an empty shared list with an end card, plus an enable-settings card in front if the
    // user has not joined discovery.
    if (cards.isEmpty()) {
      cards.add(new DiscoverCardObject(null, null, ' ', 0, null, null, 2));
      if (!SharedPrefsManager.getInstance().isAppUserJoinedToDiscover()) {
        cards.add(0, new DiscoverCardObject(null, null, ' ', 0, null, null, 0));
      }
    }
  }

  /**
   * Unlike the constructor, this always clears and reseeds, even when the list already holds
   * cards.
   */
  public void resetCards() {
    cards.clear();
    cards.add(new DiscoverCardObject(null, null, ' ', 0, null, null, 2));
    if (!SharedPrefsManager.getInstance().isAppUserJoinedToDiscover()) {
      cards.add(0, new DiscoverCardObject(null, null, ' ', 0, null, null, 0));
    }
  }

  @Nullable
  public Fragment getFragmentAt(int position) {
    return fragmentsByPosition.get(position);
  }

  /**
   * Returns null for any position outside the list instead of throwing.
   */
  public DiscoverCardObject getCardAt(int position) {
    return position >= 0 && position < cards.size() && cards.size() > 0 ? cards.get(position) : null;
  }

  /**
   * True for an empty list, or one holding only enable-settings and end cards.
   */
  public boolean hasOnlyPlaceholders() {
    if (cards.isEmpty()) return true;
    for (DiscoverCardObject card : cards) {
      if (card.getCardType() != 0 && card.getCardType() != 2) {
        return false;
      }
    }
    return true;
  }
}
