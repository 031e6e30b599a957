/*
 * Bridges the Renlario video SDK's callbacks to the app's local message store, its event logging
 * and the Glide server. One lazily created instance receives IFWListener events. Clip-detail
 * events look up messages in Diablo1DatabaseHelper by clip token, update their URLs, status and
 * upload state, and push changes on completed messages to the server through GlideVolleyServer.
 * Login to the video server runs on the main handler and is retried from login and global-setup
 * responses; the static loginAttempts counter caps retries until a successful login or an
 * environment change resets it. Cancelling marks the messages, asks for fresh clip details and
 * deletes the uploaded clip on the main thread.
 */
package com.ixbeto.glideapp.managers;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.Utils.GlideImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.DeviceInformationReporter;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper.Status;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.VideoServerActivity;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.logger.RenlarioEventManager;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.GlideLoggerConsts.kinesis_message_transactions;
import com.ixbeto.glideapp.model.GlideMessage;

import app.log.StringHelper;

import renlario.client.RenlarioSDK;
import renlario.client.IFWListener;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class RenlarioSDKManager implements IFWListener
{
    /**
     * Volatile so the unsynchronized first null check in getInstance sees a fully constructed
     * instance published by another thread.
     */
    private static volatile RenlarioSDKManager instance;

    private static final Object instanceLock = new Object();

    /**
     * Set true by a successful login response and cleared by global-setup response 804 just before
     * a new login starts.
     */
    public static boolean loggedIn;

    /**
     * Counts login attempts since the last success; loginToVideoServer increments it and gives up
     * once it reaches 3, and only onLoginResponse success or UpdateEnvironmentRunnable sets it
     * back to 0.
     */
    public static int loginAttempts;

    /**
     * Wall-clock time in milliseconds of the last successful login; it is only written here.
     */
    public static long lastLoginTime;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static RenlarioSDKManager getInstance()
    {
        if (instance == null)
        {
            synchronized (instanceLock)
            {
                if (instance == null)
                {
                    instance = new RenlarioSDKManager();
                }

                // Wakes any thread waiting on instanceLock; it runs on every call that entered the
                // lock, whether or not this call created the instance.
                instanceLock.notifyAll();
            }
        }

        return instance;
    }

    /**
     * Clip UIDs registered through trackUuid. An upload-started event for a UID with no stored
     * messages is reported only when the UID is absent here, and upload-completed removes a UID
     * that has no messages.
     */
    private Set<String> knownUuids = new HashSet<>();

    private RenlarioSDKManager()
    {
    }

    public void trackUuid(String uuid)
    {
        knownUuids.add(uuid);
    }

    /**
     * Sends the changed message to the Glide server without waiting; both listeners only log, so a
     * failed update is neither retried nor surfaced to the caller.
     */
    private void notifyGlideServerOnChange(GlideMessage message)
    {

        GlideErrorListener errorListener = new GlideErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                StringHelper.logVolleyError(error, StringHelper.startBuilder("GlideListener.onErrorResponse() notifyGlideServerOnChange()"), "RenlarioSDKManager", Log.INFO);
            }
        };

        GlideListener listener = new GlideListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Utils.log("RenlarioSDKManager", "GlideListener.onResponse() notifyGlideServerOnChange()", Log.VERBOSE);
            }
        };

        GlideVolleyServer.getInstance().updateMessageOnServer(message, listener, errorListener);
    }

    /**
     * An empty uid returns at once. Otherwise every message stored under the token is flagged
     * cancelled and saved one by one, and the first non-empty uploaded clip id among them is
     * deleted from the SDK afterwards.
     */
    public void cancelMessagesByToken(String uid)
    {
        if (TextUtils.isEmpty(uid))
        {
            return;
        }
        List<GlideMessage> msgList = Diablo1DatabaseHelper.getInstance().getMessagesByToken(uid);
        String uploadedClipId = null;
        if (!msgList.isEmpty())
        {
            for (GlideMessage msg : msgList)
            {
                // Only the first message with a non-empty uploaded clip id supplies the clip to
                // delete; later ids are ignored, so one shared clip is deleted once.
                if (TextUtils.isEmpty(uploadedClipId))
                {
                    uploadedClipId = msg.getUploadedClipId();
                }
                msg.setCancelFlag(1);
                Diablo1DatabaseHelper.getInstance().updateMessage(msg);

                // Fresh clip details are requested only for messages past the LOCAL, PRE_RECORD
                // and SENDING states that have a video token, since earlier messages have nothing
                // on the video server to query.
                if (msg.getStatus() != Status.LOCAL.getValue() && msg.getStatus() != Status.PRE_RECORD.getValue() && msg.getStatus() != Status.SENDING.getValue() && !TextUtils.isEmpty(msg.getVideoToken()))
                {
                    VideoMsgSender3 errListener = new VideoMsgSender3(msg);
                    VideoMsgSender4 listener = new VideoMsgSender4();
                    GlideVolleyServer.getInstance().requestClipDetails(msg.getVideoToken(), errListener, listener, msg.getAttempts());
                }

                // Each cancelled message is logged separately as a cancel-request transaction,
                // whatever its status.
                ArrayMap<String, Object> data = new ArrayMap<>(1);
                data.put("messageType", msg.getMessageType());
                GlideLogger.getInstance().logKinesisTransaction(kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_210_CANCELED_MESSAGE_REQUEST, msg.getVideoToken(), msg.getMessageId(),
                        msg.getMessageType(), msg.getSenderId(), null, null, data);
            }
        }

        if (TextUtils.isEmpty(uploadedClipId))
        {
            return;
        }

        final String clipId = uploadedClipId;
        // The SDK delete is always made on the main thread: called directly when already there,
        // otherwise posted to the main handler.
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            GlideApplication.getSdk().deleteUploadedClip(clipId);
        }
        else
        {
            GlideApplication.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    GlideApplication.getSdk().deleteUploadedClip(clipId);
                }
            });
        }
    }

    /**
     * The counter is pre-incremented, so the first call makes it 1, the second 2, and the third
     * reaches 3 and reports failure instead of logging in. Every later call also bails out until
     * something resets the counter to 0.
     */
    public void loginToVideoServer(boolean isDelayLogin)
    {
        int maxLoginAttempts = 3;
        if (++loginAttempts >= maxLoginAttempts)
        {
            String str = StringHelper.startBuilder("failed to login to video server, ip = ").append(Utils.getLocalIpAddress())
                    .append(" glideId=").append(GlideApplication.getCurrentUser() != null ? GlideApplication.getCurrentUser().getGlideId() : "null")
                    .toString();
            Utils.log("RenlarioSDKManager", str, Log.INFO);

            // The failure report carries the local IP and glideId built above along with the
            // device logs.
            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "login to video server failed.", true, null, str);
            return;
        }

        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("time = ").append(new Date(System.currentTimeMillis()).toString())
                .append(" ,login to video server, numberOfTry = ").append(loginAttempts).toString(), Log.VERBOSE);

        long defaultDelay = 500;
        // Retries triggered by error responses pass true and wait 500 ms; the 804 global-setup
        // path passes false and posts with no delay.
        long delayInMillis = isDelayLogin ? defaultDelay : 0;

        GlideApplication.getMainHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The token is read when the posted runnable runs, not when the login was
                // requested, so a token stored during the delay is used.
                String loginToken = GlideApplication.getLoginToken();
                if (TextUtils.isEmpty(loginToken))
                {
                    String glibeId = Utils.getDeviceId();
                    RenlarioSDK sdk = GlideApplication.getSdk();
                    // the password is the MD5 hex digest of the device id
                    String password = "";
                    if (!TextUtils.isEmpty(glibeId))
                    {
                        try
                        {
                            // getBytes uses the platform default charset, so the digest depends on
                            // that encoding of the device id.
                            byte[] digest = MessageDigest.getInstance("MD5").digest(glibeId.getBytes());
                            StringBuffer hex = new StringBuffer();
                            for (int i = 0; i < digest.length; i++)
                            {
                                // OR-ing 0x100 into the unsigned byte forces three hex digits so
                                // substring(1, 3) keeps a zero-padded pair: byte 0x0A gives 0x10A,
                                // "10a", then "0a"; byte 0xF3 gives "1f3", then "f3".
                                hex.append(Integer.toHexString(digest[i] & 0xff | 0x100).substring(1, 3));
                            }
                            password = hex.toString();
                        }
                        catch (NoSuchAlgorithmException e)
                        {
                            Utils.log("MD5", Log.getStackTraceString(e), Log.INFO);
                        }
                    }
                    // If the algorithm is missing or the device id is empty, the login still goes
                    // ahead with the empty password.
                    sdk.doLogin(glibeId, password);
                }
                else
                {
                    GlideApplication.getSdk().doLogin(loginToken, "123456");

                    // Only logs when the SDK reports the user as registered; the login call above
                    // is made either way.
                    if (RenlarioSDK.isUserRegistered())
                    {
                        Utils.log("RenlarioSDKManager", "isUserRegistered = true, trying to relogin", Log.VERBOSE);
                    }
                }
            }
        }, delayInMillis);
    }

    /**
     * Wraps an action code in an ArrayMap under "action" and sends it through
     * onReportRenlarioEventToServer. The map is created as ArrayMap so it passes that method's
     * instanceof check.
     */
    public void reportActionEvent(int eventType)
    {
        if (!canSendSdkEvents())
        {
            return;
        }

        SimpleArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("action", String.valueOf(eventType));

        getInstance().onReportRenlarioEventToServer(data);
    }

    public boolean canSendSdkEvents()
    {
        return RenlarioSDK.getInstance().shouldSendSDKEvents();
    }

    /**
     * Syncs each message's thumbnail or picture cache key, recording start and video URL with one
     * clip-details response, then writes all messages to the database in one batch if any field
     * changed. Empty clip data or an empty or null list returns before anything is touched.
     */
    public void updateMessagesFromClipDetails(ResponseObject_ClipDetails clipDetails, List<GlideMessage> msgList)
    {
        if (TextUtils.isEmpty(clipDetails.m_videoMsgData))
        {
            Utils.log("RenlarioSDKManager", "updateVideoUrlIfNeeded(ClipDetails) we got Empty or Bad video clip details!!!", Log.WARN);
            return;
        }

        if (msgList == null || msgList.isEmpty())
        {
            Utils.log("RenlarioSDKManager", "updateVideoUrlIfNeeded msgList is null or empty", Log.WARN);
            return;
        }

        boolean hasChanged = false;
        // NONE is passed as the size argument to parsePictureUrl for every picture message.
        renlario.client.application.Utils.PictureSize size = renlario.client.application.Utils.PictureSize.NONE;

        int thumbWidth = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.message_thumb_width);
        int thumbHeight = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.message_thumb_height);

        for (GlideMessage msg : msgList)
        {
            // Local-only messages skip the image-URL step but still get the recording-start and
            // video-URL updates below.
            if (!msg.isLocalOnly())
            {
                String currentUrl;
                String newUrl;
                int width;
                int height;

                if (msg.isPictureMessage())
                {
                    currentUrl = msg.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT);
                    newUrl = renlario.client.application.Utils.parsePictureUrl(clipDetails.m_videoMsgData, msg.getMessageKey(), msg.getPictureSize(), size);
                    // Picture images are cached under a fixed 1024x768 key, while thumbnails use
                    // the message_thumb_width and message_thumb_height dimension resources.
                    width = 1024;
                    height = 768;
                }
                else
                {
                    currentUrl = msg.getThumbnailUrl();
                    newUrl = clipDetails.getThumbnailUrl(2, false);
                    width = thumbWidth;
                    height = thumbHeight;
                }

                // An empty or unchanged new URL skips both the field update and the cache rename.
                if (!TextUtils.isEmpty(newUrl) && !newUrl.equals(currentUrl))
                {
                    String oldKey = GlideImageLoader.getCacheKey(msg.getImageUrl(), width, height, 1);
                    String newKey = GlideImageLoader.getCacheKey(newUrl, width, height, 1);
                    // For picture messages only the cache entry is renamed; the photo URL field is
                    // left alone and hasChanged is not set by this step.
                    if (!msg.isPictureMessage())
                    {
                        msg.setThumbnailUrl(newUrl);
                        hasChanged = true;
                    }
                    // Renaming keeps an already cached image reachable under the new URL's key, so
                    // it is not fetched again.
                    ImageCacheManager.getInstance().renameCacheEntry(oldKey, newKey, 1);
                }
            }

            // The recording start is filled only when it is missing or 0; a start time already set
            // is never overwritten.
            if ((msg.getRecordingStart() == null || msg.getRecordingStart() == 0) && clipDetails.mRecordingStartDate != null)
            {
                hasChanged = true;
                msg.setRecordingStart(clipDetails.mRecordingStartDate.getTime());
            }

            // Picture media compares the uploaded clip id with the clip data and resets both video
            // URL and thumb, while other media compare the video URL directly.
            if ("picture".equals(msg.getMediaType()))
            {
                if (msg.getUploadedClipId() == null || !msg.getUploadedClipId().equals(clipDetails.m_videoMsgData))
                {
                    hasChanged = true;
                    msg.setVideoUrlAndThumb(clipDetails.m_videoMsgData, msg.getMessageKey());
                    // Only messages with COMPLETE status are pushed to the Glide server; other
                    // states are saved locally only.
                    if (msg.getStatus() == Status.COMPLETE.getValue())
                    {
                        notifyGlideServerOnChange(msg);
                    }
                }
            }
            else if (!clipDetails.m_videoMsgData.equals(msg.getVideoUrl()))
            {
                hasChanged = true;
                // The database rows are updated by the old URL before setVideoUrl replaces it,
                // because after that call the old URL used to find the rows is gone.
                Diablo1DatabaseHelper.getInstance().updateVideoUrl(msg.getVideoUrl(), clipDetails.m_videoMsgData);
                msg.setVideoUrl(clipDetails.m_videoMsgData);
                if (msg.getStatus() == Status.COMPLETE.getValue())
                {
                    notifyGlideServerOnChange(msg);
                }
            }
        }

        if (hasChanged)
        {
            Diablo1DatabaseHelper.getInstance().updateMessages(msgList);
        }
    }

    /**
     * An empty current video URL is reported with the message's string form and the method
     * returns, since the database update below finds rows by that URL. Otherwise a different URL
     * is written to the database first and then pushed to the server, whatever the message status.
     */
    public void updateMessageVideoUrl(GlideMessage msg, String newVideoUrl)
    {
        if (TextUtils.isEmpty(msg.getVideoUrl()))
        {
            Utils.log("RenlarioSDKManager", "updateVideoUrlIfNeeded(GlideMessage) cannot update an empty video token", Log.INFO);

            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "video message url is empty", true, null, msg.toString());
            return;
        }

        if (!msg.getVideoUrl().equals(newVideoUrl))
        {
            Diablo1DatabaseHelper.getInstance().updateVideoUrl(msg.getVideoUrl(), newVideoUrl);
            msg.setVideoUrl(newVideoUrl);
            notifyGlideServerOnChange(msg);
        }
    }

    @Override
    public void onCameraSetup(int mRespType, Object mRespData)
    {
        String success = VideoServerActivity.getResponseName(mRespType);
        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("onCameraSetup ").append(success).append(" resp=").append(mRespData).toString(), Log.VERBOSE);

        // Response types 134 and 135 trigger the device-information report, at most on the first
        // run of this version; 136 clears a prepared recording only while the recorder state is
        // 206.
        switch (mRespType)
        {
            case 134:
            case 135:
                if (AppInfo.isFirstRunThisVersion())
                {
                    new DeviceInformationReporter().report(GlideApplication.appContext);
                }
                break;
            case 136:
                if (RenlarioSDK.getInstance().getRecorderState() == 206)
                {
                    RenlarioSDK.getInstance().clearPreparedVideoRecording();
                }
                break;
        }
    }

    @Override
    public void onClipDetails(int mRespType, Object mRespData)
    {
        String success = VideoServerActivity.getResponseName(mRespType);
        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("onClipDetails ").append(success).append(" resp=").append(mRespData).toString(), Log.VERBOSE);

        switch (mRespType)
        {
            case 0:
                ResponseObject_ClipDetails clipDetails = (ResponseObject_ClipDetails) mRespData;
                Utils.log("RenlarioSDKManager", StringHelper.startBuilder("got new clip details ").append(clipDetails.toString()).toString(), Log.VERBOSE);
                // The response's m_uid is the clip token used to find every message sharing that
                // clip.
                List<GlideMessage> msgList = Diablo1DatabaseHelper.getInstance().getMessagesByToken(clipDetails.m_uid);
                updateMessagesFromClipDetails(clipDetails, msgList);
                break;
            case 127:
                String uid = (String) mRespData;

                // An empty uid skips the whole case, but the event is still dispatched at the end
                // of the method.
                if (!TextUtils.isEmpty(uid))
                {
                    final List<GlideMessage> messages = Diablo1DatabaseHelper.getInstance().getMessagesByToken(uid);
                    if (messages.isEmpty())
                    {
                        if (!knownUuids.contains(uid))
                        {
                            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ANDROID-10347, " + "found UUID I don't know about, might be ok", true, null, StringHelper.concatStringPair("UUID: ", uid));
                        }
                        // Returning here, and on the null clip details below, skips the
                        // VideoManager dispatch at the end of the method; the break on an offline
                        // session still dispatches.
                        return;
                    }

                    logMessageTransaction(messages, kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_204_SDK_UPLOAD_STARTED);
                    // The clip details come from the SDK by UID, not from the event data, which
                    // holds only the UID string.
                    ResponseObject_ClipDetails clipDetails1 = GlideApplication.getSdk().getClipDetailsByUID(uid);
                    if (clipDetails1 == null)
                    {
                        StringHelper.logConcatTwo("got null clip details for this UID: ", uid, "RenlarioSDKManager", Log.WARN);
                        return;
                    }

                    updateMessagesFromClipDetails(clipDetails1, messages);

                    // A missing session id is reported, and the upload-state and status changes
                    // below are not applied.
                    if (!clipDetails1.hasSessionId())
                    {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "we got UPLOAD_STARTED but session is offline", true, null, messages.get(0).toString());
                        break;
                    }

                    boolean hasChanged = false;
                    // A one-element array because the anonymous task below may only capture
                    // effectively final locals, yet the loop has to set the flag.
                    final boolean[] hasPendingMcMsg = {false};
                    for (GlideMessage msg : messages)
                    {
                        // Every message of the clip is marked upload state 1.
                        if (msg.getUploadState() != 1)
                        {
                            hasChanged = true;
                            msg.setUploadState(1);
                        }

                        // Only LOCAL messages advance. Without an MC id a message becomes
                        // READY_TO_SEND and is sent at once; with one it becomes PENDING_MC, and
                        // the backlog is scheduled after the save only if such a message also has
                        // a message id.
                        if (msg.getStatus() != null && msg.getStatus() == Status.LOCAL.getValue())
                        {
                            hasChanged = true;
                            if (TextUtils.isEmpty(msg.getMcId()))
                            {
                                msg.setStatus(Status.READY_TO_SEND);
                                VideoMsgSender.getInstance().sendMessage(msg, null);
                            }
                            else
                            {
                                msg.setStatus(Status.PENDING_MC);
                                if (!TextUtils.isEmpty(msg.getMessageId()))
                                {
                                    hasPendingMcMsg[0] = true;
                                }
                            }
                        }
                    }

                    if (hasChanged)
                    {
                        try
                        {
                            // The batch save runs on GlideAsyncTask.executor, and onPostExecute
                            // schedules the backlog only after the statuses are saved.
                            new GlideAsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    Diablo1DatabaseHelper.getInstance().updateMessages(messages);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    notifyGotConnection();
                                }

                                protected void notifyGotConnection()
                                {
                                    if (hasPendingMcMsg[0])
                                    {
                                        BacklogService.scheduleBacklog(BacklogService.Reason.GOT_CONNECTION);
                                    }
                                }
                            }.executeOnExecutor(GlideAsyncTask.executor, new Void[0]);
                        }
                        catch (RejectedExecutionException e)
                        {
                            // When the executor refuses the task, the save and the backlog
                            // scheduling run on the calling thread instead, in the same order,
                            // before the failure is logged and reported.
                            Diablo1DatabaseHelper.getInstance().updateMessages(messages);
                            if (hasPendingMcMsg[0])
                            {
                                BacklogService.scheduleBacklog(BacklogService.Reason.GOT_CONNECTION);
                            }

                            Utils.log("RenlarioSDKManager", "onClipDetails: failed to update message to send status", Log.WARN);
                            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ANDROID-10347, failed to update message", true, null, "");
                        }
                    }
                }
                break;
            case 129:
                String uploadCompletedUID = (String) mRespData;
                if (!TextUtils.isEmpty(uploadCompletedUID))
                {
                    // The upload-completed transaction is logged for stored messages; a UID with
                    // no messages is only removed from knownUuids.
                    List<GlideMessage> msgList2 = Diablo1DatabaseHelper.getInstance().getMessagesByToken(uploadCompletedUID);
                    if (!msgList2.isEmpty())
                    {
                        logMessageTransaction(msgList2, kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_205_SDK_UPLOAD_COMPLETED);
                    }
                    else
                    {
                        knownUuids.remove(uploadCompletedUID);
                    }

                    // Status 2 is set for every message under the token, even when none were
                    // found.
                    Diablo1DatabaseHelper.getInstance().setMessageStatusByToken(uploadCompletedUID, 2);
                }
                break;
            case 131:
                Intent intent1 = (Intent) mRespData;
                String deleteVideoToken = intent1.getStringExtra("DELETE_CLIP_EXTRA_DATA");
                StringHelper.logConcatTwo("WalkieTalkieActivity - CLIP_INFO_DELETE_CLIP_SUCCEED,  video token = ", deleteVideoToken, "RenlarioSDKManager", Log.VERBOSE);
                break;
            case 130:
                Intent intent2 = (Intent) mRespData;
                String errorCode = intent2.getStringExtra("DELETE_CLIP_EXTRA_DATA_ERROR_CODE");
                String deleteVideoToken2 = intent2.getStringExtra("DELETE_CLIP_EXTRA_DATA");
                Utils.log("RenlarioSDKManager", StringHelper.concatStringsFour("WalkieTalkieActivity - CLIP_INFO_DELETE_CLIP_FAILED, error code = ", errorCode, "  video token = ", deleteVideoToken2), Log.INFO);
                break;
            case 114:
                if (mRespData != null)
                {
                    ResponseObject_ClipDetails sessionDetails = (ResponseObject_ClipDetails) mRespData;
                    // a session without enough recorded data is treated as an empty clip
                    boolean isEmptyClip = sessionDetails.mSessionType == RenlarioSDK.SessionType.VIDEO
                            && (sessionDetails.mTotalByteSize < 500L || sessionDetails.mLastVideoPacketTs < 250L || sessionDetails.mLastAudioPacketTs < 250L)
                            || sessionDetails.mSessionType == RenlarioSDK.SessionType.AUDIO
                            && (sessionDetails.mTotalByteSize < 500L || sessionDetails.mLastAudioPacketTs < 250L)
                            || sessionDetails.mSessionType == RenlarioSDK.SessionType.VIDEOONLY
                            && (sessionDetails.mTotalByteSize < 500L || sessionDetails.mLastVideoPacketTs < 250L)
                            || sessionDetails.mSessionType == RenlarioSDK.SessionType.PICTURES
                            && sessionDetails.mNumberOfPictures == 0;
                    if (isEmptyClip)
                    {
                        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("Session canceled, empty clip! (clipDetails = ").append(sessionDetails.toString()).append(")").toString(), Log.INFO);
                        // The cancel goes through GlideApplication's manager instance rather than
                        // this one.
                        GlideApplication.getRenlarioSDKManager().cancelMessagesByToken(sessionDetails.m_uid);
                    }
                    else if (sessionDetails.mSessionType != RenlarioSDK.SessionType.PICTURES)
                    {
                        WalkieTalkieFragment activeWT = VideoManager.getInstance().getWalkieTalkieFragment();
                        if (activeWT != null)
                        {
                            activeWT.onClipReady();
                        }
                    }
                }
                break;
            case 112:
                ResponseObject_UploadStatus progress = (ResponseObject_UploadStatus) mRespData;
                int uploadPercent = progress.mCurrClipPercentUploaded;
                break;

            case 107:
            case 118:
                ResponseObject_ClipDetails emptyClipDetails = (ResponseObject_ClipDetails) mRespData;
                String uid2 = emptyClipDetails.m_uid;
                // Response 107 is a failed upload or recording and 118 an empty clip; the text
                // differs by type, both are reported, and both go on to cancel the clip's
                // messages.
                String avoidFWANDROID193Bug = mRespType == 107 ? "upload / record Failed ! , we will cancel this message, clipDetails=" + emptyClipDetails : "we got an Empty clip! , we will cancel this message, clipDetails=" + emptyClipDetails;
                if (mRespType == 107)
                {
                    AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "we just avoided issue FWANDROID-193, we will cancel this video clip", true, null, avoidFWANDROID193Bug);
                }
                else
                {
                    Utils.log("RenlarioSDKManager", "onClipDetails: user got an Empty Clip !", Log.WARN);
                    AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ANDROID-10717 - we will cancel this video clip", true, null, avoidFWANDROID193Bug);
                }
                Utils.log("RenlarioSDKManager", avoidFWANDROID193Bug, Log.INFO);
                if (!TextUtils.isEmpty(uid2))
                {
                    // Cancelling runs first, so the messages are already flagged and their clip
                    // deleted before their status is set to -1.
                    cancelMessagesByToken(uid2);

                    Diablo1DatabaseHelper.getInstance().setMessageStatusByToken(uid2, -1);
                }
                break;
            case 108:
                Utils.log("RenlarioSDKManager", "flix RTP Connection connected", Log.VERBOSE);
                break;
            case 109:
                Utils.log("RenlarioSDKManager", "disconneted", Log.VERBOSE);
                break;
        }

        // Every response type that reaches this point is forwarded to the VideoManager listener,
        // including types this switch does not handle.
        VideoManager.getInstance().getListener().dispatchEvent(mRespType, mRespData);
    }

    @Override
    public void onGlobalSetup(int resp, Object respData)
    {
        Utils.log("RenlarioSDKManager", "onGlobalSetup " + resp + " resp=" + respData, Log.VERBOSE);
        switch (resp)
        {
            // 804 clears the logged-in flag and starts a new login attempt with no delay; it still
            // counts against the three-attempt limit.
            case 804:
                loggedIn = false;
                loginToVideoServer(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGotUserDetails(int resp, Object respData)
    {
        String success = VideoServerActivity.getResponseName(resp);
        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("onGotUserDetails ").append(success).append(" resp=").append(respData).toString(), Log.VERBOSE);
    }

    /**
     * Success (0) resets the attempt counter, sets loggedIn and records the time, and notes in
     * shared preferences when there was no login token. Responses 103 and 801 retry after 500 ms;
     * any other code ends the attempts.
     */
    @Override
    public void onLoginResponse(int resp, Object respData)
    {
        String success = VideoServerActivity.getResponseName(resp);
        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("onLoginResponse ").append(success).append(" resp=").append(respData).toString(), Log.VERBOSE);

        if (resp == 0)
        {
            if (TextUtils.isEmpty(GlideApplication.getLoginToken()))
            {
                SharedPrefsManager.getInstance().setDidUserSigninWithoutId(true);
            }
            loginAttempts = 0;
            loggedIn = true;
            lastLoginTime = System.currentTimeMillis();
        }
        else if (resp == 103)
        {
            loginToVideoServer(true);
        }
        else if (resp == 801)
        {
            loginToVideoServer(true);
        }
    }

    /**
     * Only ArrayMap event data is handled; null or any other type is dropped without a log.
     */
    @Override
    public void onReportRenlarioEventToServer(Object eventInfo)
    {
        if (!canSendSdkEvents())
        {
            return;
        }

        if (eventInfo != null && eventInfo instanceof ArrayMap<?, ?>)
        {
            @SuppressWarnings("unchecked") ArrayMap<String, String> data = (ArrayMap<String, String>) eventInfo;

            //collect data which is relevant to all client events.
            RenlarioEventManager.getInstance().collectEventData(data);

            int eventType = -1;
            if (data.containsKey("action"))
            {
                // A non-numeric "action" value makes Integer.parseInt throw NumberFormatException;
                // with no "action" key the type stays -1.
                eventType = Integer.parseInt(data.get("action"));
            }

            // The tester name is added to every event except types 301000 and 300003, including
            // events without an action, which keep type -1.
            if (301000 != eventType && 300003 != eventType)
            {
                data.put("testerName", SharedPrefsManager.getInstance().getTesterName());
            }

            GlideLogger.getInstance().logEventWithTimestamp(eventType, data);
        }
    }

    /**
     * Channel 142 sends a developer report built from TAG, METADATA and SHOULD_SEND_LOGS, each
     * taking a default when the key is absent. Channel 143 logs an error-message client event with
     * ERRORCODE, or -1 without it. Null or empty data and other channels are only logged as
     * warnings.
     */
    @Override
    public void onReportToServer(int reportChannel, Object metaData)
    {
        if (metaData != null)
        {
            @SuppressWarnings("unchecked") ArrayMap<String, Object> data = (ArrayMap<String, Object>) metaData;

            if (data.isEmpty())
            {
                Utils.log("RenlarioSDKManager", "onReportToServer() we got Empty metaData object!!!", Log.WARN);
                return;
            }

            if (reportChannel == 142)
            {
                final String title = data.containsKey("TAG") ? (String) data.get("TAG") : "";
                final String textData = data.containsKey("METADATA") ? (String) data.get("METADATA") : "";
                final boolean shouldSendLogs = data.containsKey("SHOULD_SEND_LOGS") ? (boolean) data.get("SHOULD_SEND_LOGS") : false;
                AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, StringHelper.concatStringPair("Report from Renlario SDK ", title), shouldSendLogs, null, textData);
            }
            else if (reportChannel == 143)
            {
                int errorCode = -1;
                if (data.containsKey("ERRORCODE"))
                {
                    errorCode = (int) data.get("ERRORCODE");
                }

                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_104000_ERROR_MESSAGE, errorCode, data);
            }
            else
            {
                Utils.log("RenlarioSDKManager", "onReportToServer() we got INVALID report channel!!!", Log.WARN);
            }
        }
        else
        {
            Utils.log("RenlarioSDKManager", "onReportToServer() we got Empty response object!!!", Log.WARN);
        }
    }

    @Override
    public void onUpdatedUserDetails(int resp, Object respData)
    {
        String success = VideoServerActivity.getResponseName(resp);
        Utils.log("RenlarioSDKManager", StringHelper.startBuilder("onUpdatedUserDetails ").append(success).append(" resp=").append(respData).toString(), Log.VERBOSE);
    }

    /**
     * Logs one transaction for the first message whose MC id is null or equal to 0. A picture
     * message met before that message stops the method, so nothing is logged for the clip; if no
     * message qualifies, nothing is logged either.
     */
    private void logMessageTransaction(List<GlideMessage> msgList, kinesis_message_transactions type)
    {

        GlideMessage msg = null;
        for (GlideMessage m : msgList)
        {
            if (m.isPictureMessage())
            {
                //picture messages are not reported
                return;
            }
            else if (m.getMcId() == null || m.getMcId().equals(0))
            {
                msg = m;
                break;
            }
        }

        //report to GlideLogger
        if (msg != null)
        {
            final ArrayMap<String, Object> data = new ArrayMap<>(1);
            data.put("messageType", msg.getMessageType());
            GlideLogger.getInstance().logKinesisTransaction(type, msg.getVideoToken(), msg.getMessageId(), msg.getMessageType(),
                    msg.getSenderId(), null, null, data);
        }
    }
}
