/*
 * Runs a location request against the shared SDK singleton's location client and reports the
 * outcome through LocationListener2. requestLocation builds a request from the granted permission,
 * drops any earlier updates and timeout, seeds lastLocation from the cached fix and checks device
 * location settings. When that check succeeds it calls startUpdates, which registers a
 * LocationUpdateCallback and an optional TimeoutRunnable on the handler. Updates and the timeout
 * both write back into the public fields, and stopAndGetLastLocation tears both down. Every
 * failure path sets requesting to false before calling onLocationError.
 */
package app.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.areametrics.areametricssdk.AreaMetricsSDK;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationFetcher {

    /**
     * Newest fix seen, either from the cached last location or from updates; updates store it even
     * when it is too inaccurate to report, so onTimeout can receive such a fix.
     */
    public Location lastLocation;
    public Handler handler;
    public LocationCallback locationCallback;
    public LocationListener2 listener;
    /**
     * True from the start of requestLocation until a failure, a timeout or stopAndGetLastLocation;
     * this class sets it but never reads it.
     */
    public boolean requesting = false;
    /**
     * Largest accuracy radius, in metres, that LocationUpdateCallback still reports;
     * requestLocation replaces this default with a value of at least 10.
     */
    public float accuracyThreshold = 100000.0f;

    public LocationFetcher(LocationListener2 locationListener) {
        this.listener = locationListener;
        // new Handler() binds to the constructing thread's Looper, so the fetcher must be built on
        // a thread that has one, and timeouts run on that thread.
        this.handler = new Handler();
    }

    /**
     * Called once location settings are confirmed; param is the timeout in milliseconds, and zero
     * or less schedules none. If fine access is revoked while the settings check runs, the rebuilt
     * request is coarse or null and the call ends with PERMISSION_DENIED.
     */
    public static void startUpdates(LocationFetcher locationFetcher, LocationRequest locationRequest, long param) {

        // Only start if the granted permission still matches the request's priority
        LocationRequest precLocationRequest = locationFetcher.buildLocationRequest();
        if (locationFetcher.getGrantedPermission() == null || precLocationRequest == null || locationRequest == null || precLocationRequest.getPriority() != locationRequest.getPriority()) {

            locationFetcher.requesting = false;
            if (locationFetcher.listener != null) {
                locationFetcher.listener.onLocationError(LocationListener2.FailureReason.PERMISSION_DENIED);
            }
            return;
        }
        // The callback is kept in a field so that requestLocation and stopAndGetLastLocation can
        // unregister it later.
        locationFetcher.locationCallback = new LocationUpdateCallback(locationFetcher);
        // Updates are delivered on the calling thread's Looper, and a failed registration goes to
        // FetchFailureListener.
        AreaMetricsSDK.INSTANCE.locationClient.requestLocationUpdates(locationRequest, locationFetcher.locationCallback, Looper.myLooper()).addOnFailureListener(new FetchFailureListener(locationFetcher));
        if (param > 0 && locationFetcher.handler != null) {
            // This timeout is cancelled by the removeCallbacksAndMessages(null) calls in
            // requestLocation and stopAndGetLastLocation.
            locationFetcher.handler.postDelayed(new TimeoutRunnable(locationFetcher), param);
        }
    }


    /**
     * Returns the fine-location permission name if it is granted, else the coarse one if that is
     * granted, else null; it also returns null when the SDK disallows location or any
     * RuntimeException is thrown.
     */
    public String getGrantedPermission() {
        try {
            if (AreaMetricsSDK.INSTANCE.isLocationAllowed(AreaMetricsSDK.INSTANCE.context)) {
                // checkSelfPermission returns 0 when the permission is granted.
                int checkFineLocation = ContextCompat.checkSelfPermission(AreaMetricsSDK.INSTANCE.context, "android.permission.ACCESS_FINE_LOCATION") == 0 ? 1 : 0;
                int checkCoarseLocation = ContextCompat.checkSelfPermission(AreaMetricsSDK.INSTANCE.context, "android.permission.ACCESS_COARSE_LOCATION") == 0 ? 1 : 0;
                if (checkFineLocation == 1) {
                    return "android.permission.ACCESS_FINE_LOCATION";
                } else if (checkCoarseLocation == 1) {
                    return "android.permission.ACCESS_COARSE_LOCATION";
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * threshold is the accuracy limit for reported fixes and timeoutMillis is passed unchanged to
     * startUpdates. Results arrive later through the listener, not as a return value.
     */
    public void requestLocation(float threshold, long timeoutMillis) {
        final LocationRequest locationRequest = buildLocationRequest();
        // A null request means neither location permission is granted.
        if (locationRequest == null) {
            this.requesting = false;
            if (AreaMetricsSDK.INSTANCE.eventLogger != null) {
                AreaMetricsSDK.INSTANCE.eventLogger.log("env_settings", "location", "denied");
            }
            if (this.listener != null) {
                this.listener.onLocationError(LocationListener2.FailureReason.PERMISSION_DENIED);
                return;
            }
            return;
        }
        // Unregistering the earlier callback and clearing the handler below makes a repeat call
        // replace an earlier request and its timeout instead of stacking on top of them.
        if (this.locationCallback != null) {
            AreaMetricsSDK.INSTANCE.locationClient.removeLocationUpdates(this.locationCallback);
        }
        this.requesting = true;
        this.handler.removeCallbacksAndMessages(null);
        // The cached fix replaces lastLocation only when it is newer: a fix timed 5000 replaces
        // one timed 4000 but not one timed 6000. It arrives asynchronously and is never passed to
        // the listener directly.
        if (getGrantedPermission() != null) {
            AreaMetricsSDK.INSTANCE.locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object obj) {
                    Location location = (Location) obj;
                    if (location != null && (LocationFetcher.this.lastLocation == null || location.getTime() > LocationFetcher.this.lastLocation.getTime())) {
                        LocationFetcher.this.lastLocation = location;
                    }
                }
            });
        }
        // Clamp to at least 10: a threshold of 5 becomes 10, while 50 stays 50.
        if (threshold > 10.0f) {
            this.accuracyThreshold = threshold;
        } else {
            this.accuracyThreshold = 10.0f;
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task checkLocationSettings = LocationServices.getSettingsClient(AreaMetricsSDK.INSTANCE.context).checkLocationSettings(builder.build());
        // A null settings task is treated the same as settings being off.
        if (checkLocationSettings == null) {
            this.requesting = false;
            if (this.listener != null) {
                this.listener.onLocationError(LocationListener2.FailureReason.SETTINGS_OFF);
                return;
            }
            return;
        }

        final long finalTimeoutMillis = timeoutMillis;
        checkLocationSettings.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                try {
                    LocationSettingsResponse locationSettingsResponse = (LocationSettingsResponse) task.getResult(ApiException.class);
                    // eventLogger is checked for null here, as it is earlier in this method.
                    if (AreaMetricsSDK.INSTANCE.eventLogger != null) {
                        AreaMetricsSDK.INSTANCE.eventLogger.log("env_settings", "location", "authorized");
                    }
                    try {
                        // Any NullPointerException thrown while starting updates is reported as
                        // PERMISSION_DENIED.
                        LocationFetcher.startUpdates(LocationFetcher.this, locationRequest, finalTimeoutMillis);
                    } catch (NullPointerException unused) {
                        LocationFetcher.this.requesting = false;
                        if (LocationFetcher.this.listener != null) {
                            LocationFetcher.this.listener.onLocationError(LocationListener2.FailureReason.PERMISSION_DENIED);
                        }
                    }
                } catch (ApiException e) {
                    e.getMessage();
                    LocationFetcher.this.requesting = false;
                    if (LocationFetcher.this.listener != null) {
                        LocationFetcher.this.listener.onLocationError(LocationListener2.FailureReason.SETTINGS_OFF);
                    }
                    if (AreaMetricsSDK.INSTANCE.eventLogger == null) {
                        return;
                    }
                    // The listener has already received SETTINGS_OFF; the status code only picks
                    // the logged label: 6 logs denied, 17 disabled_globally, 8502 none, and any
                    // other code logs nothing.
                    int statusCode = e.getStatusCode();
                    if (statusCode != 6) {
                        if (statusCode == 17) {
                            AreaMetricsSDK.INSTANCE.eventLogger.log("env_settings", "location", "disabled_globally");
                        } else if (statusCode == 8502) {
                            AreaMetricsSDK.INSTANCE.eventLogger.log("env_settings", "location", "none");
                        }
                    } else {
                        AreaMetricsSDK.INSTANCE.eventLogger.log("env_settings", "location", "denied");
                    }
                }
            }
        });
    }

    /**
     * Fine permission yields priority 100 and coarse yields 102, both asking for updates every
     * 2500 ms and no faster than 1000 ms; with neither permission it returns null.
     */
    public final LocationRequest buildLocationRequest() {
        String permission = getGrantedPermission();
        if (permission != null && permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(2500);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(100);
            return locationRequest;
        }
        if (permission == null || !permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            return null;
        }
        LocationRequest locationRequest2 = LocationRequest.create();
        locationRequest2.setInterval(2500);
        locationRequest2.setFastestInterval(1000);
        locationRequest2.setPriority(102);
        return locationRequest2;
    }


    /**
     * Cancels everything posted to the handler, including a pending timeout, and unregisters
     * updates. It returns the last stored fix, which may be null or one that failed the accuracy
     * threshold.
     */
    public Location stopAndGetLastLocation() {
        this.requesting = false;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.locationCallback != null) {
            AreaMetricsSDK.INSTANCE.locationClient.removeLocationUpdates(this.locationCallback);
        }
        return this.lastLocation;
    }

    /**
     * Callbacks from the fetcher: onLocationError ends a request without a fix, onLocationReceived
     * may fire for each update within the threshold until updates are stopped, and onTimeout
     * carries whatever fix was last stored.
     */
    public interface LocationListener2 {
        void onLocationError(FailureReason failureReason);

        void onLocationReceived(Location location);

        void onTimeout(Location location, FailureReason failureReason);

        enum FailureReason {
            SETTINGS_OFF, PERMISSION_DENIED, TIMED_OUT, GOOGLE_API_CLIENT_NOT_CONNECTED
        }
    }
}
