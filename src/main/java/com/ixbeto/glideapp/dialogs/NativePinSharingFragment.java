/*
 * Shows the user's profile card with their PIN, along with ways to share it: a Facebook share
 * dialog, Twitter, and a generic text share. newInstance puts the PIN in the arguments. onCreate
 * turns it into a share URL and a display form and reads the onboarding flag. onCreateView wires
 * every button, and refreshUi fills in the name, the PIN and the avatar, then tints the status bar
 * from the avatar's colours. Lifecycle and activity-result calls are forwarded to the Facebook
 * UiLifecycleHelper, which onCreate creates before any of those forwards can run. Clicks are
 * debounced by 500 ms and logged under an onboarding event or a share event.
 */
package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.collection.ArrayMap;
import androidx.palette.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.List;
import java.util.Locale;

public class NativePinSharingFragment extends Fragment implements View.OnClickListener{

    private View rootView;

    private View facebookButton;
    private View twitterButton;
    private View genericShareButton;

    private TextView userNameView;
    private TextView pinLabelView;
    ImageView avatarView;

    ProgressBar loadingProgress;

    ImageView editProfileButton;
    ImageView closeButton;

    /**
     * Time of the last refreshUi call that actually ran. It drives the 300 ms throttle, and
     * because it starts at 0 the first call is never throttled.
     */
    private long lastRefreshTime = 0;

    /**
     * Stays false unless the arguments carry the onboarding key read in onCreate. It switches the
     * edit button to a forward arrow, hides the close button and chooses which event is logged.
     */
    private boolean isOnBoarding = false;

    private String shareUrl;
    private String formattedPin;
    private UiLifecycleHelper facebookUiHelper;
    boolean isFacebookSessionOpen; 

    /**
     * Only the open and closed states change the flag; any other session state leaves it as it
     * was.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                isFacebookSessionOpen = true;
            } else if (session.isClosed()) {
                isFacebookSessionOpen = false;
            }
        }
    };

    /**
     * A null or empty PIN gives back null instead of a fragment, so the caller must check the
     * result before showing it.
     */
    public static NativePinSharingFragment newInstance(String myPin) {
        if (TextUtils.isEmpty(myPin)) {
            Utils.log("NativePinSharingFragment", "pin is null", 3);
            return null;
        }
        NativePinSharingFragment frag = new NativePinSharingFragment();

        Bundle args = new Bundle();
        args.putString("what_is_my_pin", myPin);
        frag.setArguments(args);
        return frag;
    }



    private long lastClickTime = 0;
    @Override
    public void onClick(View v) {
        // The root view has this listener too, which makes taps on empty areas land here. They are
        // dropped before the debounce, so they never start the 500 ms window.
        if (v.getId() == rootView.getId())
            return;
        long currentTime = System.currentTimeMillis();
        double delta = currentTime - lastClickTime;
        // lastClickTime starts at 0, so the first click always passes. After an accepted click at
        // 10000 ms, a tap at 10300 ms is ignored and a tap at 10500 ms goes through.
        if (delta < 500)
            return;
        lastClickTime = currentTime;
        ArrayMap<String, Object> eventProperties = new ArrayMap<>(1);
        // This event is sent for every click that survives the debounce, including edit and close,
        // because it runs before the switch.
        GlideApplication.analyticsAppflyer.logEvent("did_PIN_SHARE");
        switch (v.getId()) {
            case R.id.share_on_twitter:
                eventProperties.put("shareApp", "Twitter");
                shareOnTwitter();
                break;

            case R.id.share_on_facebook:
                eventProperties.put("shareApp", "Facebook");
                try {
                    // The dialog shares shareUrl. Its pending call is tracked by the helper, so
                    // the result comes back through onActivityResult. Any failure while building
                    // or presenting it is logged, and a snackbar is shown for 3500 ms.
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
                            .setLink(shareUrl)
                            .build();
                    facebookUiHelper.trackPendingDialogCall(shareDialog.present());
                } catch (Exception ex) {
                    Utils.log("NativePinSharingFragment", Log.getStackTraceString(ex), Log.WARN);
                    Snackbar.makeFromRes(getActivity(), R.string.native_share_issue_exception, 3500L).show();
                }
                break;
            case R.id.share_generic_button:
                Intent i = new Intent(Intent.ACTION_SEND);
                // The invite message resource gets shareUrl filled in as its argument.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.super_invite_message, shareUrl));
                i.setType("text/plain");
                if (getActivity() != null)
                    getActivity().startActivity(i);
                else
                    startActivity(i);
                break;

            case R.id.profile_edit_button:
                // In onboarding mode this button shows a forward arrow and moves on by going back.
                // Otherwise it opens profile editing flagged as opened from settings. Both paths
                // return, so no share event is logged.
                if (isOnBoarding) {
                    getActivity().onBackPressed();
                } else {
                    Intent editProfileActivity = new Intent(getActivity(), EditProfileActivity.class);
                    editProfileActivity.putExtra("open from settings", true);
                    startActivity(editProfileActivity);
                }
                return;

            case R.id.close_button:
                // Close pops the fragment back stack and also returns before the logging below.
                getActivity().getSupportFragmentManager().popBackStack();
                return;

            default:
                break;
        }
        // Only the share buttons and unknown ids reach this point, and they log the chosen app as
        // shareApp with the value -1.
        if (isOnBoarding) {
            GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_122000_ONBOARDING_SHARE_GLIDE_ID, -1, eventProperties);
        } else {
            GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_168000_SHARE_PIN, -1, eventProperties);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created here so that onResume, onStop, onSaveInstanceState, onDestroy and
        // onActivityResult all have one to forward to.
        facebookUiHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        facebookUiHelper.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String myPin = args.getString("what_is_my_pin");

