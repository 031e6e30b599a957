/*
 * Shows the Discover search results as a pager of cards and handles the cards' button clicks. Fill
 * sends a friend request, hide removes the current card, chat and the card's own tag open a chat,
 * and the filter and ad-info buttons switch the host's tabs. Results arrive through setResults,
 * which stores them in the adapter's static cache before applyResults copies them into the
 * adapter. The cache is replayed when the view is recreated or the fragment is shown again, so
 * results delivered while hidden are not lost. The loading flag drives the progress view, and
 * filledUserIds outlives the fragment.
 */
package com.ixbeto.glideapp.fragments;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.DiscoverActivity;
import com.ixbeto.glideapp.DiscoverCardFragmentAdapter;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.AdsManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.ToastManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.DiscoverCardObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Discover list: a pager of user cards (DiscoverCardFragmentAdapter) that handles the cards'
 * fill, hide and chat actions and opens the filter tab.
 */
public class GladosDiscoverMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Users a fill (friend request) was sent to in this process, so their cards stay filled.
     */
    private static final HashSet<String> filledUserIds = new HashSet<>();

    private ViewPager pager = null;
    private View progressView = null;
    private DiscoverCardFragmentAdapter adapter = null;
    private AdsManager adsManager = null;
    /**
     * True from showProgress until results are applied. It survives view recreation, so
     * onCreateView restores the spinner state.
     */
    private boolean loading = false;

    public static boolean isUserFilled(String userId) {
        // A null or empty id is never filled. Otherwise a user counts as filled from the moment
        // sendFill adds them until a failed request removes them.
        return !TextUtils.isEmpty(userId) && filledUserIds.contains(userId);
    }

    /**
     * Checks the join profile: -3 no gender and no valid birthday, -2 no gender, -1 no birthday
     * or younger than 13, otherwise the age. Gender is 0 male, 1 female, 2 none.
     */
    public static int validateJoinProfile(Calendar birthday, int gender) {
        // A null birthday gives an age of -1, which counts as a bad birthday below.
        int age = birthday == null ? -1 : Utils.getAge(birthday.get(Calendar.DAY_OF_MONTH),
                birthday.get(Calendar.MONTH), birthday.get(Calendar.YEAR));
        // Any gender other than 0 or 1 counts as missing, whether 2 or an out-of-range value such
        // as 5.
        boolean noGender = gender != 0 && gender != 1;
        boolean badBirthday = age < 13;
        // For example, gender 2 with age 10 gives -3, gender 1 with a null birthday gives -1, and
        // gender 0 with age 13 passes and returns 13.
        if (noGender && badBirthday) {
            return -3;
        }
        if (noGender) {
            return -2;
        }
        if (badBirthday) {
            return -1;
        }
        return age;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_main, container, false);
        pager = (ViewPager) view.findViewById(R.id.discover_pager);
        progressView = view.findViewById(R.id.discover_progress);
        view.findViewById(R.id.discover_filter_button).setOnClickListener(this);

        // Ads are initialised only for non-premium users, but the manager always exists because
        // the adapter takes it and onDestroyView destroys it.
        adsManager = new AdsManager();
        if (!PremiumManager.getInstance().isPremium()) {
            adsManager.initAds(getActivity());
        }
        adapter = new DiscoverCardFragmentAdapter(getChildFragmentManager(), this, adsManager);
        pager.setAdapter(adapter);
        // On each page change the newly selected card gets one of two ad calls depending on its
        // cardType (3 or 1); other card types and fragments that are not cards are left alone.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment fragment = adapter.getFragmentAt(position);
                if (fragment instanceof DiscoverCardFragment) {
                    DiscoverCardFragment card = (DiscoverCardFragment) fragment;
                    if (card.cardType == 3) {
                        card.detachAdTouches();
                    } else if (card.cardType == 1) {
                        card.showAd(null);
                    }
                }
            }
        });

        // Results that arrived while this list was hidden are shown now.
        ArrayList<DiscoverCardObject> cached = DiscoverCardFragmentAdapter.getCachedResults();
        // A null cache means no search has finished yet, so the pager stays empty and the spinner
        // follows the loading flag.
        if (cached != null) {
            applyResults(cached);
        }
        showProgressView(loading);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        ArrayList<DiscoverCardObject> cached = DiscoverCardFragmentAdapter.getCachedResults();
        // The cache is replayed only when the list becomes visible, never on hide; a null adapter
        // means the view was never created.
        if (!hidden && cached != null && adapter != null) {
            applyResults(cached);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Unregisters this fragment from the adapter's click routing and releases the ads. It
            // then drops the view references so showProgressView and handleBackPressed do nothing
            // until the view is recreated.
            adapter.clearClickListener(this);
        }
        if (adsManager != null) {
            adsManager.destroyAds();
        }
        pager = null;
        progressView = null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void showProgress() {
        // Sets loading before refreshing the adapter, so the adapter sees the loading state when
        // it rebuilds its pages.
        loading = true;
        showProgressView(true);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * New search results; they are also kept as the adapter's cache.
     */
    public void setResults(ArrayList<DiscoverCardObject> results) {
        // Caches first, so a fragment whose view is gone still gets the results later through
        // onCreateView or onHiddenChanged.
        DiscoverCardFragmentAdapter.setCachedResults(results);
        applyResults(results);
    }

    private void applyResults(ArrayList<DiscoverCardObject> results) {
        // Loading is cleared even when the adapter is gone, so a recreated view starts without the
        // spinner.
        loading = false;
        showProgressView(false);
        if (adapter == null) {
            return;
        }
        // Finds the earliest last-seen time among the cards and skips nulls. Cards seen at 10:00,
        // never and 09:30 give 09:30, and all nulls give null.
        Calendar oldest = null;
        for (DiscoverCardObject card : results) {
            Calendar lastSeen = card.getLastSeen();
            if (lastSeen != null && (oldest == null || lastSeen.before(oldest))) {
                oldest = lastSeen;
            }
        }
        // The adapter gets its own list, so removals it makes on that list leave the cached list
        // unchanged.
        adapter.setCards(new ArrayList<>(results), oldest);
        adapter.notifyDataSetChanged();
    }

    private void showProgressView(boolean show) {
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Back goes to the previous card; returns false on the first card.
     */
    public boolean handleBackPressed() {
        // On card 3, back animates to card 2 and consumes the press; on card 0 it returns false so
        // the host handles back.
        if (pager != null && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            return true;
        }
        return false;
    }

    /**
     * The next search ignores the cached cards.
     */
    public void onFilterChanged() {
        DiscoverActivity.requestFreshSearch();
    }

    public void resetList() {
        // Empties the adapter's cards and jumps to the first page without animation.
        if (adapter != null) {
            adapter.resetCards();
            adapter.notifyDataSetChanged();
        }
        if (pager != null) {
            pager.setCurrentItem(0, false);
        }
    }

    /**
     * Shows the spinner card until the fresh search (started when this list is shown again)
     * delivers its results.
     */
    public void refreshList() {
        showProgress();
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // One listener serves the filter button and every card button. Ids are checked first and
        // the bare String tag last, so an action button with a tag never falls through to opening
        // a chat.
        int id = v.getId();
        if (id == R.id.discover_filter_button) {
            if (activity instanceof DiscoverActivity) {
                ((DiscoverActivity) activity).showTab(2);
            }
        } else if (id == R.id.discover_action_fill_button) {
            sendFill((String) v.getTag());
        } else if (id == R.id.discover_action_hide) {
            // Refreshes only when the adapter reports that a card was removed at the current
            // position.
            if (pager != null && adapter.removeCardAt(pager.getCurrentItem())) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.discover_action_chat) {
            openChat((String) v.getTag(R.id.discover_card_chat_button_id));
        } else if (id == R.id.ad_info_button) {
            // Without coarse location permission the button asks for it under request code 3005,
            // which onRequestPermissionsResult matches; with the permission the host switches
            // tabs.
            if (!Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3005);
            } else if (activity instanceof DiscoverActivity) {
                ((DiscoverActivity) activity).showTab(0);
            }
        } else if (v.getTag() instanceof String) {
            // The name and the card itself open the chat with the card's user.
            openChat((String) v.getTag());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission itself rather than grantResults, then forces a fresh search and
        // clears the current cards so the next results replace them.
        if (requestCode == 3005 && Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            DiscoverActivity.requestFreshSearch();
            resetList();
        }
    }

    private void openChat(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Only users found in the local database open a chat; an id unknown there is silently
        // ignored.
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        if (user != null) {
            BroadcastActivity.openChatWithUser(getActivity(), user, -1);
        }
    }

    /**
     * Sends a friend request for the card's user, as a glide id with the discover attribution.
     */
    private void sendFill(final String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // The id is marked filled before the request so the card shows as filled at once. The
        // error listener removes it again, so a failed request can be retried.
        filledUserIds.add(userId);
        JSONObject request;
        try {
            // The body carries a one-element glideIds array holding the card's user id and an
            // attribution of 15.
            request = new JSONObject().put("glideIds", new JSONArray().put(userId)).put("attribution", 15);
        } catch (JSONException e) {
            Utils.log("GladosDiscoverMainFragment", Log.getStackTraceString(e), Log.WARN);
            return;
        }
        GlideVolleyServer.getInstance().requestFriendAdd(request, new GlideListener() {
            @Override
            public void onSuccess(JSONObject response) {
                ToastManager.getInstance().show(GlideApplication.applicationContext.getString(R.string.add_friend_success), 1);
            }
        }, new GlideErrorListener() {
            @Override
            public void onError(VolleyError error) {
                filledUserIds.remove(userId);
                Utils.log("GladosDiscoverMainFragment", "requestFriendAdd() failed: " + error, Log.WARN);
                ToastManager.getInstance().show(GlideApplication.applicationContext.getString(R.string.add_friend_error), 1);
            }
        });
    }
}
