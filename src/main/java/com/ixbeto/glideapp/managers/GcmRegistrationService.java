/*
 * A WorkManager worker that gets an FCM token when none is stored and registers it with the app
 * server, recording success in SharedPrefsManager. scheduleRegistration is the entry point: it
 * enqueues the worker as unique work "GCM_REG_JOB_TAG" with REPLACE, requiring a network and using
 * exponential backoff from 30 s. It cancels that work instead when the user is logged out or
 * already registered. registerIfNeeded compares the current Firebase token with the stored one and
 * either saves a changed token, which schedules on its own, or schedules directly. doWork returns
 * retry for transient failures, so WorkManager's backoff drives repeated attempts.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.GlideVolleyError;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class GcmRegistrationService extends Worker {
    //region Statics
    private static final Object registrationLock = new Object();
    //endregion

    public GcmRegistrationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    //region Public

    @Override
    public void onStopped() {

    }

    /**
     * Returns failure, which ends the work without retry, when the user is logged out, when Play
     * services are missing, or when a stored token is already registered.
     */
    @Override
    @NonNull
    public Result doWork() {
        // Every analytics entry on the token-request path uses this event. Its type argument is 0
        // when a request starts, 1 when Play services are missing and 2 for errors.
        GlideLoggerConsts.client_events logEvent = GlideLoggerConsts.client_events.CLIENT_EVENTS_2010_REQUEST_TOKEN;
        if (GlideApplication.isLoggedIn() == false) {
            return Result.failure();
        }

        final SharedPrefsManager instance = SharedPrefsManager.getInstance();
        String regId = instance.getGcmRegistrationId();
        // With no stored token, the registered flag is cleared before a new token is requested.
        if (TextUtils.isEmpty(regId)) {
            instance.setGcmRegistered(false);
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int playServicesAvailable = apiAvailability.isGooglePlayServicesAvailable(GlideApplication.appContext);
            if (playServicesAvailable == ConnectionResult.SUCCESS) {
                try {
                    //log to analytics
                    GlideLogger.getInstance().logClientEventType(logEvent, 0, null);
                    FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                    // getToken blocks until Firebase answers, which is acceptable here because
                    // doWork runs on a background thread.
                    regId = instanceID.getToken("YOUR_FCM_SENDER_ID", "FCM");
                    if (TextUtils.isEmpty(regId)) {
                        Utils.log("GcmRegistrationService", "something got messed up, reg_id is empty", 5);
                        regId = "";
                        //log to analytics
                        ArrayMap<String, Object> arrayMap = new ArrayMap<>(1);
                        arrayMap.put("var2", "GcmRegistrationService.getRegistrationId(): got null/empty from mInstanceID.register");
                        GlideLogger.getInstance().logClientEventType(logEvent, 2, arrayMap);
                    }
                } catch (IOException e) {
                    Utils.log("GcmRegistrationService", Log.getStackTraceString(e), 4);
                    regId = "";

                    //log to analytics
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>(1);
                    arrayMap.put("var2", new StringBuilder("GcmRegistrationService.getRegistrationId(): ").append(Log.getStackTraceString(e)).toString());
                    GlideLogger.getInstance().logClientEventType(logEvent, 2, arrayMap);
                }

                // An empty token, whether from an empty reply or an IOException, leads to a retry
                // with backoff.
                if (TextUtils.isEmpty(regId)) {
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>(1);
                    arrayMap.put("var2", "GcmRegistrationService.onHandledIntent() no token, calling scheduleGcmRegistrationIfNeeded()");
                    GlideLogger.getInstance().logClientEventType(logEvent, 2, arrayMap);
                    return Result.retry();
                } else {
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>(2);
                    arrayMap.put("token", regId);
                    arrayMap.put("var2", "GcmRegistrationService.onHandledIntent() getRegistrationId");
                    
                    //log to analytics
                    GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_2011_TOKEN_PROVIDED_BY_GOOGLE, -1, arrayMap);
                    // The token is saved before the server call. If registration then fails, the
                    // next run takes the stored-token branch and repeats only the server call.
                    instance.setGcmRegistrationId(regId);
                    return registerOnGlide(regId);
                }
            } else {
                Utils.log("GcmRegistrationService", "cannot register GCM since play services is not available", 4);
                ArrayMap<String, Object> arrayMap = new ArrayMap<>(1);
                arrayMap.put("var2", "GcmRegistrationService.onHandledIntent() playServicesNotAvailable:"+ playServicesAvailable);
                GlideLogger.getInstance().logClientEventType(logEvent, 1, arrayMap);
            }
        } else {
            // A stored token that is already registered falls through to failure, since there is
            // nothing left to do.
            if (!instance.isGcmRegistered()) {
                return registerOnGlide(regId);
            }
        }
        return Result.failure();
    }

    //register the token on the glide server and store whether that succeeded
    @NonNull
    private Result registerOnGlide(String regId) {
        // Blocks for up to 30,000 ms waiting for the server's response to the "add" request.
        final NetworkUtils.GlideFutureResponse<JSONObject> jsonObjectRequestFuture = NetworkUtils.GlideFutureResponse.create();
        GlideVolleyServer.getInstance().updatePushToken(regId, "add", jsonObjectRequestFuture);
        try {
            JSONObject response = jsonObjectRequestFuture.get(30000L, TimeUnit.MILLISECONDS);
            // A null response counts as a transient failure: the flag stays false and the work is
            // retried.
            if (response == null) {
                SharedPrefsManager.getInstance().setGcmRegistered(false);
                return Result.retry();
            }

            Utils.log("GcmRegistrationService", "registered GCM token on glide server", 1);
            SharedPrefsManager.getInstance().setGcmRegistered(true);
            return Result.success();
        } catch (TimeoutException e) {
            Utils.log("GcmRegistrationService", new StringBuilder("TimeoutException: ").append(Log.getStackTraceString(e)).toString(), 5);
            // Timeouts and interruptions retry without touching the registered flag.
            return Result.retry();
        } catch (InterruptedException e) {
            Utils.log("GcmRegistrationService", new StringBuilder("InterruptedException: ").append(Log.getStackTraceString(e)).toString(), 5);
            return Result.retry();
        } catch (ExecutionException e) {
            Utils.log("GcmRegistrationService", new StringBuilder("ExecutionException: ").append(Log.getStackTraceString(e)).toString(), 5);
            //send analytics
            ArrayMap<String, Object> arrayMap = new ArrayMap<>(1);
            arrayMap.put("var2", new StringBuilder("GcmRegistrationService.registerOnGlide(): errorListener: ").append(NetworkUtils.describeVolleyError(jsonObjectRequestFuture.getError())).toString());
            GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_2010_REQUEST_TOKEN, 2, arrayMap);

            // The flag is cleared first. It is then set back to true, with success, only when the
            // cause is a GlideVolleyError reporting invalid params, so WorkManager stops retrying
            // a request the server rejects as invalid.
            SharedPrefsManager.getInstance().setGcmRegistered(false);
            if (e.getCause() instanceof GlideVolleyError) {
                if (((GlideVolleyError) e.getCause()).isInvalidParams()) {
                    SharedPrefsManager.getInstance().setGcmRegistered(true);
                    return Result.success();
                }
            }
            return Result.retry();
        }
    }

    /**
     * getToken here blocks the calling thread. If it fails, the new id becomes "" and the
     * comparison below cannot detect a change.
     */
    public static void registerIfNeeded(Context context) {
        final SharedPrefsManager instance = SharedPrefsManager.getInstance();
        boolean isRegistered = instance.isGcmRegistered();
        final String currentRegistrationId = instance.getGcmRegistrationId();
        String newRegistrationId;
        try {
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            newRegistrationId = instanceID.getToken("YOUR_FCM_SENDER_ID", "FCM");
        } catch (IOException e) {
            e.printStackTrace();
            newRegistrationId = "";
        }
        boolean allowRegistration = true;
        // A change is detected only when the state is registered and the new token is nonempty and
        // different. For example, with "A" stored and registered, Firebase returning "B" saves B
        // with the flag cleared, and saveRegistrationId schedules the job itself, so scheduling
        // here is skipped.
        if (isRegistered && !TextUtils.isEmpty(newRegistrationId) && !newRegistrationId.equals(currentRegistrationId)) {
            Log.w("GcmRegistrationService", "Different token detected!");
            allowRegistration = false;
            //Once we have got next registration id,
            //we should push it to server and update preference with latest registartion id
            GcmIntentService.saveRegistrationId(context, newRegistrationId);
        }
        if (allowRegistration) {
            scheduleRegistration();
        }
    }

    public static void scheduleRegistration() {
        // The lock serializes the flag checks, the flag reset and the enqueue or cancel steps, so
        // concurrent callers cannot interleave them.
        synchronized (registrationLock) {
            final SharedPrefsManager instance = SharedPrefsManager.getInstance();
            final boolean loggedIn = GlideApplication.isLoggedIn();
            boolean isGcmRegistered = instance.isGcmRegistered();
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final boolean playServicesAvailable = apiAvailability.isGooglePlayServicesAvailable(GlideApplication.appContext) == ConnectionResult.SUCCESS;
            String regId = instance.getGcmRegistrationId();

            // Without Play services this returns without cancelling any work that is already
            // queued.
            if (!playServicesAvailable) {
                Utils.log("GcmRegistrationService", "no play services found", 3);
                return;
            }

            if (!loggedIn) {
                // Logging out cancels any pending registration job.
                WorkManagerImpl.getInstance(GlideApplication.appContext).cancelUniqueWork("GCM_REG_JOB_TAG");
                return;
            }

            // An empty stored token forces the not-registered state, so a job is enqueued to fetch
            // a token.
            if (TextUtils.isEmpty(regId)) {
                //set instance as gcmRegisterded = false.
                instance.setGcmRegistered(false);
                isGcmRegistered = false;
            }

            if (isGcmRegistered) {
                //already registered so just stop make sure any pending jobs cancelled
                WorkManagerImpl.getInstance(GlideApplication.appContext).cancelUniqueWork("GCM_REG_JOB_TAG");
                return;
            }

            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = builder.build();
            // Exponential backoff starts at 30 s and doubles on each retry (30, 60, 120 s and so
            // on), and the job waits until a network is connected.
            OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(GcmRegistrationService.class)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30 * 1000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build();
            // REPLACE cancels any queued or running job with the same name before enqueuing this
            // one, so at most one registration job exists at a time.
            WorkManagerImpl.getInstance(GlideApplication.appContext).enqueueUniqueWork("GCM_REG_JOB_TAG", ExistingWorkPolicy.REPLACE, build);
        }
    }
    //endregion
}