        // The share URL is the share-body string with the raw PIN appended. It is built even when
        // the PIN is empty.
        shareUrl = getString(R.string.what_is_glideid_share_body) + myPin;

        if (!(TextUtils.isEmpty(myPin))) {
            String readablePin = myPin;
            // PINs longer than 5 characters get a space after the third character, and the result
            // is upper-cased with the English locale so the case mapping does not depend on the
            // device language. Example: "abc123" becomes "abc 123" and then "ABC 123"; "ab12c"
            // stays unspaced as "AB12C".
            if (readablePin.length() > 5)
                readablePin = readablePin.substring(0, 3) + " " + readablePin.substring(3, readablePin.length());
            formattedPin = readablePin.toUpperCase(Locale.ENGLISH);
        }

        isOnBoarding = args.getBoolean("onBoarding_bitch", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        facebookUiHelper.onResume();
        // Each resume resets the status bar to the toolbar blue, and an avatar palette can later
        // replace that colour.
        Utils.setStatusBarColor(getActivity().getWindow(), getResources().getColor(R.color.blue_toolbar));
    }

    @Override
    public void onStop() {
        super.onStop();
        facebookUiHelper.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.native_sharing_options, container, false);
        facebookButton = rootView.findViewById(R.id.share_on_facebook);

        facebookButton.setOnClickListener(this);

        twitterButton = rootView.findViewById(R.id.share_on_twitter);

        twitterButton.setOnClickListener(this);


        genericShareButton = rootView.findViewById(R.id.share_generic_button);

        genericShareButton.setOnClickListener(this);

        userNameView = (TextView)rootView.findViewById(R.id.profile_name);
        pinLabelView = (TextView)rootView.findViewById(R.id.profile_pin_label);
        avatarView = (ImageView)rootView.findViewById(R.id.profile_image);

        loadingProgress = (ProgressBar)rootView.findViewById(R.id.loading_progress);

        editProfileButton = (ImageView)rootView.findViewById(R.id.profile_edit_button);
        editProfileButton.setOnClickListener(this);

        closeButton = (ImageView)rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        rootView.setOnClickListener(this);

        // Onboarding mode hides close and shows the forward arrow; otherwise the pencil icon is
        // shown and close is visible.
        if (isOnBoarding) {
            closeButton.setVisibility(View.GONE);
            editProfileButton.setImageResource(R.drawable.white_forward_arrow);
        } else {
            editProfileButton.setImageResource(R.drawable.white_pencil);
            closeButton.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onViewCreated and onStart call refreshUi, and the 300 ms throttle lets the second
        // of two close calls return early.
        refreshUi();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshUi();
    }

