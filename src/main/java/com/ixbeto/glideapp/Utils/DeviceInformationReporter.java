/*
 * Sends the device description built by AppInfo.buildDeviceInfo to the server through
 * GlideVolleyServer. The reply and any failure are only logged, so a failed report is not retried
 * here.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Sends the device's description (model, build, carrier, language ...) to the server, once per
 * version after the camera is first set up.
 */
public class DeviceInformationReporter {

    public void report(Context context) {
        JSONObject deviceInfo = AppInfo.buildDeviceInfo(context, null);
        GlideVolleyServer.getInstance().reportDeviceInformation(deviceInfo, new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.log("DeviceInformationReporter", "device information reported", 1);
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // NetworkUtils turns the VolleyError into readable text, which is logged at level
                // 3.
                Utils.log("DeviceInformationReporter", "report failed: " + NetworkUtils.describeVolleyError(error), 3);
            }
        });
    }
}
