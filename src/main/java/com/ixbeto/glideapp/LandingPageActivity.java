package com.ixbeto.glideapp;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.ThreadListAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.dialogs.DialogChangeThreadName;
import com.ixbeto.glideapp.dialogs.DialogRequestMasterSync;
import com.ixbeto.glideapp.dialogs.NativePinSharingFragment;
import com.ixbeto.glideapp.dialogs.OnBoardingActivity;
import com.ixbeto.glideapp.fragments.FriendsListFragment;
import com.ixbeto.glideapp.fragments.ProfileSettingsFragment;
import com.ixbeto.glideapp.fragments.ProfileViewFragment;
import com.ixbeto.glideapp.fragments.QuickActionPopupFragment;
import com.ixbeto.glideapp.fragments.TryPremiumFragment;
import com.ixbeto.glideapp.interfaces.DBUpdatesObserver;
import com.ixbeto.glideapp.interfaces.IThreadsPopup;
import com.ixbeto.glideapp.interfaces.PresenceObserver;
import com.ixbeto.glideapp.managers.CacheCleanupService;
import com.ixbeto.glideapp.managers.GlobalAdsManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.ThreadInfo;
import com.ixbeto.glideapp.ui.SlidingTabLayoutText;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main screen after login: tabs for the conversations, the friends and the profile with its
 * settings.
 */
public class LandingPageActivity extends AppCompatActivity implements PremiumManager.PremiumStatusListener, IThreadsPopup {

    private static final String TAG = "LandingPageActivity";

    public static final int FRAGMENT_CONVERSATIONS = 0;
    public static final int FRAGMENT_FRIENDS = 1;
    public static final int FRAGMENT_PROFILE = 2;
    /** Not a tab: the invite screen (share the app with friends). */
    public static final int FRAGMENT_INVITE = 6;

    /**
     * Implemented by the tab fragments that show the user's profile and ads; told when the
     * profile or the premium state changes and when their tab is shown.
     */
    public interface FragmentStateChangedListener {
        void refreshUserInfo();

        void refreshAds();

        void hideAds();
    }

