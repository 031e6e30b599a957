/*
 * Profile and settings screen: shows the user's avatar, name, username and premium state, and
 * routes every button tap through one onClick switch on the view id. Views are found in
 * onViewCreated, and updateUserInfo runs there, on each resume, and through refreshUserInfo. Ads
 * use pendingAdsRefresh: refreshAds loads at once when the container exists and otherwise sets the
 * flag, onResume loads when the flag is set, loadAds clears it, and onPause empties the container.
 */
package com.ixbeto.glideapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixbeto.glideapp.FavoritesActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.SettingsActivity;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.dialogs.DialogUserInput;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.GlobalAdsManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.AvatarsDrawable;

import renlario.client.MainApp;

public class ProfileSettingsFragment extends Fragment implements View.OnClickListener, LandingPageActivity.FragmentStateChangedListener {

    private ImageView avatarView;
    private TextView nameView;
    private TextView usernameView;
    private TextView sharePinButton;
    private TextView settingsButton;
    private ViewGroup adsContainer;
    private TextView premiumBadge;
    /**
     * Set by showAboutGlide, either to the fragment found by tag or to a new one.
     */
    public AboutGlideFragment aboutGlideFragment;
    private TextView removeAdsButton;

    /**
     * True while an ad load is owed, either because refreshAds ran before the view existed or
     * because setPendingAdsRefresh set it.
     */
    private boolean pendingAdsRefresh;

    private void openDataExport() {
        // The promotion flag is cleared before the browser opens, so it is cleared even if the
        // user backs out at once.
        SharedPrefsManager.getInstance().setShouldPromoteExport(false);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://export.data.example"));
        startActivity(intent);
    }

    /**
     * onClick passes 0 for the change-pin button and 1 for change-name; while offline a snackbar
     * is shown instead of the dialog.
     */
    private void showUserInputDialog(int type) {
        if (Utils.isOffline()) {
            Utils.showSnackbar();
        } else {
            DialogUserInput.show(type, null);
        }
    }

