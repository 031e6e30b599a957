/*
 * Runs on the main handler after a failed search and delivers an empty card list, the same way the
 * success path delivers parsed cards. The list goes to the main fragment when it is showing,
 * otherwise into DiscoverCardFragmentAdapter's cache.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.model.contacts.DiscoverCardObject;

import java.util.ArrayList;

class DiscoverActivity$10$1 implements Runnable {
    final DiscoverActivity$10 outer;

    DiscoverActivity$10$1(final DiscoverActivity$10 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void run() {
        final ArrayList<DiscoverCardObject> results =
                new ArrayList<>();
        if (outer.activity.mainFragment != null && outer.activity.mainFragment.isVisible()) {
            outer.activity.mainFragment.setResults(results);
        } else {
            DiscoverCardFragmentAdapter.setCachedResults(results);
        }
    }
}
