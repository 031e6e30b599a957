/*
 * Uploads a bitmap as a public-read JPEG to S3, using session credentials fetched from the app
 * server and cached in shared preferences, then hands the resulting URL to a callback. uploadImage
 * stores the bitmap and callback and calls doUpload, which checks the cached credentials. If they
 * are missing or near expiry, doUpload calls refreshS3Credentials(true); that method's success
 * listener saves the reply and calls doUpload again. The put itself runs on a background executor.
 * The callback receives either the new object's public URL or a fallback avatar URL. A static flag
 * allows one upload at a time across all instances, and each instance sends at most five
 * credential requests.
 */
package com.ixbeto.glideapp.Utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.Snackbar;

import app.log.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class S3Uploader
{
    /**
     * Static, so it blocks concurrent uploads across all instances. doUpload sets it before
     * starting the background task, and that task clears it whether the put succeeds or fails.
     */
    private static boolean uploadInProgress = false;

    /**
     * Counts the credential requests this instance has made. It is never reset, so once it reaches
     * five, later refreshes stop contacting the server.
     */
    private short requestCount = 0;

    /**
     * Empty until an attempt finishes. After that it holds either the uploaded object's public URL
     * or the fallback avatar URL.
     */
    public String uploadedUrl = "";
    private Bitmap bitmap;
    private onUploadComplete callback;
    private boolean imageUploaded = false;

    /**
     * Construction already checks the credentials. With rightAway false, the server is contacted
     * only if the cache is absent or near expiry, and no upload follows.
     */
    public S3Uploader()
    {
        refreshS3Credentials(false);
    }

    /**
     * With rightAway false, a cached reply that has a Credentials object and more than 120 seconds
     * left is kept, and nothing is requested. Otherwise a request is sent if fewer than five have
     * been made. On success the reply is cached, and when rightAway is true doUpload runs again.
     * Failures go to errorListener, whose handler sends a fallback URL to the callback only when
     * rightAway is true. Example: an expirationTimestamp of 1000 with now at 900 gives a delta of
     * 100, which is not above 120, so new credentials are requested.
     */
    private synchronized void refreshS3Credentials(boolean rightAway)
    {
        // Dividing by 1000 puts the current time in seconds, and expirationTimestamp is compared
        // against it in the same unit.
        final long currentTime = SystemInfo.getCurrentTime() / 1000;

        Utils.log("S3Uploader", "gets3Cred() start at " + currentTime, 1);
        Utils.log("S3Uploader", "gets3Cred() rightAway == " + rightAway, 1);

        if (!rightAway)
        {
            final JSONObject cached = SharedPrefsManager.getInstance().getS3CredentialsJson2();

            if (cached != null)
            {
                Utils.log("S3Uploader", "gets3Cred() found cached credentials", 1);

                final JSONObject ourCreds = cached.optJSONObject("Credentials");
                final long expirationTime = cached.optLong("expirationTimestamp");
                final long expirationDelta = expirationTime - currentTime;

                Utils.log("S3Uploader", "gets3Cred() expiration delta (creds-now) == " + expirationDelta, 1);

                if (ourCreds != null && expirationDelta > 120)
                {
                    Utils.log("S3Uploader", "gets3Cred() ourCreds havn't expired... lets keep using them :)", 1);
                    notifyAll();
                    return;
                }
            }
        }

        // These listeners run when the request completes. They read the callback field at that
        // moment, not when the refresh began.
        final GlideErrorListener errorListener = new GlideErrorListener()
        {
            @Override
            public void handleError(VolleyError error)
            {
                StringHelper.logVolleyError(error, StringHelper.startBuilder("GlideListener.onErrorResponse() gets3Cred()"), "S3Uploader", Log.INFO);
                if (rightAway && callback != null)
                {
                    // as on a failed upload
                    uploadedUrl = fallbackAvatarUrl();
                    callback.onComplete(uploadedUrl);
                }
            }
        };

        final GlideListener goodListener = new GlideListener()
        {
            @Override
            public void handleResponse(JSONObject jsonObject)
            {
                Utils.log("S3Uploader", "GlideListener.onResponse() gets3Cred()", 2);

                // A reply with no Credentials object, or missing any of the three keys, becomes a
                // VolleyError sent through errorListener. It is handled like a network failure and
                // is not cached.
                final JSONObject ourCreds = jsonObject.optJSONObject("Credentials");
                if (ourCreds == null)
                {
                    errorListener.onErrorResponse(new VolleyError("no S3 credentials"));
                    return;
                }

                final String sessionToken = ourCreds.optString("SessionToken", null);
                final String secretAccessKey = ourCreds.optString("SecretAccessKey", null);
                final String accessId = ourCreds.optString("AccessKeyId", null);
                final String uploadPrefix = ourCreds.optString("uploadPrefix");

                if (sessionToken != null && secretAccessKey != null && accessId != null) // these are all required to submit a request.
                {
                    // save creds
                    SharedPrefsManager.getInstance().setS3CredentialsJson(jsonObject);
                    StringHelper.appendAndLog(new StringBuilder().append("gets3Cred() got it :) "), uploadedUrl, "S3Uploader", 1);
                } else
                {
                    errorListener.onErrorResponse(new VolleyError("credentials are null"));
                    return;
                }
                // This is the loop back into the upload: doUpload re-reads from shared preferences
                // the credentials just saved.
                if (rightAway)
                {
                    doUpload();
                }
            }
        };

        // Example: requests numbered 0 through 4 are sent. The sixth refresh on the same instance
        // only logs, and when rightAway is true it fails through errorListener.
        if (requestCount < 5)
        {
            Utils.log("S3Uploader", "gets3Cred() making volley request number " + requestCount, 1);
            requestCount++;
            GlideVolleyServer.getInstance().requestS3Credentials(goodListener, errorListener);
        } else
        {
            Utils.log("S3Uploader", "gets3Cred() was requested more than 5 times, we're cutting the person off now.", 1);
            if (rightAway)
            {
                errorListener.onErrorResponse(new VolleyError("credential request limit reached"));
            }
        }
        notifyAll();
    }

    /**
     * Reads the static flag without locking, so the value can change right after the call.
     */
    public static boolean isUploadInProgress()
    {
        return uploadInProgress;
    }

    /**
     * The user's current avatar, or a default image when no user is known.
     */
    private static String fallbackAvatarUrl()
    {
        if (GlideApplication.getMyUser() == null)
        {
            return "http://static.example/DefaultAvatar.jpg";
        }
        return GlideApplication.getMyUser().getPicUrlForDisplay();
    }

    /**
     * Runs its checks in a fixed order. It returns if already uploaded. It refreshes and returns
     * when credentials are missing or expire within 120 seconds. It returns if another upload
     * holds the static flag. Only then does it build the request on the calling thread and run the
     * put in the background. Each refresh path returns here, so the upload resumes only through
     * the refresh's success listener. Example: 119 seconds left triggers a refresh, while exactly
     * 120 passes this check.
     */
    protected synchronized void doUpload()
    {
        Utils.log("S3Uploader", "doUpload()  started", 2);

        final long currentTime = SystemInfo.getCurrentTime() / 1000;

        Utils.log("S3Uploader", "doUpload() start at " + currentTime, 1);

        if (imageUploaded)
        {
            Utils.log("S3Uploader", "doUpload(): isImageUploaded == " + imageUploaded, 1);
            return;
        }

        // No cached credentials: request them with rightAway true, so that the success listener
        // restarts this upload.
        if (SharedPrefsManager.getInstance().getS3CredentialsJson2() == null)
        {
            Utils.log("S3Uploader", "doUpload() got null credentials from SharedVariables.getS3Credentials(mContext)", 1);
            refreshS3Credentials(true);
            return;
        }

        JSONObject ourCreds = SharedPrefsManager.getInstance().getS3CredentialsJson2().optJSONObject("Credentials");

        if (ourCreds == null)
        {
            Utils.log("S3Uploader", "doUpload() got null credentials from SharedVariables.getS3Credentials(mContext).optJSONObject(\"Credentials\")", 1);
            refreshS3Credentials(true);
            return;
        }

        // Expiry is checked before every upload, whether or not a URL is already set.
        {
            final JSONObject cached = SharedPrefsManager.getInstance().getS3CredentialsJson2();
            if (cached == null)
            {
                Utils.log("S3Uploader", "doUpload() got null credentials from SharedVariables.getS3Credentials(mContext)", 1);
                return;
            }

            final long expirationTime = cached.optLong("expirationTimestamp");
            final long expirationDelta = expirationTime - currentTime;

            Utils.log("S3Uploader", "doUpload() expiration delta (creds-now) == " + expirationDelta, 1);

            if (expirationDelta < 120)
            {
                Utils.log("S3Uploader", "doUpload() ourCreds are expired :/", 1);
                refreshS3Credentials(true);
                return;
            } else
            {
                Utils.log("S3Uploader", "doUpload() cached credentials still valid", 1);
            }
        }

        // A call made while any upload runs returns without queuing. Its bitmap and callback stay
        // stored on the instance, but nothing uploads them.
        if (uploadInProgress)
        {
            Utils.log("S3Uploader", "doUpload() an upload is already in progress.. so we aren't running again.", 3);
            return;
        }
        uploadInProgress = true;

        final String sessionToken = ourCreds.optString("SessionToken", null);
        final String secretAccessKey = ourCreds.optString("SecretAccessKey", null);
        final String accessId = ourCreds.optString("AccessKeyId", null);
        final String uploadPrefix = SharedPrefsManager.getInstance().getS3CredentialsJson2().optString("uploadPrefix", "");

        // Session credentials combine the key id, the secret and the session token. The success
        // listener checked all three for null before caching the reply.
        final BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(accessId, secretAccessKey, sessionToken);
        final AmazonS3Client s3Client = new AmazonS3Client(sessionCredentials);
        // The credentials reply may name the storage endpoint and the public address of uploads.
        final JSONObject credentialsReply = SharedPrefsManager.getInstance().getS3CredentialsJson2();
        // When the reply names an endpoint, requests go there using path-style addressing, with
        // the bucket in the URL path rather than in the host name.
        if (!TextUtils.isEmpty(credentialsReply.optString("endpoint")))
        {
            s3Client.setEndpoint(credentialsReply.optString("endpoint"));
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        // The final URL is this prefix followed directly by the object path, with nothing added
        // between them. Example: a publicUrl ending in "/" and an uploadPrefix of "u" give a URL
        // of publicUrl + "u/...".
        final String publicUrl = credentialsReply.optString("publicUrl", "http://images.example/");

        final Bitmap picture = this.bitmap;

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compresses at quality 100 on the calling thread, before the task starts. The whole JPEG
        // is held in memory so its exact byte count can be declared in the metadata.
        picture.compress(Bitmap.CompressFormat.JPEG, 100, os);
        final byte[] byteArray = os.toByteArray();
        final ByteArrayInputStream baos = new ByteArrayInputStream(byteArray);
        final ObjectMetadata md = new ObjectMetadata();
        // 31536000 seconds is 365 days, so clients may cache the public image for a year.
        md.setCacheControl("max-age=31536000, public");
        md.setContentType("image/jpeg");
        md.setContentLength(byteArray.length);
        // The key combines the prefix, a fixed segment, the current time in milliseconds and the
        // user id. Repeat uploads by one user get distinct keys as long as the clock has moved
        // between them.
        final String path = uploadPrefix + "/10361303/" + SystemInfo.getCurrentTime() + "/" + LoginUtils.getUserId() + ".JpG";
        // The bucket name comes from remote config, with a built-in default.
        final String bucket = SystemInfo.getConfigString("s3_bucket_user_generated_images", "example-user-images-bucket");
        final PutObjectRequest por = new PutObjectRequest(bucket, path, baos, md);

        Snackbar.make(GlideApplication.getContext(), R.string.upload_in_progress,
                3500).show();

        // PublicRead lets anyone fetch the object at the resulting URL without credentials.
        por.setCannedAcl(CannedAccessControlList.PublicRead);
        //Set ACL for the request

        new GlideAsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPostExecute(Boolean success)
            {
                // Compares by identity, which works because the autoboxed false returned by
                // doInBackground is the canonical Boolean.FALSE.
                if (success == Boolean.FALSE)
                {
                    Snackbar.make(GlideApplication.getContext(), R.string.download_could_not_finish,
                            3500).show();
                } else
                {
                    Snackbar.make(GlideApplication.getContext(), R.string.upload_finished, 3500)
                            .show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... unused)
            {
                final long start = System.nanoTime();

                // When a server time offset is known, the client's offset is set to its negation
                // in whole seconds, so request signing uses corrected time. Example: a server
                // offset of -5000 ms becomes +5.
                if (SystemInfo.getServerTimeOffset() != 0L)
                {
                    Utils.log("S3Uploader", StringHelper.startBuilder("doUpload() Amazon things our diff is: ").append(s3Client.getTimeOffset()).toString(), 0);
                    s3Client.setTimeOffset((int) (SystemInfo.getServerTimeOffset() / 1000L * -1L));
                    Utils.log("S3Uploader", "doUpload() Amazon things our diff now is: " + s3Client.getTimeOffset(), 0);
                }

                final StringBuilder logMsg = StringHelper.startBuilder("doUpload() trying to upload to bucket: ");
                StringHelper.appendThree(logMsg, bucket, " with URL: ", publicUrl);
                StringHelper.appendAndLog(logMsg, path, "S3Uploader", 2);

                boolean success = true;
                try
                {
                    s3Client.putObject(por);

                    // The URL is recorded only after putObject returns without throwing.
                    uploadedUrl = publicUrl + path;
                    Utils.log("S3Uploader", "doUpload() finished", 2);
                } catch (Exception e)
                {
                    String optionalMessage;
                    if (e instanceof UnknownHostException)
                    {
                        optionalMessage = "S3 Uploader UnknownHostException";
                    } else
                    {
                        optionalMessage = Log.getStackTraceString(e);
                        if (TextUtils.isEmpty(optionalMessage))
                        {
                            try
                            {
                                optionalMessage = Log.getStackTraceString(e.getCause());
                                if (TextUtils.isEmpty(optionalMessage))
                                {
                                    optionalMessage = "S3 Uploader (no stack trace?!)";
                                }
                            } catch (Exception e1)
                            {
                                optionalMessage = "Unknown Amazon S3 Picture Uploading Exception";
                            }
                        }
                    }
                    StringHelper.logConcatTwo("doUpload() EXCEPTION: ", optionalMessage, "S3Uploader", 4);
                    AppInfo.reportDevInfoWithLogs(GlideApplication.instance, optionalMessage, true, null, null);

                    // On failure the callback still gets a URL.
                    uploadedUrl = fallbackAvatarUrl();

                    success = false;
                }
                // The flag is cleared and the callback runs on the background thread, before
                // onPostExecute shows its message on the main thread. The callback must therefore
                // be non-null and must cope with being called off the main thread.
                uploadInProgress = false;
                callback.onComplete(uploadedUrl);
                Utils.logTiming(start, "S3Uploader.doUpload().THREAD_POOL_EXECUTOR");
                return success;
            }
        }.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The bitmap being (or last) uploaded.
     */
    public Bitmap getPendingBitmap()
    {
        return bitmap;
    }

    public interface onUploadComplete
    {
        public void onComplete(String url);
    }

    /**
     * Entry point; the bitmap must be non-null because doUpload compresses it. Any earlier bitmap
     * and callback on this instance are replaced. A put already running keeps its own copy of the
     * bitmap but reports to the new callback.
     */
    public void uploadImage(Bitmap bm, onUploadComplete callback)
    {
        this.bitmap = bm;
        this.callback = callback;
        doUpload();
    }
}
