package com.ixbeto.glideapp.Utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.security.Tardis;
import com.ixbeto.security.TardisStore;

import app.log.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GlideRequest extends JsonRequest<JSONObject> {
    private static final String TAG = "GlideRequest";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static AtomicBoolean sessionRetryInProgress = new AtomicBoolean(false);
    public static AtomicBoolean userSyncInProgress = new AtomicBoolean(false);

    public interface Type {}

    private static final ArrayMap<String, String> defaultParams;

    static {
        defaultParams = new ArrayMap<>(5);
        defaultParams.put("os", "a");
        defaultParams.put("sv", "6");
        defaultParams.put("cv", String.valueOf(Utils.getVersionCode()));


        String systemLang = Utils.getSystemLanguage();
        defaultParams.put("dl", systemLang);
        defaultParams.put("l", systemLang);
    }

    private boolean verboseLogging = false;
    public boolean gzipEnabled = true;          //Compress payload

    public ArrayMap<String, String> headers = new ArrayMap<>(6);           //custom headers if needed.
    public boolean gzipEncodingErrorOccurred = false;

    private int requestType;
    private String jsonPostDataString = null;
    private JSONObject jsonPostData = null;
    private byte[] gzippedBody = null;
    private long tardisTimestamp = Long.MIN_VALUE;
    private String sessionId = null;
    private Map<String, String> responseHeaders = null;
    private String url;
    // what a resend after a session refresh needs
    private String api;
    private Map<String, String> extraParams;
    private GlideListener glideListener;
    private GlideErrorListener glideErrorListener;
    private NetworkUtils.GlideFutureResponse<JSONObject> responseFuture;
    private boolean resentAfterRefresh = false;

    public Response<JSONObject> lastResponse = Response.error(new GlideVolleyError("NULL NETWORK RESPONSE"));

    public GlideRequest(int method, String api, JSONObject jsonRequest, int requestType, GlideListener listener, GlideErrorListener errorListener) {
        this(method, api, jsonRequest, requestType, listener, errorListener, null);
    }

    public GlideRequest(int method, String api, JSONObject jsonRequest, int requestType, GlideListener listener, GlideErrorListener errorListener, Map<String, String> extraParams) {
        super(method, api, jsonRequest == null ? null : jsonRequest.toString().replaceAll("\\u0000", "").trim(), listener, errorListener);
        this.api = api;
        this.extraParams = extraParams;
        this.glideListener = listener;
        this.glideErrorListener = errorListener;

        if (null != jsonRequest) {
            this.jsonPostDataString = jsonRequest.toString();
        }

        this.requestType = requestType;

        //Add the request scoped args
        sessionId = SharedPrefsManager.getInstance().getMyGlideSid();

        this.url = buildUrl(api, getDefaultParams(), extraParams, sessionId);

        int retryCount = 3;
        if (requestType == Integer.MIN_VALUE + 1 || requestType == 1 || requestType == 2 || requestType == 3) {
            // these types are sent uncompressed and without retries
            gzipEnabled = false;
            verboseLogging = false;
            retryCount = 0;
        }

        // signed after the gzip choice, so the headers and the signature match the body sent
        applyTardisHeaders(this.url);

        RetryPolicy retryPolicy = new DefaultRetryPolicy(7000, retryCount, 1.0F);
        setRetryPolicy(retryPolicy);
        setShouldCache(false);

        if (requestType != Integer.MIN_VALUE && requestType != Integer.MIN_VALUE + 1 && requestType != 2 && requestType != 3 && requestType != 4) {
            // both listeners get the same copy of this request
            GlideRequest requestCopy = copyRequest(this);
            listener.setRequest(requestCopy);
            errorListener.setRequest(requestCopy);
        }
    }

    private GlideRequest copyForResend() {
        if (glideListener != null) {
            return new GlideRequest(getMethod(), api, getPostJson(), requestType, glideListener, glideErrorListener, extraParams);
        }
        return new GlideRequest(getMethod(), api, getPostJson(), requestType, responseFuture, extraParams);
    }

    public static GlideRequest copyRequest(GlideRequest jsonGlideRequest) {
        return new GlideRequest(jsonGlideRequest.getMethod(), jsonGlideRequest.getUrl(), jsonGlideRequest.getPostJson(), Integer.MIN_VALUE, null);
    }

    private void checkSessionData() {
        String glideId = SharedVariables.getAuthToken(GlideApplication.appContext);
        String password = SharedVariables.getAuthId(GlideApplication.appContext);

        boolean error = false;

        if (glideId == null) {
            GlideLogoutUtils.logout(GlideApplication.appContext, true, 999999992);
            return;
        } else {
            error = glideId.equals(password);

            if (!error) {
                error = !Pattern.compile("^[A-Za-z0-9\\-]+$").matcher(glideId).matches();
            }
        }

        final boolean finalError = error;

        Runnable logout = new Runnable() {
            @Override
            public void run() {
                GlideLogoutUtils.logout(GlideApplication.appContext, true, 999999992);
            }
        };

        if (finalError) {
            Utils.log(TAG, "checkSessionData() we have a bug glideId = " + glideId, Log.DEBUG);
            String info = " arg1 - glideId = " + glideId + " glide id = " + SharedVariables.getAuthToken(GlideApplication.appContext)
                    + " account = " + SharedVariables.getAccount(GlideApplication.appContext);
            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ANDROID-9594 Client sends corrupted glideId and password on login/password", true, logout, info);
        } else {
            logout.run();
        }
    }

    public static ArrayMap<String, String> getDefaultParams() {
        return defaultParams;
    }

    private boolean isGzipped(NetworkResponse volleyNetworkResponse) {
        String gzipHeader = null;
        if (volleyNetworkResponse.headers != null) {
            gzipHeader = volleyNetworkResponse.headers.get("Content-Encoding");
        }

        //determine if response is gzipped by looking at the headers
        return !TextUtils.isEmpty(gzipHeader) && gzipHeader.equalsIgnoreCase("gzip");
    }

    private boolean isSuccessResponse(JSONObject jsonResponse) {
        return (!jsonResponse.has("error") && jsonResponse.has("success") && !jsonResponse.isNull("success"));
    }

    public static void addTardisHeaders(String url, Map<String, String> headers) {
        if (!Tardis.getInstance().isEnabled()) return;

        long now = SystemInfo.currentTimeMillis() / 1000;
        String tardis = Tardis.getInstance().sign(null, now, url);

        if (!TextUtils.isEmpty(tardis)) {
            headers.put("GSVersion", "0x01");
            headers.put("GSCode", "0x05");
            headers.put("GSParam1", TardisStore.getInstance().getUuid());
            headers.put("GSParam2", String.valueOf(now));
            headers.put("GSParam3", TardisStore.getInstance().getNonce());
            headers.put("GSParam4", tardis);
        }
    }

    private void applyTardisHeaders(String url) {
        if (!Tardis.getInstance().isEnabled()) return;

        Map<String, String> requestHeaders = getHeaders();
        long now = SystemInfo.currentTimeMillis() / 1000;
        String tardis = Tardis.getInstance().sign(getBody(), now, url);

        if (!TextUtils.isEmpty(tardis)) {
            requestHeaders.put("GSVersion", "0x01");
            requestHeaders.put("GSCode", "0x05");
            requestHeaders.put("GSParam1", TardisStore.getInstance().getUuid());
            requestHeaders.put("GSParam2", String.valueOf(now));
            requestHeaders.put("GSParam3", TardisStore.getInstance().getNonce());
            requestHeaders.put("GSParam4", tardis);

            tardisTimestamp = Tardis.getInstance().getTimestamp();
        }
    }


    private void updateSessions(JSONObject jsonResponse) {
        String sid = jsonResponse.optString("sid");

        if (TextUtils.isEmpty(sid)) {
            Utils.log(TAG, "updateSessions: sid was empty response: [" + jsonResponse + "]", Log.WARN);
        }

        SharedPrefsManager.getInstance().setMyGlideSid(sid);

        JSONObject endPoints = jsonResponse.optJSONObject("endPoints");
        if (null != endPoints) {

            JSONObject wsSyncEndPoint = endPoints.optJSONObject("wsSync");
            if (null != wsSyncEndPoint) {
                if (wsSyncEndPoint.has("host")) {
                    SharedPrefsManager.getInstance().setSyncEndPointPort(wsSyncEndPoint.optInt("port", -1));
                    SharedPrefsManager.getInstance().setSyncEndPointHost(wsSyncEndPoint.optString("host"));
                }
            }

            JSONObject httpSyncEndPoint = endPoints.optJSONObject("httpSync");
            if (null != httpSyncEndPoint) {
                if (httpSyncEndPoint.has("host")) {
                    SharedPrefsManager.getInstance().setHttpSyncEndPointPort(httpSyncEndPoint.optInt("port", -1));
                    SharedPrefsManager.getInstance().setHttpSyncEndPointHost(httpSyncEndPoint.optString("host"));
                }
            }

            JSONObject presenceWs = endPoints.optJSONObject("presenceWs");
            if (null != presenceWs) {
                if (presenceWs.has("host")) {
                    SharedPrefsManager.getInstance().setPresenceEndPointPort(presenceWs.optInt("port", -1));
                    SharedPrefsManager.getInstance().setPresenceEndPointHost(presenceWs.optString("host"));
                }
            }

            JSONObject presenceHttp = endPoints.optJSONObject("presenceHttp");
            if (null != presenceHttp) {
                if (presenceHttp.has("host")) {
                    SharedPrefsManager.getInstance().setPresenceHttpEndPointPort(presenceHttp.optInt("port", -1));
                    SharedPrefsManager.getInstance().setPresenceHttpEndPointHost(presenceHttp.optString("host"));
                }
            }

            JSONObject presenceLpHttp = endPoints.optJSONObject("presenceHttpLp");
            if (null != presenceLpHttp) {
                if (presenceLpHttp.has("host")) {
                    SharedPrefsManager.getInstance().setPresenceLpHttpEndPointPort(presenceLpHttp.optInt("port", -1));
                    SharedPrefsManager.getInstance().setPresenceLpHttpEndPointHost(presenceLpHttp.optString("host"));
                }
            }

            GlideWebSocketManager.getInstance().startConnections();
        } else {
            SharedPrefsManager.getInstance().resetEndPoints();
        }
    }


    public JSONObject getPostJson() {
        if (null == jsonPostData) {
            if (!TextUtils.isEmpty(jsonPostDataString)) {
                try {
                    jsonPostData = new JSONObject(jsonPostDataString);
                } catch (JSONException e) {
                    Utils.log(TAG, Log.getStackTraceString(e), Log.WARN);
                }
            }
        }
        return jsonPostData;
    }


    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public int getRequestType() {
        return requestType;
    }

    @Override
    public byte[] getBody() {
        if (gzipEnabled && null != jsonPostDataString && !gzipEncodingErrorOccurred) {
            if (gzippedBody != null) {
                return gzippedBody;
            }

            byte[] jsonBytes = super.getBody();

            ByteArrayOutputStream gzipByteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = null;
            byte[] gzipByteArray = null;
            try {
                gzipOutputStream = new GZIPOutputStream(gzipByteArrayOutputStream);
                gzipOutputStream.write(jsonBytes);
                gzipOutputStream.close();
                gzipByteArray = gzipByteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                StringHelper.logIoError(e, StringHelper.startBuilder("gzip() "), "NetworkUtils", Log.WARN);
                if (gzipOutputStream != null) {
                    try {
                        gzipOutputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }


            gzippedBody = gzipByteArray;
            if (null != gzipByteArray) {
                return gzipByteArray;
            } else {
                gzipEncodingErrorOccurred = true;
                return super.getBody();
            }
        } else {
            gzipEncodingErrorOccurred = true;
            return super.getBody();
        }
    }

    @Override
    public Map<String, String> getHeaders() {

        if (gzipEnabled) {
            headers.put("Accept-Encoding", "gzip");
            headers.put("Content-Encoding", "gzip");
        }

        if (gzipEncodingErrorOccurred) {
            headers.remove("Content-Encoding");
        }

        headers.put("x-glide-params-16", Utils.getDeviceId());

        return headers;
    }

    @Override
    public Priority getPriority() {
        Priority priority;
        switch (requestType) {
            case 1:
                priority = Priority.LOW;
                break;
            case 3:
            case 4:
            case 8:
                priority = Priority.HIGH;
                break;
            case 5:
            case 6:
            case 11:
                priority = Priority.IMMEDIATE;
                break;
            default:
                priority = Priority.NORMAL;
        }
        return priority;
    }

    @Override
    public String toString() {
        StringBuilder requestSummary = StringHelper.startBuilder("GlideRequest [");
        requestSummary.append("mRequestType=").append(requestType);
        requestSummary.append(", mUrl=").append(getUrl());
        requestSummary.append(", mGzipEnabled=").append(gzipEnabled);

        if (!verboseLogging) {
            GlideApplication.isDebugBuild();
        } else {
            requestSummary.append(", mHeaders=").append(headers);
            requestSummary.append(", mGzipEncodingErrorOccurred=").append(gzipEncodingErrorOccurred);
        }

        requestSummary.append(", mJsonPostDataStringified=");
        if (jsonPostDataString != null) {
            if (!verboseLogging) {
                GlideApplication.isDebugBuild();
                requestSummary.append(jsonPostDataString.length());
            } else {
                requestSummary.append(jsonPostDataString);
            }
        }
        return requestSummary.append("]").toString();
    }

    @Override
    public String getUrl() {

        if (requestType != Integer.MIN_VALUE + 2 && requestType != 11 && requestType != 6) {
            if (url.indexOf("sid") == -1) {
                String newSessionId = SharedPrefsManager.getInstance().getMyGlideSid();
                if (!TextUtils.isEmpty(newSessionId)) {
                    sessionId = newSessionId;

                    try {
                        if (url.indexOf('?') == -1) {
                            url += "?sid=" + URLEncoder.encode(sessionId, "UTF-8");
                        } else {
                            url += "&sid=" + URLEncoder.encode(sessionId, "UTF-8");
                        }
                        applyTardisHeaders(url);
                    } catch (UnsupportedEncodingException e) {
                        Utils.log(TAG, "getUrl(): FAILED TO ENCODE SESSION_ID", Log.WARN);
                        SharedPrefsManager.getInstance().resetEndPoints();
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "FAILED TO ENCODE SESSION_ID", true, null, sessionId);
                        throw new IllegalStateException("FAILED TO ENCODE SESSION_ID", e);
                    }
                }
            } else {
                String newSessionId = SharedPrefsManager.getInstance().getMyGlideSid();
                if (!TextUtils.isEmpty(newSessionId) && !newSessionId.equals(sessionId)) {
                    //update
                    url = url.replace(sessionId, newSessionId);
                    sessionId = newSessionId;
                    applyTardisHeaders(url);
                }
            }
        }

        if (requestType != Integer.MIN_VALUE + 2 && requestType != 11) {
            if (tardisTimestamp != Tardis.getInstance().getTimestamp() || tardisTimestamp == Long.MIN_VALUE) {
                applyTardisHeaders(url);
            }
        }
        return url;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        GlideVolleyError ve = null;
        boolean doCallBackLogging;

        String allHeaders = "ENDHEADERS";
        if (null != response.headers) {
            responseHeaders = response.headers;
            Tardis.getInstance().updateFromHeaders(responseHeaders);
            allHeaders = Arrays.toString(response.headers.entrySet().toArray()) + "ENDHEADERS";
        }

        try {
            JSONObject jsonResponse = null;
            String inflatedResponse = null;
            boolean isGzip = isGzipped(response);
            if (isGzip) {
                Utils.log(TAG, "parseNetworkResponse() isGzipped==TRUE", 0);
                try {
                    inflatedResponse = NetworkUtils.ungzip(response.data);
                    jsonResponse = new JSONObject(inflatedResponse);
                } catch (JSONException je) {
                    Utils.log(TAG, "decompressing gzip error JSONException- " + inflatedResponse, Log.WARN);
                    inflatedResponse = null;
                    jsonResponse = null;
                }
                if (!gzipEnabled) {
                    Utils.log(TAG, "parseNetworkResponse() ... the client has gzip disabled, so WTF... why did the server give me a gzipped response?? " + this.toString(), Log.WARN);
                }
            }

            try {
                String error = allHeaders + new String(response.data);
                lastResponse = Response.error(new GlideVolleyError(error));
            } catch (Exception e) {

            }

            if (!verboseLogging) {
                GlideApplication.isDebugBuild();
                doCallBackLogging = false;
            } else {
                doCallBackLogging = requestType != 1;
            }
            try {
                if (null == jsonResponse || null == inflatedResponse) {
                    inflatedResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    String error = allHeaders + inflatedResponse;
                    lastResponse = Response.error(new GlideVolleyError(error));
                    jsonResponse = new JSONObject(inflatedResponse);
                }

                if (doCallBackLogging) {
                    Utils.log(TAG, "VOLLEY Request [" + this.hashCode() + "]: " + this.toString(), 0);
                }

                if (requestType == 5 || requestType == 6) {
                    if (url.contains("/login/password")) {
                        GlideVolleyServer.getInstance().loginInProgress = false;
                        GlideVolleyServer.getInstance().passwordLoginInProgress = false;
                    }
                }

                if (isSuccessResponse(jsonResponse)) {
                    JSONObject successResponse = jsonResponse.optJSONObject("success");
                    if (null != successResponse) {
                        if ((requestType == 5 || requestType == 6) && !this.url.contains("phone/validate")) {
                            updateSessions(successResponse);
                        }
                    }

                    if (doCallBackLogging) {
                        Utils.log(TAG, "VOLLEY Response [" + this.hashCode() + "]: " + inflatedResponse, 1);
                    }

                    return Response.success(successResponse, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    String errorType = jsonResponse.optString("error");
                    if (errorType != null || !TextUtils.isEmpty(errorType)) {
                        String errorTypeParsed = errorType.toLowerCase(Locale.ENGLISH);

                        ve = new GlideVolleyError(response);
                        if (ve.parseErrorMessage(errorTypeParsed)) {
                            switch (ve.getErrorCode()) {
                                case GlideVolleyError.GLIDE_ERROR_INVALID_AUTH:
                                    Utils.log(TAG, "requested URL: " + this.toString(), Log.WARN);
                                    checkSessionData();
                                    // nothing is delivered for this request (Volley skips a cancelled one)
                                    cancel();
                                    return null;
                                case GlideVolleyError.GLIDE_ERROR_LOGIN_REQUIRED:
                                    // a copy already resent after a refresh delivers the error instead
                                    if (Integer.MIN_VALUE + 2 != requestType && !resentAfterRefresh) {
                                        // renew the session and queue this request again
                                        GlideVolleyServer.getInstance().refreshSession();
                                        // Volley cannot send one request object twice: this one is
                                        // dropped and a copy is sent once the new session can be in
                                        cancel();
                                        final GlideRequest resend = copyForResend();
                                        resend.resentAfterRefresh = true;
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                GlideVolleyServer.getInstance().getRequestQueue().add(resend);
                                            }
                                        }, 1000);
                                        return null;
                                    }
                                    break;
                                case GlideVolleyError.GLIDE_ERROR_UPDATE_REQUIRED:
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.showRateAppDialog();
                                        }
                                    });

                                    return Response.success(new JSONObject(), null);
                            }
                        }
                    }
                }

                if (!doCallBackLogging) {
                    Utils.log(TAG, "VOLLEY ERROR: Request [" + this.hashCode() + "]: " + this.toString(), Log.INFO);
                }
            } catch (UnsupportedEncodingException e) {
                Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
                ve = new GlideVolleyError(e);
                ve.setErrorCode(GlideVolleyError.GLIDE_ERROR_ENCODING_FAIL);
            } catch (JSONException e) {
                Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
                ve = new GlideVolleyError(e);
                ve.setErrorCode(GlideVolleyError.GLIDE_ERROR_JSON_PARSE_FAIL);
            }
        } catch (OutOfMemoryError e) {
            StringBuilder oomExceptionLogs = new StringBuilder(100);
            Utils.log(TAG, Log.getStackTraceString(e), Log.WARN);
            oomExceptionLogs.append(Log.getStackTraceString(e));
            Utils.log(TAG, "OutOfMemoryException req: " + this.toString(), Log.WARN);
            oomExceptionLogs.append("OutOfMemoryException req: " + this.toString());
            Utils.log(TAG, "OutOfMemoryException response size:" + response.data.length + " statusCode:" + response.statusCode, Log.WARN);
            oomExceptionLogs.append("OutOfMemoryException response size:" + response.data.length + " statusCode:" + response.statusCode);

            int i = this.url.indexOf("?");
            String url = i > -1 ? this.url.substring(0, i) : this.url;

            oomExceptionLogs.append(allHeaders);

            AppInfo.reportDevInfo(GlideApplication.appContext, StringHelper.startBuilder("OOM: ").append(url).toString(), null, oomExceptionLogs.toString());

            ve = new GlideVolleyError(e);
            ve.setErrorCode(GlideVolleyError.GLIDE_ERROR_OUT_OF_MEMORY);
        }

        if (null != ve) {
            Utils.log(TAG, StringHelper.startBuilder("VOLLEY ERROR: Response [").append(this.hashCode()).append("]: ").append(NetworkUtils.describeVolleyError(ve)).toString(), Log.WARN);
        }
        return Response.error(ve);
    }

    public GlideRequest(int method, String api, JSONObject jsonRequest, int requestType, NetworkUtils.GlideFutureResponse<JSONObject> responseFuture) {
        this(method, api, jsonRequest, requestType, responseFuture, null);
    }

    public GlideRequest(int method, String api, JSONObject jsonRequest, int requestType, NetworkUtils.GlideFutureResponse<JSONObject> responseFuture, Map<String, String> extraParams) {
        super(method, api, jsonRequest == null ? null : jsonRequest.toString().replaceAll("\\u0000", "").trim(), responseFuture, responseFuture);
        this.api = api;
        this.extraParams = extraParams;
        this.responseFuture = responseFuture;

        if (null != jsonRequest) {
            this.jsonPostDataString = jsonRequest.toString();
        }

        this.requestType = requestType;

        //Add the request scoped args
        sessionId = SharedPrefsManager.getInstance().getMyGlideSid();

        this.url = buildUrl(api, getDefaultParams(), extraParams, sessionId);

        int retryCount = 3;
        if (requestType == 1 || requestType == 2 || requestType == 3) {
            // these types are sent uncompressed and without retries
            gzipEnabled = false;
            verboseLogging = false;
            retryCount = 0;
        }

        // signed after the gzip choice, so the headers and the signature match the body sent
        applyTardisHeaders(this.url);

        RetryPolicy retryPolicy = new DefaultRetryPolicy(7000, retryCount, 1.0F);
        setRetryPolicy(retryPolicy);
        setShouldCache(false);
    }

    @NonNull
    public static String buildUrl(@NonNull String api, @NonNull Map<String, String> defaultParams, @Nullable Map<String, String> extraParams, String sessionId) {
        StringBuilder url = new StringBuilder(api);
        url.append('?');

        if (!TextUtils.isEmpty(sessionId)) {
            try {
                url.append("sid").append('=').append(URLEncoder.encode(sessionId, "UTF-8")).append('&');
            } catch (UnsupportedEncodingException e) {
                Utils.log(TAG, "addParamsToUrl: FAILED TO ENCODE SESSION_ID", Log.WARN);
                SharedPrefsManager.getInstance().resetEndPoints();
                AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "FAILED TO ENCODE SESSION_ID", true, null, sessionId);
                throw new IllegalStateException("FAILED TO ENCODE SESSION_ID", e);
            }
        }

        int defaultSize = defaultParams.size();
        int paramSize = 0;
        int size = defaultSize;
        final TreeMap<String, String> paramsTreeMap = new TreeMap<>(defaultParams);
        if (null != extraParams && !extraParams.isEmpty()) {
            paramSize = extraParams.size();
            size += paramSize;
            paramsTreeMap.putAll(extraParams);
        }

        if (paramsTreeMap.size() != size) {
            Utils.log(TAG, "addParamsToUrl: url = " + api, Log.DEBUG);
            Utils.log(TAG, "addParamsToUrl: defaultParams.size() = " + defaultParams.size(), Log.DEBUG);
            Utils.log(TAG, "addParamsToUrl: extraParams.size() = " + (null == extraParams ? "null" : extraParams.size()), Log.DEBUG);
            Utils.log(TAG, "addParamsToUrl: finalMap.size() = " + paramsTreeMap.size(), Log.DEBUG);
            Utils.log(TAG, "addParamsToUrl: size = " + size, Log.DEBUG);
            for (Map.Entry<String, String> entry : defaultParams.entrySet()) {
                StringHelper.appendAndLog(StringHelper.startBuilder("addParamsToUrl: defaultParams ").append(entry.getKey()).append(" : "), entry.getValue(), TAG, Log.DEBUG);
            }

            if (null != extraParams && !extraParams.isEmpty()) {
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    StringHelper.appendAndLog(StringHelper.startBuilder("addParamsToUrl: extraParams ").append(entry.getKey()).append(" : "), entry.getValue(), TAG, Log.DEBUG);
                }
            } else {
                Utils.log(TAG, "addParamsToUrl: extraParams is null", Log.DEBUG);
            }

            for (Map.Entry<String, String> entry : paramsTreeMap.entrySet()) {
                StringHelper.appendAndLog(StringHelper.startBuilder("addParamsToUrl: finalMap ").append(entry.getKey()).append(" : "), entry.getValue(), TAG, Log.DEBUG);
            }
            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ANDROID-9674/9798: query params contain duplicates", true, null, "");
        }

        Set<Map.Entry<String, String>> entrySet = paramsTreeMap.entrySet();

        String key;
        String value;
        int previousLength;
        for (Map.Entry<String, String> entry : entrySet) {
            key = entry.getKey();
            value = entry.getValue();

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                previousLength = url.length();
                try {
                    url.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
                } catch (UnsupportedEncodingException e) {
                    Utils.log(TAG, StringHelper.startBuilder("failed to url encode the key=").append(key).append(" value=").append(value).toString(), Log.INFO);
                    url.setLength(previousLength);  //rollback
                }
            }
        }
        url.setLength(url.length() - 1);

        return url.toString();
    }

    enum ErrorType {
        force_update
    }
}
