/*
 * Shows an onboarding screen that offers to invite friends or to skip, and hands the choice to the
 * hosting activity through IInviteSelector. The invite button is hidden when the install has a
 * referrer or invites are unavailable. Analytics calls are posted to the application handler and
 * are not run inline. Each button rejects repeat taps for one second by keeping the time of its
 * last accepted click in the view's tag.
 */
package com.ixbeto.glideapp.dialogs;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.InstallReferrerReceiver;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts.client_events;

public class InviteOnboardingDialog extends Fragment implements View.OnClickListener {

    /**
     * The hosting activity must implement this interface. Otherwise onClick returns before doing
     * anything and both buttons do nothing.
     */
    public interface IInviteSelector {
        void onFriendsSelected(boolean hasConnection);
        void onSkipSelected(View view);
    }
    TextView inviteFriendsButton;
    TextView skipButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.invite_friends_stuff, container, false);

        inviteFriendsButton = (TextView) layout.findViewById(R.id.InviteFriendsFragment_InviteFriendsButon);
        skipButton = (TextView) layout.findViewById(R.id.InviteFriendsFragment_SkipButton);

        inviteFriendsButton.setOnClickListener(this);

        // Only the invite button is hidden here, so the skip button always gives the user a way
        // forward.
        if (InstallReferrerReceiver.hasReferrer()
                || !SystemInfo.isInviteAvailable())
            inviteFriendsButton.setVisibility(View.GONE); // we hide the invite button


        skipButton.setOnClickListener(this);

        if (SystemInfo.isExtendedLoggingEnabled()) {
            // Counting stored contacts and device contacts is deferred through the application
            // handler instead of running inside onCreateView.
            GlideApplication.getHandler().post(new Runnable() {
                public void run() {
                    GlideLogger.getInstance().logInviteAnalytics(1004, null,
                            ContactsDatabaseHelper.getInstance().getContactDao().count(),
                            ContactsUtils.getInstance().countDeviceContacts(GlideApplication.applicationContext));
                }

            });
        }

        Utils.setStatusBarColor(getActivity().getWindow(), getResources().getColor(R.color.blue_dark_toolbar));

        return layout;
    }

    @Override
    public void onClick(View view) {
        if (getActivity() == null || (!(getActivity() instanceof IInviteSelector)))
            return;
        // The tag holds the time of the last accepted click on this view. A view with no tag
        // counts as 0, so its first click always passes. Example: an accepted click at 5000 ms, a
        // tap at 5600 ms (600 < 1000) is dropped, and a tap at 6100 ms passes.
        Long lastTimeClickedMillis = (Long)view.getTag();
        if (lastTimeClickedMillis == null)
            lastTimeClickedMillis = 0L;
        long current = System.currentTimeMillis();
        if (current - lastTimeClickedMillis < 1000) // 1 seconds abuse on the buttons
            return;
        // The tag is updated only for accepted clicks, so the one-second window runs from the last
        // accepted click and not from the last tap.
        view.setTag(System.currentTimeMillis());
        IInviteSelector activity = (IInviteSelector)getActivity();
        if (((view.getId() == R.id.InviteFriendsFragment_InviteFriendsButon))) {
            GlideApplication.getHandler().post(new Runnable() {
                public void run() {
                    // The event value 1 marks the invite choice; the skip branch logs the same
                    // event with value 2.
                    GlideLogger.getInstance().logClientEventType(client_events.CLIENT_EVENTS_120000_ONBOARDING_INVITE_FRIENDS_SCREEN_ANDROID_ONLY, 1, null );
                    if (SystemInfo.isExtendedLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(1005, "SelectFriends:" + inviteFriendsButton.getText().toString(),
                                ContactsDatabaseHelper.getInstance().getContactDao().count(), ContactsUtils.getInstance().countDeviceContacts(GlideApplication.applicationContext));
                    }
                }
            });
            // This click path always passes false for hasConnection.
            activity.onFriendsSelected(false);
        } else if (((view.getId() == R.id.InviteFriendsFragment_SkipButton))) {
            GlideApplication.getHandler().post(new Runnable() {
                public void run() {
                    GlideLogger.getInstance().logClientEventType(client_events.CLIENT_EVENTS_120000_ONBOARDING_INVITE_FRIENDS_SCREEN_ANDROID_ONLY, 2, null );
                    if (SystemInfo.isExtendedLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(1005, "Skip:" + skipButton.getText().toString(),
                                ContactsDatabaseHelper.getInstance().getContactDao().count(), ContactsUtils.getInstance().countDeviceContacts(GlideApplication.applicationContext));
                    }
                }
            });
            activity.onSkipSelected(view);
        }
    }

}
