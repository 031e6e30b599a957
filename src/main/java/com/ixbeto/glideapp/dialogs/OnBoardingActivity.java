/*
 * Runs a first-run sequence of child screens, an invite screen and an onboarding video, one at a
 * time. startOnBoardingIfNeeded launches this activity with request code 7, onCreate queues jobs
 * 13 then 17, and processJobs launches the first job whose conditions hold, then waits. When a
 * child returns, onActivityResult (and, as a fallback, onResume) resumes the queue; once it is
 * empty, finishOnboarding opens the landing page if onboarding and closes this activity. The
 * queues and isOnboarding are static, so every instance in the process shares this state.
 */
package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixbeto.glideapp.FlixShadowboxActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.GoogleAppInvitesActivity;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.MessagesObserver;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import app.log.StringHelper;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

// Request codes: 7 starts the onboarding flow, 13 is the invite flow, 17 is the onboarding video.
// Integer.MIN_VALUE in handledJobs marks that a flow result has already been handled.
public class OnBoardingActivity extends AppCompatActivity implements MessagesObserver {

    /**
     * Set from the is_onboarding extra in onCreate; it gates the logo tap, the back-button
     * shortcut, continuing the queue and opening the landing page.
     */
    private static boolean isOnboarding = false;
    /**
     * Job codes still to run, consumed in FIFO order by processJobs.
     */
    public static ConcurrentLinkedQueue<Integer> pendingJobs =
            new ConcurrentLinkedQueue<Integer>();
    /**
     * Carries the Integer.MIN_VALUE marker between onActivityResult and onResume; processJobs
     * clears it whenever it starts job 13 or 17, and onCreate clears it for a new run.
     */
    public static ConcurrentLinkedQueue<Integer> handledJobs =
            new ConcurrentLinkedQueue<Integer>();
    /**
     * Code of the last step attempted (13 or 17), set even when that step decides not to launch; 0
     * before any step.
     */
    private int currentJob = 0;

