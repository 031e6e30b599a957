/*
 * Parses the search response off the main thread and hands the resulting cards back to the
 * activity. doInBackground takes the response's hits object and turns each entry of its hit array
 * into a DiscoverCardObject. It then drops cards whose ids appear in getUserIds(true).
 * onPostExecute clears the activity's searchInProgress flag and delivers the list. Every path
 * through doInBackground assigns a new ArrayList, so a missing hits object, a missing hit array or
 * an empty array gives an empty list, never null.
 */
package com.ixbeto.glideapp;

import android.location.Location;
import android.text.TextUtils;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.contacts.DiscoverCardObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class DiscoverActivity$11$1 extends GlideAsyncTask {
    final DiscoverActivity$11 outer;

    DiscoverActivity$11$1(final DiscoverActivity$11 outer) {
        super();
        this.outer = outer;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // DiscoverActivity$11 passes a one-element array holding the hits object. That object is
        // null when the response, or its hits key, was missing.
        final JSONObject[] jsonhits = (JSONObject[]) params;
        final Diablo1DatabaseHelper dm = Diablo1DatabaseHelper.getInstance();
        outer.onProcessingStarted();
        ArrayList<DiscoverCardObject> results;
        if (jsonhits[0] == null) {
            results = new ArrayList<>();
        } else {
            // optJSONArray returns null when the key is absent or is not an array, and that case
            // falls through to an empty list.
            final JSONArray hits = jsonhits[0].optJSONArray("hit");
            if (hits == null) {
                results = new ArrayList<>();
            } else {
                final int length = hits.length();
                results = new ArrayList<>(length);
                if (length == 0) {
                    results = new ArrayList<>();
                } else {
                    for (int i = 0; i < length; i++) {
                        // optJSONObject gives null for entries that are not objects, and such
                        // entries are skipped.
                        final JSONObject hit = hits.optJSONObject(i);
                        if (hit != null) {
                            final String id = hit.optString("id");
                            final JSONObject data = hit.optJSONObject
                                    ("fields");
                            // Hits without a fields object are skipped entirely, so the list can
                            // hold fewer cards than the array length. For example, 5 hits with one
                            // lacking fields give 4 cards.
                            if (data != null) {
                                final String gender = data.optString
                                        ("gender");
                                final String fullname = data.optString
                                        ("fullname");
                                final String location = data.optString
                                        ("location");
                                final String age = data.optString("age");
                                final String updatedat = data.optString
                                        ("updatedat");
                                // An empty or missing age becomes 0. Any other value must parse as
                                // an integer.
                                final int userage = !TextUtils
                                        .isEmpty(age) ?
                                        Integer.parseInt(age) : 0;
                                // Only the first character of gender is kept, so "male" becomes
                                // 'm' and "female" becomes 'f'. An empty value defaults to 'f'.
                                final char genderc = !TextUtils
                                        .isEmpty(gender) ?
                                        gender.charAt(0) : 'f';
                                // A missing timestamp or location leaves the card's lastModified
                                // or location null instead of being parsed.
                                final Calendar lastModified = !TextUtils
                                        .isEmpty(updatedat) ?
                                        Utils.parseIsoDate(updatedat) : null;
                                final Location location2 = !TextUtils
                                        .isEmpty(location) ?
                                        Utils.parseLocation(location) : null;
                                results.add(new DiscoverCardObject(id,
                                        fullname,
                                        genderc, userage, location2,
                                        lastModified, DiscoverCardObject.CARD_TYPE_DISCOVER_CARD));
                            }
                        }
                    }
                    // drop the cards of users whose ids are already stored locally.
                    if (results.size() > 0) {
                        HashSet<String> hunits = dm.getUserIds(true);
                        if (hunits.size() > 0) {
                            // Removal goes through the iterator because removing from the list
                            // inside a for-each loop would throw ConcurrentModificationException.
                            // For example, 3 cards with one id already in the set leave 2.
                            for (final Iterator<DiscoverCardObject> it = results
                                    .iterator(); it
                                    .hasNext(); ) {
                                if (hunits.contains(it.next().getGlideId())) {
                                    it.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // The unchecked cast holds because doInBackground returns an ArrayList of cards on every
        // path.
        @SuppressWarnings("unchecked")
        final ArrayList<DiscoverCardObject> results = (ArrayList<DiscoverCardObject>) result;
        Utils.log("DiscoverActivity", "onResponse() - mHasActiveSearchRequest" + ".set(false)", 3);
        // The flag is cleared only after parsing, not when the response arrives. This keeps
        // searchNewFriends from starting a second request while cards are still being built.
        outer.activity.searchInProgress.set(false);
        // When the main fragment is absent or hidden, the cards are stored in the adapter's cache
        // instead of being dropped.
        if (outer.activity.mainFragment != null && outer.activity.mainFragment.isVisible()) {
            outer.activity.mainFragment.setResults(results);
        } else {
            DiscoverCardFragmentAdapter.setCachedResults(results);
        }
    }

}