    private void updateUserInfo() {
        GlideUser user = GlideApplication.getAppUser();
        // Without an app user nothing is updated, and the views keep their current content.
        if (user == null) {
            Log.e("ProfileSettingsFragment", "app user is null!");
            return;
        }

        if (avatarView != null) {
            AvatarsDrawable drawable = new AvatarsDrawable(user.getPicUrl(), avatarView, user.getGlideId(), 1);
            avatarView.setImageDrawable(drawable);
        }

        if (nameView != null) {
            nameView.setText(user.getFullName(getActivity()));
        }

        if (usernameView != null) {
            // The username comes from shared prefs first; if that is empty and the user's
            // identifier type is 3, the identifier is used and saved back as the pin. For example,
            // "alex" is shown as "@alex"; if no name is found, the text is left unchanged.
            String username = SharedPrefsManager.getInstance().getMyPin();

            if (TextUtils.isEmpty(username)) {
                GlideUser appUser = GlideApplication.getAppUser();
                if (TextUtils.isEmpty(username) && appUser.getIdentifierType().intValue() == 3) {
                    username = appUser.getIdentifier();
                    SharedPrefsManager.getInstance().setMyPin(username);
                }
            }

            if (!TextUtils.isEmpty(username)) {
                usernameView.setText("@" + username);
            }
        }

        // removeAdsButton is used without its own check because onViewCreated finds it right after
        // premiumBadge.
        if (premiumBadge != null) {
            // Premium users see the badge, and the button says "manage plan" in grey normal type;
            // others get no badge and a purple bold button whose label depends on whether the
            // trial is still unused.
            if (PremiumManager.getInstance().isPremium()) {
                premiumBadge.setText(R.string.premium_badge_label);
                premiumBadge.setTextColor(ContextCompat.getColor(GlideApplication.appContext, R.color.dark));
                premiumBadge.setBackground(null);
                premiumBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                premiumBadge.setVisibility(View.VISIBLE);
                removeAdsButton.setText(R.string.manage_plan);
                removeAdsButton.setTextColor(ContextCompat.getColor(GlideApplication.appContext, R.color.grey_nice));
                removeAdsButton.setTypeface(null, Typeface.NORMAL);
            } else {
                premiumBadge.setVisibility(View.GONE);
                if (PremiumManager.getInstance().isTrialUnused()) {
                    removeAdsButton.setText(R.string.free_trial_remove_ads);
                } else {
                    removeAdsButton.setText(R.string.remove_ads);
                }
                removeAdsButton.setTextColor(ContextCompat.getColor(GlideApplication.appContext, R.color.glide_purple));
                removeAdsButton.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Posting to the button's queue runs updateUserInfo on the UI thread; before the view exists,
     * the call does nothing.
     */
    public void refreshUserInfo() {
        if (removeAdsButton != null) {
            removeAdsButton.post(new Runnable() {

                @Override
                public void run() {
                    updateUserInfo();
                }
            });
        }
    }

    public void refreshAds() {
        // Before onViewCreated the container is null, so the load is deferred to the next
        // onResume.
        if (adsContainer != null) {
            loadAds();
        } else {
            pendingAdsRefresh = true;
        }
    }

    /**
     * Only empties the container and leaves pendingAdsRefresh as it is.
     */
    public void hideAds() {
        clearAdsContainer();
    }

    public void showAboutGlide() {
        // Reuses a fragment already registered under this tag; otherwise a new one is created and
        // added over android.R.id.content on the back stack.
        aboutGlideFragment = (AboutGlideFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AboutGlideFragment");

        if (aboutGlideFragment == null) {
            aboutGlideFragment = new AboutGlideFragment();
        }

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(android.R.id.content, aboutGlideFragment);
        fragmentTransaction.addToBackStack("AboutGlideFragment");
        fragmentTransaction.commit();
    }

    public void clearAdsContainer() {
        if (adsContainer != null) {
            adsContainer.removeAllViews();
        }
    }

    /**
     * Clears the flag before populating the container through GlobalAdsManager; callers reach it
     * only once adsContainer has been set.
     */
    public void loadAds() {
        pendingAdsRefresh = false;
        GlobalAdsManager.getInstance(MainApp.getAppContext()).populateAd(adsContainer);
    }

    public void setPendingAdsRefresh(boolean pending) {
        this.pendingAdsRefresh = pending;
    }

    @UiThread
    public void updateContactsPermissionIcon() {
        if (settingsButton != null) {
            // The warning drawable is passed only while READ_CONTACTS isn't granted, so the icon
            // follows the permission each time this runs.
            Utils.setCompoundDrawablesRelative(
                settingsButton,
                R.drawable.ic_settings_purple,
                0,
                (Utils.hasPermission(Manifest.permission.READ_CONTACTS)) ? 0 : R.drawable.warning_triangle,
                0
            );
        }
    }

    @Override
    public void onClick(View v) {
        // Shared handler for every button registered in onViewCreated; ids not listed fall to the
        // default case and do nothing.
        switch (v.getId()) {
            case R.id.chat_with_a_friend:
                Activity shareActivity = getActivity();
                // Sharing needs the fragment to be attached and hosted by LandingPageActivity;
                // otherwise the tap is ignored.
                if (shareActivity != null && isAdded()) {
                    if (shareActivity instanceof LandingPageActivity) {
                        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_168000_SHARE_PIN, 2, null);
                        ((LandingPageActivity) shareActivity).shareMyPin();
                    }
                }
                break;

            case R.id.button_favorites:
                Activity favoriteActivity = getActivity();
                if (favoriteActivity != null && isAdded()) {
                    if (favoriteActivity instanceof LandingPageActivity) {
                        FavoritesActivity.launch((LandingPageActivity) favoriteActivity, null);
                    }
                }
                break;

            case R.id.profile_container:
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                // The intent carries the extra "open from settings" set to true.
                intent.putExtra("open from settings", true);
                startActivity(intent);
                break;

            case R.id.button_change_pin:
                showUserInputDialog(0);
                break;

            case R.id.button_change_name:
                showUserInputDialog(1);
                break;

            case R.id.button_share:
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (activity instanceof LandingPageActivity) {
                        LandingPageActivity lpActivity = (LandingPageActivity) activity;
                        lpActivity.switchToFragment(6);
                    }
                }
                break;

            case R.id.premium_button_remove_ads:
                Activity premiumActivity = getActivity();
                if (premiumActivity != null && isAdded()) {
                    if (premiumActivity instanceof LandingPageActivity) {
                        // Premium users go to the Play Store subscription page for the fixed
                        // subscription id and this app's package; everyone else starts the
                        // purchase flow in the activity.
                        if (PremiumManager.getInstance().isPremium()) {
                            String subscriptionId = "subscription_remove_ads_3_months";
                            String packageName = premiumActivity.getPackageName();
                            Uri uri = Uri.parse(String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", subscriptionId, packageName));
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(uri);
                            startActivity(i);
                        } else {
                            ((LandingPageActivity) premiumActivity).showRemoveAdsPurchase();
                        }
                    }
                }
                break;

            case R.id.button_settings:
                Intent i = new Intent(GlideApplication.appContext, SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.button_open_data:
                openDataExport();
                break;

            case R.id.button_about_glide:
                showAboutGlide();
                break;

            default:
                break;

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_settings, container, false);

        // On tablets both the root and the inner container are capped at max_fragment_width.
        if (GlideApplication.isTablet()) {
            view.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.max_fragment_width);
            view.findViewById(R.id.container).getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.max_fragment_width);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Emptying the container on pause means ads are not kept while the screen is hidden.
        clearAdsContainer();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUserInfo();

        // Ads load on resume only when a refresh is owed.
        if (pendingAdsRefresh) {
            loadAds();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarView = (ImageView) view.findViewById(R.id.profile_image);
        nameView = (TextView) view.findViewById(R.id.profile_name);
        usernameView = (TextView) view.findViewById(R.id.username);

        sharePinButton = (TextView) view.findViewById(R.id.chat_with_a_friend);
        sharePinButton.setOnClickListener(this);

        view.findViewById(R.id.button_share).setOnClickListener(this);

        settingsButton = (TextView) view.findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(this);
        // The permission icon is set as soon as the settings button is found.
        updateContactsPermissionIcon();

        view.findViewById(R.id.button_change_pin).setOnClickListener(this);
        view.findViewById(R.id.button_change_name).setOnClickListener(this);

        view.findViewById(R.id.button_about_glide).setOnClickListener(this);
        view.findViewById(R.id.profile_container).setOnClickListener(this);
        view.findViewById(R.id.button_favorites).setOnClickListener(this);

        View openDataButton = view.findViewById(R.id.button_open_data);

        // When data export isn't supported, the button and its external-link mark are hidden;
        // otherwise taps go to onClick.
        if (SystemInfo.isDataExportSupported()) {
            openDataButton.setOnClickListener(this);
        } else {
            view.findViewById(R.id.external_link_mark).setVisibility(View.GONE);
            openDataButton.setVisibility(View.GONE);
        }

        adsContainer = (ViewGroup) view.findViewById(R.id.ads_container);

        premiumBadge = view.findViewById(R.id.premium_badge);
        removeAdsButton = view.findViewById(R.id.premium_button_remove_ads);
        removeAdsButton.setOnClickListener(this);

        // The first fill runs only after every view, removeAdsButton included, has been found.
        updateUserInfo();
    }

}