    private ImageView logoImage;
    RelativeLayout container;

    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Tapping the logo during the invite step of an onboarding run skips ahead to the
            // remaining jobs.
            if (isOnboarding && currentJob == 13){
                processJobs();
            }
        }
    };

    /**
     * Returns true only when it launched the invite activity for result, which tells processJobs
     * to stop and wait; this requires a first run of this version, skipInvitePrompt unset and no
     * true didAlreadyPromptInvite flag for the session.
     */
    private boolean showInviteDialog(){
        currentJob = 13;
        Utils.log("OnBoardingActivity", "OnBoardingActivity.inflateInviteDialog()", 1);

        if(AppInfo.isFirstRunThisVersion() && !GlideApplication.skipInvitePrompt && (GlideApplication.sessionFlags.get("didAlreadyPromptInvite") == null
                || !GlideApplication.sessionFlags.get("didAlreadyPromptInvite").booleanValue()))
        {
            // shouldFakeIt is true when the invite service reports availability or READ_CONTACTS
            // is not granted, and is passed on to createInviteIntent.
            boolean shouldFakeIt = GoogleAppInvitesActivity.isInviteAvailable()
                    || !Utils.hasPermission(android.Manifest.permission.READ_CONTACTS);
            Intent intent = GlideApplication.createInviteIntent(OnBoardingActivity.this,
                    true,
                    shouldFakeIt);
            startActivityForResult(intent, 13);

            ((RelativeLayout)findViewById(2131297008)).setBackgroundColor(Color.TRANSPARENT);

            // Clears all fragments from this activity while the invite activity is in front.
            showFragment(null);

            Utils.log("OnBoardingActivity",
                    "inflateInviteDialog() showing onboarding invite dialog", Log.VERBOSE);
            return true;
        }
        else {
            Utils.log("OnBoardingActivity",
                    "inflateInviteDialog() not showing onboarding invite dialog", Log.VERBOSE);
            return false;
        }
    }

    /**
     * Same contract as showInviteDialog: true means a video activity was launched for request code
     * 17; this needs a first run of this version, a non-empty URL from SystemInfo and no earlier
     * showing in this session.
     */
    private boolean showOnboardingVideo(){
        currentJob = 17;
        Utils.log("OnBoardingActivity", "OnBoardingActivity.inflateOnBoardingVideo)", 1);
        boolean showingVideo = false;

        String onboardingVideoURL = SystemInfo.getOnboardingVideoUrl();
        if( AppInfo.isFirstRunThisVersion() && !TextUtils.isEmpty(onboardingVideoURL)
                && (GlideApplication.sessionFlags.get("didAlreadyShowOnboardingVideo") == null
                || !GlideApplication.sessionFlags.get("didAlreadyShowOnboardingVideo").booleanValue())) {
            Intent intent = new Intent(this, FlixShadowboxActivity.class);
            intent.setAction("ACTION_ADD_IN_APP");
            Bundle data = new Bundle();
            data.putString("ACTION_IS_ONBOARDING",
                    "ACTION_IS_ONBOARDING");
            data.putString("ACTION_ADD_IN_APP_EXTRA",
                    onboardingVideoURL);

            intent.putExtra("extra_close_on_finish", true);
            intent.putExtras(data);
            // The session flag is set before launching, so a second call in the same session
            // returns false.
            GlideApplication.sessionFlags.put("didAlreadyShowOnboardingVideo", true);

            startActivityForResult(intent, 17);
            showingVideo = true;
        }
        else {
            showingVideo = false;
        }

        return showingVideo;
    }

    private void showFragment(Fragment newFragment){
        Utils.log("OnBoardingActivity",
            "OnBoardingActivity.showFragment()", 1);
        // All fragments are removed in one transaction, which is committed even when there are
        // none.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if(fragmentList != null && !fragmentList.isEmpty()){
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                transaction.remove(fragment);
            }
        }
        transaction.commit();
    }

    private void processJobs(){
        Utils.log("OnBoardingActivity", "OnBoardingActivity.startHandelingOnBoardingFlow()", 1);

        // Trace with [13, 17]: 13 is removed; if the invite launches, the method returns and 17
        // waits in the queue; if not, 17 is tried, and if that also declines, the loop ends and
        // onboarding finishes.
        while(!pendingJobs.isEmpty()){
            boolean shouldBreak = false;
            int job = pendingJobs.remove();
            // The job is recorded, but for 13 and 17 the next step clears handledJobs, dropping
            // this entry and any Integer.MIN_VALUE marker.
            handledJobs.add(job);
            switch(job){
                case 13:
                    handledJobs.clear();
                    shouldBreak = showInviteDialog();
                    break;
                case 17:
                    handledJobs.clear();
                    shouldBreak = showOnboardingVideo();
                    break;
                // Unknown codes are skipped without stopping the loop.
                default:
                    break;
            }
            if(shouldBreak){
                return;
            }
        }

        finishOnboarding();
    }

    public static boolean startOnBoardingIfNeeded(final Activity a) {
        boolean started = false;
        //Starts the onboarding activity (if it hasn't been started already) and
        // returns true, else returns false.
        if (AppInfo.isFirstRun() && (GlideApplication.sessionFlags.get("did_start_onboarding") == null ||
                !GlideApplication.sessionFlags.get("did_start_onboarding"))) {
            GlideApplication.sessionFlags.put("did_start_onboarding", true);

            // These extras are what onCreate reads: is_onboarding sets isOnboarding and
            // request_code 7 queues both jobs.
            Intent onBoardingIntent = new Intent(a, OnBoardingActivity.class);
            onBoardingIntent.putExtra("is_onboarding", true);
            onBoardingIntent.putExtra("request_code",
                    7);
            a.startActivity(onBoardingIntent);
            started = true;
        }
        return started;
    }

    public void finishOnboarding(){
        Utils.log("OnBoardingActivity", "OnBoardingActivity.finish()", 1);

        if(isOnboarding){
            Utils.log("OnBoardingActivity", "Intent to LandingPageActivity", Log.VERBOSE);
            Intent intent = new Intent(this, LandingPageActivity.class);
            // CLEAR_TOP brings an existing landing page instance forward and closes the activities
            // above it in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Always closes this activity, onboarding or not.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log("OnBoardingActivity", "OnBoardingActivity.onActivityResult()", 1);
        StringHelper.appendAndLog(
                new StringBuilder()
                        .append("onActivityResult, got back with requestCode: ")
                        .append(requestCode)
                        .append(" resultCode:")
                        .append(resultCode)
                        .append(" "),
                data == null ? "" : data.toString(),
                "OnBoardingActivity",
                Log.VERBOSE);

        // Examples: requestCode 13 always continues the flow; an unrelated code such as 99
        // continues only when no marker was stored, and otherwise just consumes the marker and
        // logs.
        boolean
                knownRequestCode = requestCode == 13 || requestCode == 17,
                flowDoneSoFar = handledJobs.remove(Integer.MIN_VALUE);
        if(knownRequestCode || !flowDoneSoFar){
            //Process jobs or finish.
            handledJobs.add(Integer.MIN_VALUE);

            // The marker just added tells onResume this return has been handled; a flow started
            // for a single step (isOnboarding false) finishes here.
            if(isOnboarding && !pendingJobs.isEmpty()){
                processJobs();
            }
            else {
                finishOnboarding();
            }
        }
        else  {
            Utils.log("OnBoardingActivity",
                "onActivityResult, not our stuff " + requestCode + ", alreadyHandled==" + flowDoneSoFar,
                    Log.VERBOSE);
        }
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is never called, so Back does nothing unless invite back is enabled
        // and the invite step of an onboarding run is current; then it skips to the remaining
        // jobs.
        if(SystemInfo.isInviteBackEnabled()
                && currentJob == 13
                && isOnboarding) {
            if(SystemInfo.isBackButtonLoggingEnabled()){
                // The analytics call reads contact counts from the database and from the device,
                // and is posted to the application handler rather than run inline.
                GlideApplication.getHandler().post(new Runnable(){

                    @Override
                    public void run() {
                        GlideLogger.getInstance().logInviteAnalytics(1005,
                                "BACK_BUTTON",
                                ContactsDatabaseHelper.getInstance().getContactDao().count(),
                                (long) ContactsUtils.getInstance().countDeviceContacts(GlideApplication.appContext));
                    }
                });
            }
            //Runs through the remaining onboarding steps
            processJobs();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.log("OnBoardingActivity", newConfig.toString(), Log.WARN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("OnBoardingActivity", "OnBoardingActivity.onCreate()", 1);
        super.onCreate(savedInstanceState);
        setContentView(2131493097);

        Bundle bundle = null;
        if(getIntent() != null){
            bundle = getIntent().getExtras();
        }
        // With no extras the activity finishes, but onCreate keeps going: result stays -1 and
        // falls through to the default branch below.
        if(bundle == null){
            finishOnboarding();
        }

        Utils.log("OnBoardingActivity", "OnBoardingActivity.initUi()", 1);

        logoImage = (ImageView) findViewById(2131297010);
        container = (RelativeLayout) findViewById(2131297009);

        logoImage.setOnClickListener(imageClickListener);

        int result = -1;
        if(bundle != null){
            // The static isOnboarding is overwritten by each new instance, and request_code picks
            // the branch below, defaulting to -1.
            isOnboarding = bundle.getBoolean("is_onboarding");
            result = bundle.getInt("request_code", -1);
        }

        switch(result){
            case 7:
                Utils.log("OnBoardingActivity", StringHelper.startBuilder("starting the onboarding process, isOnboarding == ").append(isOnboarding).toString(), Log.VERBOSE);
                Utils.log("OnBoardingActivity", "OnBoardingActivity.startOnBoarding()", 1);
                // Invite is queued before video; handledJobs is cleared so no stale marker from an
                // earlier run affects result handling.
                pendingJobs.add(13);
                pendingJobs.add(17);
                handledJobs.clear();
                processJobs();
                break;
            case 13:
                Utils.log("OnBoardingActivity", StringHelper.startBuilder("starting the invite process, isOnboarding == ").append(isOnboarding).toString(), Log.VERBOSE);
                // Codes 13 and 17 run that single step directly without touching the queue.
                showInviteDialog();
                break;
            case 17:
                Utils.log("OnBoardingActivity", StringHelper.startBuilder("starting the onboarding video process, isOnboarding == ").append(isOnboarding).toString(), Log.VERBOSE);
                showOnboardingVideo();
                break;
            default:
                Utils.log("OnBoardingActivity", StringHelper.startBuilder("for some reason we were called without a job to do, finishing! isOnboarding == ").append(isOnboarding).toString(), Log.INFO);
                finishOnboarding();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.log("OnBoardingActivity", "OnBoardingActivity.onDestroy()", 1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isOnboarding) {
            // During onboarding, every pause resets the new-message tooltip preference to not
            // shown.
            SharedPrefsManager.getInstance().setDidShowNewMessageToolTip(false);
        }
        Utils.log("OnBoardingActivity", "OnBoardingActivity.onPause()", 1);

        // Observer registration is paired: removed on pause, added on resume.
        GlideNotificationManager.getInstance(this).removeObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log("OnBoardingActivity", "OnBoardingActivity.onResume()", 1);
        GlideNotificationManager.getInstance(this).addObserver(this);

        // Consuming the marker here means onActivityResult already handled this return. Otherwise
        // a stored 17 in handledJobs is taken as a finished video step, and the queue is continued
        // or the flow finished, with a fresh marker stored afterwards.
        if(!OnBoardingActivity.handledJobs.remove(Integer.MIN_VALUE)){
            boolean didHack = false;
            synchronized (this){

                boolean onboarding =
                        isOnboarding,
                        fixingOldPhase1 =
                                OnBoardingActivity.handledJobs.remove(17),
                        awaitingFlowComplete =
                                fixingOldPhase1;
                if (awaitingFlowComplete) {
                    if (onboarding && !pendingJobs.isEmpty()) {
                        processJobs();
                    } else {
                        finishOnboarding();
                    }
                    didHack = true;
                }
            }
            if(didHack){
                handledJobs.add(Integer.MIN_VALUE);
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        Utils.log("OnBoardingActivity", "OnBoardingActivity.onStart()", 1);
        // Visibility is reported as true on start and false on stop.
        GlideApplication.setActivityVisible(OnBoardingActivity.this, true);
    }

    @Override
    protected void onStop(){
        super.onStop();
        GlideApplication.setActivityVisible(OnBoardingActivity.this, false);
        Utils.log("OnBoardingActivity",
                "OnBoardingActivity.onStop() flow done so far: " + handledJobs.toString(),
                Log.INFO);
    }

    @Override
    public void onMessagesChanged(Object obj) {
    }

}