    private final DialogRequestMasterSync masterSyncDialog = new DialogRequestMasterSync();
    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabsAdapter = new TabsAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.landing_pager);
        viewPager.setAdapter(tabsAdapter);

        SlidingTabLayoutText tabs = (SlidingTabLayoutText) findViewById(R.id.landing_tabs);
        tabs.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.accent));
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyFragmentStateChanged();
            }
        });

        PremiumManager.getInstance().addStatusListener(this);
        PremiumManager.getInstance().initBillingHelper();
        // the premium expiry the server holds (a purchase, a renewal or its end) reaches the app
        PremiumManager.getInstance().fetchPremiumStatus();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * request_code 3 opens the profile and settings tab; goToOnboarding goes on with the
     * onboarding if it is still due.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getIntExtra("request_code", -1) == 3) {
            switchToFragment(FRAGMENT_PROFILE);
        }
        if (intent.getBooleanExtra("goToOnboarding", false)) {
            OnBoardingActivity.startOnBoardingIfNeeded(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // contacts and messages only sync while the phone's automatic sync is on
        if (!ContentResolver.getMasterSyncAutomatically()) {
            masterSyncDialog.requestMasterSync(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    @Override
    protected void onDestroy() {
        PremiumManager.getInstance().removeStatusListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PremiumManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a tab (FRAGMENT_CONVERSATIONS, FRAGMENT_FRIENDS, FRAGMENT_PROFILE) or opens the invite
     * screen (FRAGMENT_INVITE).
     */
    public void switchToFragment(int fragment) {
        Utils.log(TAG, "switchToFragment " + fragment, Log.VERBOSE);
        if (fragment == FRAGMENT_INVITE) {
            startActivity(GlideApplication.createInviteIntent(this, false, true));
        } else if (fragment >= 0 && fragment < tabsAdapter.getCount()) {
            viewPager.setCurrentItem(fragment);
        }
    }

    /**
     * Opens the PIN sharing screen over the tabs.
     */
    public void shareMyPin() {
        NativePinSharingFragment fragment = NativePinSharingFragment.newInstance(SharedPrefsManager.getInstance().getMyPin());
        if (fragment == null) {
            Snackbar.make(this, R.string.error_request_failed, 3500L).show();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack("NativePinSharingFragment")
                .commit();
    }

    /**
     * Shows the premium offer over the tabs (TryPremiumFragment); its button starts the purchase.
     */
    public void showRemoveAdsPurchase() {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new TryPremiumFragment())
                .addToBackStack("TryPremiumFragment")
                .commit();
    }

    @Override
    public void onPremiumPurchased() {
        notifyFragmentStateChanged();
    }

    @Override
    public void onPremiumRefreshed() {
        notifyFragmentStateChanged();
    }

    @Override
    public void onPremiumUpdated() {
        notifyFragmentStateChanged();
    }

    /**
     * Tells the tab fragments to show the current profile, and ads only to users without
     * premium.
     */
    private void notifyFragmentStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean premium = PremiumManager.getInstance().isPremium();
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FragmentStateChangedListener && fragment.isAdded()) {
                        FragmentStateChangedListener listener = (FragmentStateChangedListener) fragment;
                        listener.refreshUserInfo();
                        if (premium) {
                            listener.hideAds();
                        } else {
                            listener.refreshAds();
                        }
                    }
                }
            }
        });
    }

    /**
     * The long-press actions of a conversation.
     */
    void showThreadActions(GlideThread thread) {
        QuickActionPopupFragment.newInstance(thread).show(getSupportFragmentManager(), "QuickActionPopupFragment");
    }

    /** Reloads the conversations tab. */
    private void refreshConversations() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConversationsFragment && fragment.isAdded()) {
                ((ConversationsFragment) fragment).loadThreads();
            }
        }
    }

    /** Logs the server's answer to a thread action; the database holds the change already. */
    private GlideListener actionListener(final String action, final String threadId) {
        return new GlideListener() {
            @Override
            public void onResponse(Object response) {
                Utils.log(TAG, action + " done for " + threadId, Log.DEBUG);
            }
        };
    }

    private GlideErrorListener actionErrorListener(final String action, final String threadId) {
        return new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log(TAG, action + " failed for " + threadId + ": " + NetworkUtils.describeVolleyError(error), Log.WARN);
                Snackbar.make(LandingPageActivity.this, R.string.error_request_failed, 3500L).show();
            }
        };
    }

    @Override
    public void onThreadStatusChanged(GlideThread thread, boolean isActive, long timestamp) {
        refreshConversations();
    }

    @Override
    public void onThreadMuted(GlideThread thread) {
        refreshConversations();
    }

    /**
     * Deletes the conversation's messages, here and on the server (hidden before now for the
     * user's other devices too); the conversation stays in the list.
     */
    @Override
    public void onThreadDeleted(GlideThread thread) {
        String threadId = thread.getThreadId();
        long now = SystemInfo.getCurrentTimeMs();
        Diablo1DatabaseHelper.getInstance().clearThreadData(threadId);
        Diablo1DatabaseHelper.getInstance().setHideBeforeMs(threadId, now);
        GlideApplication.clearThreadState(threadId, null);
        GlideVolleyServer.getInstance().updateThreadField("hiddenFromMs", String.valueOf(now), threadId,
                actionListener("delete", threadId), actionErrorListener("delete", threadId));
        CacheCleanupService.scheduleCleanup(this);
        refreshConversations();
    }

    /**
     * Shows the user's profile over the tabs, as the friends list does.
     */
    @Override
    public void onUserSelected(GlideUser user) {
        if (user == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("KEY_GLIDE_USER", user.getGlideId());
        ProfileViewFragment profileFragment = new ProfileViewFragment();
        profileFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack("ProfileViewFragmet")
                .replace(R.id.main_fragment_rl, profileFragment, "ProfileViewFragmet")
                .commitAllowingStateLoss();
    }

    /**
     * Blocks the user on the server; once it answers, the user is blocked here and the
     * conversation with the user leaves the list.
     */
    @Override
    public void onUserBlocked(final GlideUser chosenUser) {
        if (chosenUser == null) {
            return;
        }
        final String glideId = chosenUser.getGlideId();
        GlideVolleyServer.getInstance().blockUsers(Collections.singletonList(glideId), new GlideListener() {
            @Override
            public void onResponse(Object response) {
                Diablo1DatabaseHelper.getInstance().setUserBlocked(glideId, true);
                GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadByGlideId(glideId);
                Diablo1DatabaseHelper.getInstance().setThreadBlocked(thread == null ? null : thread.getThreadId(), true);
                refreshConversations();
            }
        }, actionErrorListener("block", glideId));
    }

    /**
     * The action a conversation offers: a group is renamed, a one-to-one conversation leaves the
     * list (here and on the server) until a new message comes.
     */
    @Override
    public void onThreadActionConfirmed(final GlideThread thread) {
        if (GlideThread.TYPE_GROUP.equals(thread.getType())) {
            new DialogChangeThreadName(this, thread.getTitle(), new DialogChangeThreadName.onSaveThreadName() {
                @Override
                public void saveThreadName(String threadName) {
                    new ThreadInfo(thread).changeThreadName(threadName.trim());
                }
            }).create().show();
        } else {
            String threadId = thread.getThreadId();
            Diablo1DatabaseHelper.getInstance().setThreadHidden(threadId, true);
            GlideVolleyServer.getInstance().updateThreadField("hidden", "true", threadId,
                    actionListener("remove", threadId), actionErrorListener("remove", threadId));
            refreshConversations();
        }
    }

    /**
     * Mutes the conversation's notifications for durationMs, or turns them on again, here and on
     * the server.
     */
    @Override
    public void setThreadMuted(GlideThread thread, boolean muted, long durationMs) {
        String threadId = thread.getThreadId();
        long silentUntilMs = 0L;
        if (muted) {
            silentUntilMs = SystemInfo.getCurrentTimeMs() + durationMs;
            thread.setNotificationsEnabled(false);
            Diablo1DatabaseHelper.getInstance().setThreadSilencedUntil(thread, silentUntilMs);
        } else {
            Diablo1DatabaseHelper.getInstance().setThreadNotifications(threadId, true);
        }
        GlideVolleyServer.getInstance().updateThreadField("silentUntilMs", String.valueOf(silentUntilMs), threadId,
                actionListener(muted ? "mute" : "unmute", threadId), actionErrorListener("mute", threadId));
        onThreadMuted(thread);
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case FRAGMENT_FRIENDS:
                    return new FriendsListFragment();
                case FRAGMENT_PROFILE:
                    return new ProfileSettingsFragment();
                default:
                    return new ConversationsFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case FRAGMENT_FRIENDS:
                    return getString(R.string.landing_tab_friends);
                case FRAGMENT_PROFILE:
                    return getString(R.string.landing_tab_profile);
                default:
                    return getString(R.string.landing_tab_conversations);
            }
        }
    }

    /**
     * The conversations tab: the shown threads from the database, most recent first, with their
     * unread counts. It follows the database and the others' presence while it is shown; a tap
     * opens the chat, a long press its actions.
     */
    public static class ConversationsFragment extends Fragment implements DBUpdatesObserver, PresenceObserver,
            FragmentStateChangedListener {

        private ThreadListAdapter adapter;
        /** The global banner below the conversations, for users without premium. */
        private ViewGroup adsContainer;

        private final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                loadThreads();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_landing_conversations, container, false);
            ListView listView = (ListView) view.findViewById(R.id.threads_list);
            listView.setEmptyView(view.findViewById(R.id.threads_empty));
            adsContainer = (ViewGroup) view.findViewById(R.id.ads_container);
            adapter = new ThreadListAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                    openChat(adapter.getItem(position));
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                    ((LandingPageActivity) getActivity()).showThreadActions(adapter.getItem(position));
                    return true;
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            Diablo1DatabaseHelper.getInstance().setCurrentListener(this);
            PresenceManager.getInstance().addObserver(this);
            loadThreads();
            refreshAds();
        }

        @Override
        public void onPause() {
            PresenceManager.getInstance().removeObserver(this);
            // the banner is free for the tab shown next
            hideAds();
            super.onPause();
        }

        /** The conversations show no profile. */
        @Override
        public void refreshUserInfo() {
        }

        @Override
        public void refreshAds() {
            if (adsContainer != null && isResumed()) {
                GlobalAdsManager.getInstance(getActivity()).populateAd(adsContainer);
            }
        }

        @Override
        public void hideAds() {
            if (adsContainer != null) {
                adsContainer.removeAllViews();
                adsContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onDestroyView() {
            GlideApplication.getMainHandler().removeCallbacks(loadRunnable);
            super.onDestroyView();
        }

        private void openChat(GlideThread thread) {
            Intent intent = new Intent(getActivity(), BroadcastActivity.class);
            intent.putExtra("activity_mode", 71);
            intent.putExtra("selected_thread_id", thread.getThreadId());
            startActivity(intent);
        }

        /**
         * Reads the shown threads with their last message, members and unread count on the
         * background handler, then shows them.
         */
        final void loadThreads() {
            final ThreadListAdapter threadsAdapter = adapter;
            if (threadsAdapter == null) {
                return;
            }
            GlideApplication.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    Diablo1DatabaseHelper db = Diablo1DatabaseHelper.getInstance();
                    ArrayList<GlideThread> threads = db.getThreads(0, Diablo1DatabaseHelper.Status.COMPLETE.getValue(), false);
                    for (GlideThread thread : threads) {
                        GlideMessage lastMessage = db.getLastMessage(thread.getThreadId());
                        if (lastMessage != null) {
                            thread.setLastActionMessage(lastMessage, null);
                        }
                        thread.loadTopParticipants();
                        GlideApplication.cacheUnreadCount(thread.getThreadId(), db.getUnreadCount(thread.getThreadId()));
                    }
                    threadsAdapter.setThreads(threads);
                    threadsAdapter.refreshOnUiThread();
                }
            });
        }

        /** Changes come in bursts (a sync, a message and its thread): one reload follows them. */
        private void onDatabaseChanged() {
            GlideApplication.getMainHandler().removeCallbacks(loadRunnable);
            GlideApplication.getMainHandler().postDelayed(loadRunnable, 200);
        }

        @Override
        public void onUserUpdated(GlideUser updatedUser) {
            onDatabaseChanged();
        }

        @Override
        public void onThreadUpdated(GlideThread updatedThread) {
            onDatabaseChanged();
        }

        @Override
        public void onMessageUpdated(GlideMessage updatedMessage) {
            onDatabaseChanged();
        }

        /** The subtitles show what others do in a chat now (ChatSubtitle reads PresenceManager). */
        @Override
        public void onPresenceUpdated(HashSet<String> presenceUsers) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPresenceMapUpdated(ConcurrentHashMap<String, Boolean> presenceMap) {
        }
    }
}
