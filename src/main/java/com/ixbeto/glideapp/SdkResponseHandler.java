/*
 * Shared IFWListener that turns every SDK callback into a log line: it keeps no state and forwards
 * nothing. A successful global setup logs at verbose level, and any other code logs a warning. It
 * also declares ResponseListener, the callback type for requests sent to the phone, with its two
 * result codes.
 */
package com.ixbeto.glideapp;

import android.util.Log;

import renlario.client.IFWListener;

/**
 * The watch app's own listener of the renlario SDK (registered by WearMainApp for the app's whole
 * life): it logs what the SDK reports; the recording screen handles its clip itself.
 */
public class SdkResponseHandler implements IFWListener {

    private static final String TAG = SdkResponseHandler.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call.
     */
    private static SdkResponseHandler instance;

    /**
     * The answer to a request sent to the phone.
     */
    public interface ResponseListener {
        /**
         * StartRecordingCallback treats any value other than RESPONSE_OK as a failure.
         */
        int RESPONSE_OK = 0;
        int RESPONSE_FAILED = 1;

        void onResponseReceived(int response);
    }

    /**
     * synchronized, so two threads calling first at once cannot create two instances.
     */
    public static synchronized SdkResponseHandler getInstance() {
        if (instance == null) {
            instance = new SdkResponseHandler();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get one.
     */
    private SdkResponseHandler() {
    }

    @Override
    public void onCameraSetup(int responseCode, Object data) {
        Log.v(TAG, "onCameraSetup() - " + responseCode);
    }

    @Override
    public void onClipDetails(int responseCode, Object data) {
        Log.v(TAG, "onClipDetails() - " + responseCode + " " + data);
    }

    @Override
    public void onGlobalSetup(int responseCode, Object data) {
        // Only code 0 counts as success.
        if (responseCode == 0) {
            Log.v(TAG, "onGlobalSetup() - " + responseCode);
        } else {
            Log.w(TAG, "onGlobalSetup() - error " + responseCode);
        }
    }

    @Override
    public void onGotUserDetails(int responseCode, Object data) {
        Log.v(TAG, "onGotUserDetails() - " + responseCode);
    }

    @Override
    public void onLoginResponse(int responseCode, Object data) {
        Log.v(TAG, "onLoginResponse() - " + responseCode);
    }

    @Override
    public void onReportRenlarioEventToServer(Object eventData) {
        Log.v(TAG, "onReportRenlarioEventToServer() - " + eventData);
    }

    @Override
    public void onReportToServer(int reportChannel, Object data) {
        Log.i(TAG, "onReportToServer() - channel " + reportChannel + ": " + data);
    }

    @Override
    public void onUpdatedUserDetails(int responseCode, Object data) {
        Log.v(TAG, "onUpdatedUserDetails() - " + responseCode);
    }
}
