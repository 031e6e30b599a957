package com.ixbeto.glideapp;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.dialogs.DialogRequestMasterSync;
import com.ixbeto.glideapp.dialogs.NativePinSharingFragment;
import com.ixbeto.glideapp.dialogs.OnBoardingActivity;
import com.ixbeto.glideapp.fragments.FriendsListFragment;
import com.ixbeto.glideapp.fragments.ProfileSettingsFragment;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.SlidingTabLayoutText;
import com.ixbeto.glideapp.ui.Snackbar;

/**
 * The main screen after login: tabs for the conversations, the friends and the profile with its
 * settings.
 */
public class LandingPageActivity extends AppCompatActivity implements PremiumManager.PremiumStatusListener {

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
            masterSyncDialog.requestMasterSync2(this);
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

    public void showRemoveAdsPurchase() {
        PremiumManager.getInstance().startSubscriptionPurchase(this);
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
     * The conversations tab.
     */
    public static class ConversationsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_landing_conversations, container, false);
        }
    }
}
