/*
 * Sends analytics events as JSON POSTs through one shared async HTTP client. `sendEvent` filters
 * by event name, builds a device-info JSON object, adds the event name and parameter, and posts
 * it. A single static response handler ignores success and logs the status code on failure.
 */
package com.ixbeto.glideapp.analytics;

import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Glytics {
  private Glytics() {
  }

  /**
   * One client instance serves every call, so the user agent set in `sendEvent` applies to all
   * requests it sends.
   */
  private static final AsyncHttpClient client = new AsyncHttpClient();

  final static AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      Utils.log("Glytics", "sendEvent failed: " + statusCode, Log.INFO);
    }
  };

  public static void sendEvent(String event, Object param) {
    // Only these four event names are sent; any other name returns without doing anything.
    if (event.equals("PlayLive") || event.equals("PlayCached") || event.equals("PlayStored") || event.equals("MissGcmPush")) {
      client.setUserAgent("Glytics");

      // A null param becomes an empty string, because `JSONObject.put` with a null value removes
      // the key instead of writing it.
      if (param == null) {
        param = new String("");
      }

      JSONObject json = AppInfo.buildDeviceInfo(null, null);

      try {
        json.put("event", event);
        json.put("param", param);
        // `StringEntity` can throw `UnsupportedEncodingException`; both failure types are logged
        // and the event is dropped.
        StringEntity entity = new StringEntity(json.toString());
        client.post(GlideApplication.applicationContext,
                "http://events.example/videoAgg",
                entity, "application/json", responseHandler);
      }
      catch (JSONException e) {
        Utils.log("Glytics", Log.getStackTraceString(e), Log.INFO);
      }
      catch (UnsupportedEncodingException e) {
        Utils.log("Glytics", Log.getStackTraceString(e), Log.INFO);
      }
    }
  }
}