    private void refreshUi() {
        Utils.log("NativePinSharingFragment", "asking to refresh the UI", 0);
        long currentTimestamp = System.currentTimeMillis();
        // Example: onViewCreated refreshes at time t and onStart calls again at t + 50 ms; 50 <
        // 300, so the second call does nothing.
        if ((currentTimestamp - lastRefreshTime) < 300)
            return; // sometimes this method is being called more than one to start the view, for performance reasons we throttle it here.
        Utils.log("NativePinSharingFragment", "actually refresh the UI", 1);
        lastRefreshTime = currentTimestamp;
        GlideUser userContact = GlideApplication.getCurrentUser();
        // With no current user, a deferred snackbar is queued and the screen is left through the
        // back action before any view is filled.
        if(userContact == null) {
            Snackbar.make(getActivity(), "failed to load information, try again later", 1).showDeferred();
            getActivity().onBackPressed();
            return;
        }

        userNameView.setText(userContact.getFullName(getActivity()));

        pinLabelView.setText(getString(R.string.profile_pin, formattedPin));

        // The avatar's current size becomes the loader's maximum size. Before layout, both can be
        // 0, which Volley's ImageLoader treats as no size limit.
        int desiredWidth = avatarView.getWidth();
        int desiredHeight = avatarView.getHeight();


        GlideVolleyServer.getInstance().getImageLoader().get(userContact.getPicUrlForDisplay(), new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log("NativePinSharingFragment", "image fetch error " + Log.getStackTraceString(error), Log.WARN);
                loadingProgress.setVisibility(View.GONE);
                avatarView.setImageResource(R.drawable.empty_avatar);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can call this right away with a null bitmap when the image is not cached,
                // and again once it loads. The spinner hides on the first call, and the avatar is
                // set only when a bitmap is present.
                loadingProgress.setVisibility(View.GONE);
                Bitmap bmap = response.getBitmap();
                if (bmap != null) {

                    // On low-end devices the palette step is skipped, and the status bar keeps the
                    // blue set in onResume.
                    if (!GlideApplication.isLowEndDevice()) {
                        Palette.from(bmap).generate(new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette palette) {
                                // Palette generation finishes asynchronously, so the fragment may
                                // no longer be visible or attached by then.
                                if (!isVisible() || getActivity() == null)
                                    return; // silly NPEs sometimes!

                                int defaultColor = getResources().getColor(R.color.blue_toolbar);
                                // The colour is chosen in order: the vibrant swatch, then the dark
                                // vibrant swatch, then the toolbar blue.
                                Palette.Swatch visibleSwatch = palette.getVibrantSwatch();

                                if (visibleSwatch != null) {
                                    defaultColor = visibleSwatch.getRgb();
                                } else {
                                    visibleSwatch = palette.getDarkVibrantSwatch();
                                    if (visibleSwatch != null) {
                                        defaultColor = visibleSwatch.getRgb();
                                    }
                                }

                                Utils.setStatusBarColor(NativePinSharingFragment.this.getActivity().getWindow(), defaultColor);
                            }
                        });
                    }

                    avatarView.setImageBitmap(bmap);
                    // Once the avatar image is set, the edit button, and the close button when it
                    // is visible, are raised above it so they stay on top.
                    editProfileButton.bringToFront();
                    if (closeButton.getVisibility() == View.VISIBLE) {
                        closeButton.bringToFront();
                    }
                }

            }
        }, desiredWidth, desiredHeight);
        

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //appboy
        Activity currentActivity = getActivity();
        // The in-app message manager is registered again with the activity only when one is
        // attached and it is not finishing.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AppboyInAppMessageManager.getInstance().registerInAppMessageManager(currentActivity);
        }
        facebookUiHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the result lets the helper settle the pending share dialog; success and error
        // are only logged.
        facebookUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Utils.log("NativePinSharingFragment", String.format("Error: %s", error.toString()), Log.WARN);
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Utils.log("Activity", "Success!", Log.VERBOSE);
            }
        });

    }

    //Twitter related

    private void shareOnTwitter() {
        // Looks for an activity that takes a plain-text send and whose package name starts with
        // the Twitter app prefix. The first match becomes the explicit target for the intent.
        boolean installed = false;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.super_invite_message, shareUrl));
        i.setType("text/plain");
        final PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                installed = true;
                break;
            }

        if (installed) {
            if (getActivity() != null) {
                // Request code 0 is used both when starting from the activity and when starting
                // from the fragment.
                getActivity().startActivityForResult(i, 0);
            } else
                startActivityForResult(i, 0);
        } else {
            // Without the app, a web tweet intent is opened instead. It uses shareUrl as the url
            // parameter and the invite message, filled with an empty string, as the text.
            String tweetUrl = "http://www.twitter.com/intent/tweet?url=" + shareUrl + "&text=" + getString(R.string.super_invite_message, "");
            Intent twiterIntent = new Intent(Intent.ACTION_VIEW);
            twiterIntent.setData(Uri.parse(tweetUrl));
            startActivityForResult(twiterIntent, 0);
        }
    }


    public static interface IPinShareCallbacks {
    }


}
