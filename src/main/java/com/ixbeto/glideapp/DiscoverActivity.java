/*
 * Hosts the discover screen: a main card fragment plus one of three secondary panels (join,
 * preview, filter). It also drives the discover network requests. searchNewFriends builds filter
 * parameters from shared preferences, and the numbered listener classes hand results to the main
 * fragment or the adapter cache; an AtomicBoolean prevents overlapping searches. A separate loop,
 * started in onStart and stopped in onStop, posts a user-active update every refreshIntervalMs
 * while the user is joined. Picture upload, gender sync, mode changes and notifications for new
 * messages and threads are handled here too.
 */
package com.ixbeto.glideapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.S3Uploader;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.analytics.AnalyticsAppflyer;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.fragments.DiscoverFilterFragment;
import com.ixbeto.glideapp.fragments.DiscoverJoinFragment;
import com.ixbeto.glideapp.fragments.DiscoverPreviewFragment;
import com.ixbeto.glideapp.fragments.GladosDiscoverMainFragment;
import com.ixbeto.glideapp.interfaces.MessagesObserver;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideNotification;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverActivity extends FragmentActivity implements MessagesObserver {

    /**
     * Shared by all instances, and rewritten by DiscoverActivity$2 from the server's
     * validityPeriod. It stays at 60000 ms until then.
     */
    static int refreshIntervalMs = 60 * 1000;
    /**
     * Static, so the value outlives the activity. It is only written and read through setSavedMode
     * and getSavedMode.
     */
    private static int savedMode = 0;
    /**
     * Static flag that makes the next searchNewFriends skip the cache check. It is set by
     * requestFreshSearch and updateUserDiscoverMode and cleared once a request is attempted. It
     * also decides whether the search analytics events are sent.
     */
    private static boolean freshSearch = false;
    /**
     * Profile gender code: 0 male, 1 female, 2 for any other value, as mapped from the
     * profile_info string in onCreate.
     */
    private short gender = 2;
    private String firstName = null;
    private String lastName = null;
    private String picUrl = null;
    private S3Uploader uploader;
    /**
     * Picture passed in the launching intent. getDiscoverBitmap falls back to it, and
     * DiscoverActivity$3 clears it when an upload completes.
     */
    Bitmap pendingBitmap = null;
    JSONObject profileInfo = null;
    /**
     * Secondary panels created on demand, indexed by showTab's argument: 0 join, 1 preview, 2
     * filter. A null entry means the panel is not created yet or has been removed.
     */
    private final Fragment[] tabFragments = new Fragment[3];

    GladosDiscoverMainFragment mainFragment = null;
    /**
     * Lets the welcome dialog appear at most once per activity instance. It is set in onCreate and
     * cleared when the dialog is shown.
     */
    private boolean showWelcomeDialog = false;


    /**
     * Blocks overlapping searchNewFriends requests. It is raised before a request is sent and
     * cleared by the parsing task or the error listener. It is created in onCreate, so it is null
     * before that.
     */
    AtomicBoolean searchInProgress = null;
    /**
     * Main-looper handler that runs the refresh runnable. It is created in onCreate, which must
     * run before startRefreshTimer uses it.
     */
    Handler handler = null;
    /**
     * The single pending refresh task, or null while the timer is stopped.
     */
    private Runnable refreshRunnable = null;

    /**
     * Listeners for the user-active update that DiscoverActivity$9 sends. Both end by calling
     * startRefreshTimer, so a failure does not break the loop.
     */
    final GlideErrorListener errorListener = new DiscoverActivity$1(this);

    final GlideListener responseListener = new DiscoverActivity$2(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.discover_layout);

        // Created before the fragment transaction and showTab, because showTab(3) calls
        // searchNewFriends, which reads this flag.
        searchInProgress = new AtomicBoolean(false);
        handler = new Handler(getMainLooper());

        uploader = new S3Uploader();

        pendingBitmap = getIntent().getParcelableExtra("DISCOVER_USER_NEW_BITMAP_IMG");

        // A malformed profile_info string is ignored. profileInfo then stays null, and every value
        // below falls back to the current user.
        final String data = getIntent().getStringExtra("profile_info");
        if (!TextUtils.isEmpty(data)) {
            try {
                profileInfo = new JSONObject(data);
            } catch (final JSONException e) {
                profileInfo = null;
            }
        }
        String gensparam = null;
        if (profileInfo != null) {
            // optString returns an empty string for a missing key, and the isEmpty checks below
            // treat that like an absent value.
            firstName = profileInfo.optString("firstName");
            lastName = profileInfo.optString("lastName");
            gensparam = profileInfo.optString("gender");
            picUrl = profileInfo.optString("picUrl");
        }

        if (TextUtils.isEmpty(firstName)) {
            firstName = GlideApplication.getCurrentUser().getNameFirst();
        }
        if (TextUtils.isEmpty(lastName)) {
            lastName = GlideApplication.getCurrentUser().getNameLast();
        }
        if (TextUtils.isEmpty(picUrl)) {
            picUrl = GlideApplication.getCurrentUser().getPicUrl();
        }
        // Only the exact strings "male" and "female" map to 0 and 1. Any other non-empty value
        // gives 2.
        if (TextUtils.isEmpty(gensparam)) {
            gender = GlideApplication.getCurrentUser().getGender();
        } else {
            if (gensparam.equals("male")) {
                gender = 0;
            } else if (gensparam.equals("female")) {
                gender = 1;
            } else {
                gender = 2;
            }
        }

        boolean isModeFromWalkie = getIntent().getBooleanExtra("MODE_DISCOVER_FROM_WALKIETALKIE", false);
        showWelcomeDialog = true;


        // The main fragment is always created and added first, because showTab hides or shows it
        // and the filter panel is given a reference to it.
        mainFragment = new GladosDiscoverMainFragment();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.discover_main_container, mainFragment);
        ft.commit();

        // Joined users, and launches flagged from walkie-talkie, go straight to the main cards; 3
        // falls into showTab's default branch. All other users see the join panel.
        if (SharedPrefsManager.getInstance().isAppUserJoinedToDiscover() || isModeFromWalkie) {

            showTab(3);

        } else {
            showTab(0);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 10012 with non-null data is handled. The join panel, if visible,
        // previews the bitmap while the same bitmap is uploaded, and DiscoverActivity$3 records
        // the resulting link.
        if (requestCode == 10012 && data != null) {
            final Bitmap bitmap = data.getParcelableExtra("image_bitmap");
            if (tabFragments[0] != null && tabFragments[0].isVisible()) {
                ((DiscoverJoinFragment) tabFragments[0]).setPreviewBitmap(bitmap);
            }
            // set the new image and upload to S3
            final S3Uploader.onUploadComplete listener = new DiscoverActivity$3(this);
            uploader.uploadImage(bitmap, listener);
        }
    }

    /**
     * onStop stops the timer and onStart restarts it, so user-active updates are sent only while
     * the activity is started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.appboyAnalytics.stopSession(this);
        GlideApplication.setActivityVisible(this, false);
        stopRefreshTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
        GlideApplication.appboyAnalytics.startSession(this);
        startRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so onMessagesChanged is only called in
        // between.
        GlideNotificationManager.getInstance(this).addObserver(this);
        // Only joined users search on resume. searchNewFriends may still skip the request when the
        // cache is valid or a search is already running.
        if (SharedPrefsManager.getInstance().isAppUserJoinedToDiscover()) {
            searchNewFriends();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlideNotificationManager.getInstance(this).removeObserver(this);

    }

    /**
     * Switches the secondary container. Values 0, 1 and 2 create the join, preview or filter
     * fragment on first use, hide the main fragment and replace the secondary container with that
     * panel. Any other value, and callers use 3, removes every created panel, clears the array,
     * starts a search and shows the main fragment. All changes go into one transaction, committed
     * at the end.
     */
    public final void showTab(final int selected) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.discover_card_dismiss_animation,
                R.anim.discover_card_enter_animation);
        Fragment newFrag = null;
        switch (selected) {
            case 0:
                if (tabFragments[0] == null) {
                    tabFragments[0] = new DiscoverJoinFragment();
                }
                newFrag = tabFragments[0];
                break;
            case 1:
                if (tabFragments[1] == null) {
                    tabFragments[1] = new DiscoverPreviewFragment();
                }
                newFrag = tabFragments[1];
                break;
            case 2:
                // The main fragment is handed to the filter panel only when the panel is first
                // created.
                if (tabFragments[2] == null) {
                    tabFragments[2] = new DiscoverFilterFragment();
                    ((DiscoverFilterFragment) tabFragments[2]).setMainFragment(mainFragment);
                }
                newFrag = tabFragments[2];
                break;
            default:
                break;
        }
        if (newFrag != null) {
            ft.hide(mainFragment);
            ft.replace(R.id.discover_secondary_container, newFrag);

        } else {

            // Removing and nulling the panels means the next visit builds new fragment instances.
            for (int i = 0; i < tabFragments.length; i++) {
                if (tabFragments[i] != null) {
                    ft.remove(tabFragments[i]);
                    tabFragments[i] = null;
                }
            }

            // The search is started before the transaction commits. searchNewFriends may skip it
            // when the cache is still valid.
            searchNewFriends();
            ft.show(mainFragment);

            // The dialog is shown only for a joined user whose discover mode is off, and only once
            // per instance. "Yes" turns the mode on through DiscoverActivity$4; "no" just closes
            // the dialog.
            if (SharedPrefsManager.getInstance().isAppUserJoinedToDiscover() && !SharedPrefsManager.getInstance()
                    .isDiscoverEnabled() && showWelcomeDialog) {
                showWelcomeDialog = false;
                final AlertDialog.Builder builder = new AlertDialog.Builder
                        (new ContextThemeWrapper(this, 2131689543));
                builder.setTitle(null);
                builder.setMessage(R.string.discover_user_welcome_message);
                builder.setPositiveButton(R.string.button_yes, new DiscoverActivity$4(this));
                builder.setNegativeButton(R.string.button_no, new DiscoverActivity$5(this));
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        ft.commit();
    }

    /**
     * Back goes from the filter panel to the main cards and from the preview panel to the join
     * panel. Otherwise the main fragment may consume it. The activity finishes when that fragment
     * is missing, hidden or declines.
     */
    @Override
    public void onBackPressed() {
        if (tabFragments[2] != null && tabFragments[2].isVisible()) {
            showTab(3);
        } else if (tabFragments[1] != null && tabFragments[1].isVisible()) {
            showTab(0);
        } else {
            if (mainFragment == null || !mainFragment.isVisible() || !mainFragment.handleBackPressed()) {
                finish();
            }
        }
    }

    /**
     * Maps fact to the gender code (true gives 0 male, false gives 1 female) and sends it to the
     * profile with the picture URL and names. While an S3 upload runs, the call is reposted every
     * 100 ms through DiscoverActivity$6 until the upload ends. The gender field is updated right
     * away even when sending is postponed.
     */
    public final void syncGenderToProfile(boolean fact) {
        JSONObject jsonparams = null;
        gender = fact ? (short) 0 : (short) 1;
        if (S3Uploader.isUploadInProgress()) {
            // delay gender sync, let user upload the real profile pic first.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new DiscoverActivity$6(this, fact), 100L);
        } else {
            final GlideUser user = GlideApplication.getCurrentUser();
            if (user != null) {
                // The current user's URL replaces the cached one, which picks up a link stored by
                // DiscoverActivity$3.
                picUrl = user.getPicUrl();
            }
            // Without a picture URL nothing is sent. When there is one, the map holds at least
            // gender and picUrl, so len is at least 2 and jsonparams is built.
            if (!TextUtils.isEmpty(picUrl)) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("gender", gender == 0 ? "male" : "female");
                params.put("picUrl", picUrl);
                if (!TextUtils.isEmpty(firstName)) {
                    params.put("firstName", firstName);
                }
                if (!TextUtils.isEmpty(lastName)) {
                    params.put("lastName", lastName);
                }
                final int len = params.size();
                jsonparams = len > 0 ? new JSONObject(params) : null;
            }
            if (jsonparams != null) {
                EditProfileActivity.updateProfile(jsonparams, false);
            }
        }
    }

    /**
     * Sends the discover on/off mode with the current user's parameters; DiscoverActivity$8 and
     * DiscoverActivity$7 handle the reply. The birthday is saved first when one is given.
     * freshSearch is set even when there is no current user, so the next search skips the cache.
     */
    public final void updateUserDiscoverMode(final boolean flag, final Calendar updateTime) {

        final GlideErrorListener errorListener2 = new DiscoverActivity$7(this);

        final GlideListener responseListener2 = new DiscoverActivity$8(this, flag);

        if (updateTime != null) {
            SharedPrefsManager.getInstance().setBirthday(updateTime);
        }
        freshSearch = true;

        final GlideUser user = GlideApplication.getCurrentUser();
        if (user != null) {
            // The activity's gender code is written to the user before getDiscoverModeParams is
            // called.
            user.setGender(gender);
            final HashMap<String, String> jsonparams = user.getDiscoverModeParams(flag);
            GlideVolleyServer.getInstance().updateDiscoverMode(jsonparams, responseListener2, errorListener2);
        }

    }

    /**
     * Cancels the pending refresh and drops the runnable. When nothing is scheduled it does
     * nothing.
     */
    public final void stopRefreshTimer() {
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
    }

    /**
     * Schedules one user-active update refreshIntervalMs from now, 60000 ms by default. A
     * finishing activity, or a user not joined to discover, stops the timer instead.
     */
    public final void startRefreshTimer() {
        if (!isFinishing() && SharedPrefsManager.getInstance().isAppUserJoinedToDiscover()) {
            if (refreshRunnable == null) {
                refreshRunnable = new DiscoverActivity$9(this);
            }
            // Removing callbacks first keeps at most one post pending, even though onStart and
            // both listeners call this method.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, refreshIntervalMs);
        } else {
            stopRefreshTimer();
        }

    }

    /**
     * Starts a discover search unless one is running or the adapter cache is still valid. It
     * returns true only when the request was skipped because the cache was valid. It returns false
     * both when a search is already running and when a new request was sent.
     */
    private boolean searchNewFriends() {
        boolean cacheValid = false;
        if (!searchInProgress.get()) {
            // freshSearch skips the cache check entirely, so after a mode change or
            // requestFreshSearch the next idle call always sends a request.
            cacheValid = freshSearch ? false : DiscoverCardFragmentAdapter.isCacheValid(Calendar
                    .getInstance());
            if (!cacheValid) {
                // The flag is raised and progress shown before the request is built, so another
                // call in the meantime returns without searching.
                searchInProgress.set(true);
                if (mainFragment != null) {
                    mainFragment.showProgress();
                }

                // Sort key 1, the default, selects distance order, but only when a last location
                // is known; otherwise local=0 is sent. Filter gender defaults to 0. Missing ages
                // read as -1, which triggers the default range below.
                final boolean sortByDistance = (1
                        == SharedPrefsManager.getInstance().getIntForKey("DiscoverFilterFragment_SORT_BY_KEY", 1));
                final int filterGender = SharedPrefsManager.getInstance()
                        .getIntForKey("DiscoverFilterFragment_GENDER_KEY", 0);
                int minAge = SharedPrefsManager.getInstance()
                        .getIntForKey("DiscoverFilterFragment_MIN_AGE_KEY", -1);
                int maxAge = SharedPrefsManager.getInstance()
                        .getIntForKey("DiscoverFilterFragment_MAX_AGE_KEY", -1);

                // A stored maximum of 40 is sent as 999.
                if (maxAge == 40) {
                    maxAge = 999;
                }
                if (minAge < 0 || maxAge < 0) {
                    final Calendar userBirthdate = SharedPrefsManager
                            .getInstance().getBirthday();
                    final int useracutalage = Utils.getAge(userBirthdate
                                    .get(Calendar.DAY_OF_MONTH),
                            userBirthdate.get(Calendar.MONTH),
                            userBirthdate.get(Calendar.YEAR));

                    // default age range is the user's age x from x - 10 to
                    // x + 10, limited to 13..17 for users below 18 and to
                    // 18..40 otherwise
                    int minAgeLimit, maxAgeLimit;
                    if (useracutalage > 0 && useracutalage < 18) {
                        // underage
                        minAgeLimit = 13;
                        maxAgeLimit = 17;
                    } else {
                        minAgeLimit = 18;
                        maxAgeLimit = 40;
                    }
                    int[] ages = new int[2];
                    // Worked cases: age 25 gives 18..35, and age 15 gives 13..17. Age 60 clamps
                    // both ends to 40. Age 0 falls into the adult branch and gives 18 and min(10,
                    // 40) = 10; 10 is below 18, so the maximum becomes 28.
                    ages[0] = Math.min(Math.max(useracutalage - 10,
                            minAgeLimit), 40);
                    ages[1] = Math.min((useracutalage + 10), maxAgeLimit);
                    ages[1] = ages[1] < minAgeLimit ? (minAgeLimit + 10) : ages[1];
                    if (GlideVolleyServer.isDebug) {
                        Utils.log("DiscoverActivity",
                                "using " + "User Default Age Range - "
                                        + Arrays.toString(ages), 2);
                    }
                    minAge = ages[0];
                    maxAge = ages[1];

                    // Saving the computed range means later searches read it from preferences and
                    // skip this calculation.
                    SharedPrefsManager.getInstance()
                            .setIntPreference("DiscoverFilterFragment_MIN_AGE_KEY", minAge);
                    SharedPrefsManager.getInstance()
                            .setIntPreference("DiscoverFilterFragment_MAX_AGE_KEY", maxAge);
                }


                // check if the location service is available on this or not
                // to decide sort order.
                final Location currLoc = GlideApplication.getLastLocation();

                final GlideErrorListener errorListener1 = new DiscoverActivity$10(this);

                final GlideListener responseListener1 = new DiscoverActivity$11(this);

                final HashMap<String, String> jsonparams = new HashMap<>();

                // With 100 stored cards the limit is 500. With 4800 or more it caps at 5000.
                final int urel = Diablo1DatabaseHelper.getInstance().getDiscoverCardCount();
                // ask for 400 more records than are stored already, at most 5000.
                jsonparams.put("limit", String.valueOf(Math.min((urel + 400), 5000)));
                // pass the latitude, longitude and altitude (if available)
                if (currLoc != null) {
                    jsonparams.put("lat", String.valueOf(currLoc.getLatitude()));
                    jsonparams.put("lon", String.valueOf(currLoc.getLongitude()));
                    jsonparams.put("alt", String.valueOf(currLoc.getAltitude()));
                }

                // filter based on gender, any other value searches both.
                if (filterGender == 2) {
                    // Filter codes differ from the profile gender codes: here 2 sends "f" and 1
                    // sends "m", while in the gender field 1 means female.
                    jsonparams.put("gender", "f");
                    if (freshSearch) {
                        GlideApplication.appboyAnalytics
                                .setUserEvent("eventDiscover_GenderSearchParam_Female");
                    }
                } else if (filterGender == 1) {
                    jsonparams.put("gender", "m");
                    if (freshSearch) {
                        GlideApplication.appboyAnalytics.setUserEvent("eventDiscover_GenderSearchParam_Male");
                    }
                } else {
                    if (freshSearch) {
                        GlideApplication.appboyAnalytics.setUserEvent("eventDiscover_GenderSearchParam_Any");
                    }
                }


                // filter based on distance
                if (sortByDistance && currLoc != null) {
                    // if local then send local=1 else ask for others.
                    jsonparams.put("local", "1");
                    if (freshSearch) {
                        GlideApplication.appboyAnalytics.setUserEvent("eventDiscover_SortOrderParam_NearBy");
                    }
                } else {
                    // search using lastseen
                    jsonparams.put("local", "0");
                    if (freshSearch) {
                        GlideApplication.appboyAnalytics.setUserEvent("eventDiscover_SortOrderParam_LastSeeny");
                    }

                }

                // filtering on the basis of age range
                jsonparams.put("minAge", String.valueOf(minAge));
                jsonparams.put("maxAge", String.valueOf(maxAge));

                if (freshSearch) {
                    AnalyticsAppflyer.logEvent("did_DISCOVER_SEARCH");
                    GlideApplication.appboyAnalytics.setUserEvent("eventDiscover_NewSearchRequestInitiated");
                }
                // A null return clears the flag at once, so the next call can try again. Otherwise
                // the listeners clear it.
                if (GlideVolleyServer.getInstance().searchDiscoverUsers(jsonparams, responseListener1, errorListener1)
                        != null) {
                    searchInProgress.set(true);
                } else {
                    searchInProgress.set(false);
                }
                // freshSearch is cleared only after a request was attempted. A call that finds a
                // search in progress leaves it set for the next call.
                freshSearch = false;
            }
        }
        return cacheValid;
    }

    public static void requestFreshSearch() {
        freshSearch = true;
    }

    /**
     * Prefers the bitmap still being uploaded, then the intent's pendingBitmap. It returns null
     * when neither exists.
     */
    public final Bitmap getDiscoverBitmap() {
        Bitmap bmp = null;
        if (S3Uploader.isUploadInProgress() && uploader != null) {
            bmp = uploader.getPendingBitmap();
        }
        return bmp == null ? pendingBitmap : bmp;
    }

    public static void setSavedMode(int index) {
        savedMode = index;

    }

    public static int getSavedMode() {
        return savedMode;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final short getGender() {
        return gender;
    }

    /**
     * Refreshes the cached URL from the current user on every call, so it reflects uploads
     * completed after onCreate.
     */
    public final String getPicUrl() {
        final GlideUser user = GlideApplication.getCurrentUser();
        if (user != null) {
            picUrl = user.getPicUrl();
        }
        return picUrl;
    }

    /**
     * Valid only after onCreate, which creates the flag.
     */
    public final boolean isSearchInProgress() {
        return searchInProgress.get();
    }

    /**
     * Observer callback registered with GlideNotificationManager. A new message shows a
     * notification only when its thread is not silenced and its silent-until time has passed. A
     * new thread has any active silence reset and always shows the new-chat notification. Showing
     * is posted with runOnUiThread, so it happens on the UI thread whatever thread calls this.
     */
    @Override
    public final void onMessagesChanged(final Object object) {
        if (object instanceof GlideMessage) {
            final GlideMessage message = (GlideMessage) object;
            final GlideThread gthread = Diablo1DatabaseHelper.getInstance().getThread(message.getThreadId());
            if (!gthread.isSilenced() && System.currentTimeMillis() >= gthread.getDateSilentUntilMs()) {
                // Non-video messages get status 0 as soon as they are announced. Video messages
                // keep their status.
                if (!message.getType().equals("video")) {
                    Diablo1DatabaseHelper.getInstance().setMessageStatus(message.getMessageId(), 0);
                }
                final GlideNotification gn = new GlideNotification(this, null);
                gn.setMessage(message);
                gn.setOnClickListener(new DiscoverActivity$12(this, message));
                runOnUiThread(new DiscoverActivity$13(this, gn));
            }
        } else if (object instanceof GlideThread) {
            final GlideThread thread = (GlideThread) object;
            // let's show a yellow notification bar
            // which when pressed will open the chat window
            if (System.currentTimeMillis() < thread.getDateSilentUntilMs()) {
                // An active silence on the new thread is reset to 0 before the notification is
                // posted.
                Diablo1DatabaseHelper.getInstance().setThreadSilencedUntil(thread, 0L);
            }
            runOnUiThread(new DiscoverActivity$14(this, thread));
        }

    }

}
