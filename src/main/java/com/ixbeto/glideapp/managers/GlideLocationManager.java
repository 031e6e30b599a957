/*
 * Keeps one most recent device location for the app and hands it to registered observers. Fixes
 * arrive from a single-update listener, a GPS listener, a scan of each enabled provider's last
 * known fix, and a JSON copy kept in SharedPrefsManager. All of them pass through
 * updateLastLocation, which filters them, stops GPS updates, notifies observers and saves the fix.
 * getLocation returns the cached fix while it is under 12 hours old; otherwise it restores the
 * saved copy, scans providers and finally asks for a single update. GPS updates end when a fix is
 * accepted or after a 3-minute timeout on the application handler.
 */
package com.ixbeto.glideapp.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GlideLocationManager {
    private static final String TAG = "GlideLocationManager";

    /**
     * Two staleness windows for isLocationStale: 1 hour when its argument is false (the
     * provider-enabled path) and 12 hours when it is true. A fix taken 2 hours ago is stale under
     * the first and fresh under the second.
     */
    private static final long   LOCATION_SH_THRESHOLD_MS   =   3600000;// 1 hour
    private static final long   LOCATION_MA_THRESHOLD_MS   =  43200000;// 12 hours

    /**
     * How long the GPS listener stays registered before timeoutRunnable removes it: 180000 ms is 3
     * minutes.
     */
    private static final long   WAIT_FOR_LOCATION_MS       =    180000;
    /**
     * Passed to requestLocationUpdates together with MINIMUM_UPDATE_INTERVAL_MS, so the GPS
     * provider reports after at most 1 hour or 10 km.
     */
    private static final float  MINIMUM_METERS_MOVED       =     10000;
    private static final long   MINIMUM_UPDATE_INTERVAL_MS =   3600000;
    private static final long   MINIMUM_THROTTLE_MS        =     30000;

    /**
     * Coordinates closer to zero than this are treated as missing.
     */
    private static final double GLIDE_COORDINATE_MINIMUM =   1E-6;

    public static interface LocationUpdatesObserver {
        public void onLocationUpdate(Location newLocation);
    }

    private static volatile GlideLocationManager instance = null;
    private static final Object instanceLock = new Object();
    private Context context = null;
    private LocationManager locationManager = null;

    /**
     * Copy-on-write lets updateLastLocation iterate while observers are added or removed, and
     * addIfAbsent keeps each observer listed once.
     */
    private CopyOnWriteArrayList<LocationUpdatesObserver> observers =
            new CopyOnWriteArrayList<LocationUpdatesObserver>();
    private Location lastLocation = null;
    private Criteria criteria = null;
    /**
     * requestingUpdates is true from a successful GPS registration until removeUpdates succeeds.
     * timeoutPending marks that timeoutRunnable is posted.
     */
    private boolean requestingUpdates=false, timeoutPending = false;
    /**
     * Clears timeoutPending before stopping, so stopLocationUpdates does not try to remove the
     * callback that is already running.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            timeoutPending = false;
            stopLocationUpdates();
        }
    };
    /**
     * lastPassiveUpdateTime throttles onProviderEnabled. lastSingleUpdateTime records when a
     * provider scan in getLocation produced an accepted fix, which limits rescans to every 12
     * hours; it starts at 0, so the first scan always runs.
     */
    private long lastPassiveUpdateTime = 0;
    private long lastSingleUpdateTime = 0;
    /**
     * Target of requestSingleUpdate and of every GPS callback, so each incoming fix is validated
     * in updateLastLocation.
     */
    private final LocationListener passiveLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            updateLastLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) { }

        /**
         * Requests at most one single update every 30 seconds.
         */
        public void onProviderEnabled(String s)  {
            final long now = System.currentTimeMillis();

            // The timestamp only advances when a request is actually made. If the enable events
            // come at t=0 and t=20 s with a stale location, only the first one requests; a call at
            // t=40 s would request again.
            if( now - lastPassiveUpdateTime > MINIMUM_THROTTLE_MS ) {
                if( isLocationStale( false ) ) {
                    lastPassiveUpdateTime = now;
                    requestSingleUpdate(false);
                }
            }
        }

        public void onProviderDisabled(String s) { }
    };
    /**
     * Forwards every callback to the passive listener. Because it is a separate object,
     * removeUpdates(gpsLocationListener) cancels only the GPS registration.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            passiveLocationListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            passiveLocationListener.onStatusChanged(s, i, bundle);
        }

        public void onProviderEnabled(String s) {
            passiveLocationListener.onProviderEnabled(s);
        }

        public void onProviderDisabled(String s) {
            passiveLocationListener.onProviderDisabled(s);
        }
    };

    /**
     * The Criteria asks for a coarse, low-power, no-cost fix without speed, altitude or bearing,
     * and is used only by requestSingleUpdate.
     */
    private GlideLocationManager() {
        context = GlideApplication.context;

        criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_COARSE );
        criteria.setSpeedRequired( false );
        criteria.setPowerRequirement( Criteria.POWER_LOW );
        criteria.setAltitudeRequired( false );
        criteria.setBearingRequired( false );
        criteria.setCostAllowed( false );
        criteria.setHorizontalAccuracy( Criteria.ACCURACY_LOW );
    }

    /**
     * Removes only the GPS listener. If removeUpdates throws, requestingUpdates stays true, so a
     * later call tries again.
     */
    private void stopLocationUpdates() {
        if( requestingUpdates ) {
            try {
                getLocationManager().removeUpdates(gpsLocationListener);
                requestingUpdates = false;
            } catch( Exception e ) {
                Utils.log(TAG, Log.getStackTraceString( e ), 4 );
            }
        }

        if( timeoutPending ) {
            GlideApplication.getHandler().removeCallbacks( timeoutRunnable );
        }
    }

    /**
     * Lazily creates the one shared instance. The volatile field and the second null check under
     * the lock mean that racing threads construct only one object.
     */
    public static GlideLocationManager getInstance() {

        if( instance == null ) {
            synchronized( instanceLock ) {
                if( instance == null ) {
                    instance = new GlideLocationManager();
                }
                instanceLock.notifyAll();
            }
        }

        return instance;
    }

    /**
     * Fetched on first use and cached for later calls.
     */
    private LocationManager getLocationManager() throws Exception {
        if( locationManager == null ) {
            locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        }
        return locationManager;
    }

    /**
     * Returns true only when the fix is accepted and published. The checks reject null, a
     * near-zero latitude or longitude, accuracy worse than 100000 m, and any fix not strictly
     * newer than the current one.
     */
    private boolean updateLastLocation(Location location) {

        if( location == null ) {
            return false;
        }

        if( !isValidCoordinate( location.getLongitude() ) ||
            !isValidCoordinate( location.getLatitude() ) ) {
            return false;
        }

        if( location.getAccuracy() > 100000 ) {
            return false;
        }

        // Equal timestamps count as duplicates, so a saved copy that was just restored does not
        // replace the live fix it came from.
        if( lastLocation != null && lastLocation.getTime() >= location.getTime() ) {
            return false;
        }

        // Accepting a fix ends GPS updates and the pending timeout, so GPS runs only until the
        // first good fix.
        stopLocationUpdates();
        lastLocation = location;
        for( LocationUpdatesObserver observer : observers ) {
            observer.onLocationUpdate( lastLocation );
        }

        // Fixes restored from preferences carry the provider "glide-stored" and are not written
        // back.
        if( lastLocation != null && !"glide-stored".equals( lastLocation.getProvider() ) ) {
            JSONObject o = null;

            try {

                // Updates the saved JSON object in place, so other keys in it are kept. If the
                // saved string does not parse, the JSONException is logged and nothing is saved.
                o = new JSONObject( SharedPrefsManager.getInstance().getLocationObject() );
                o.put( "acc",  lastLocation.getAccuracy()  );
                o.put( "alt",  lastLocation.getAltitude()  );
                o.put( "lat",  lastLocation.getLatitude()  );
                o.put( "long", lastLocation.getLongitude() );
                o.put( "time", lastLocation.getTime());

                SharedPrefsManager.getInstance().setLocationObject(o.toString());

            } catch( JSONException jsone ) {
                Utils.log( TAG,
                        Log.getStackTraceString( jsone ),
                        5 );
            }
        }

        return true;
    }

    public void addObserver(LocationUpdatesObserver observer) {
        observers.addIfAbsent(observer);
    }

    public Location getLocation() {

        if( !isLocationStale(true) ) {
            return lastLocation;
        }

        {// Accept any kind of stored location:

            // If any key is missing or the string does not parse, location becomes null and
            // updateLastLocation ignores it. The restored fix is also dropped unless it is newer
            // than lastLocation.
            Location location = new Location("glide-stored");
            JSONObject o = null;

            try {

                o = new JSONObject( SharedPrefsManager.getInstance().getLocationObject() );
                location.setAccuracy(  o.getInt(   "acc" ) );
                location.setAltitude(  o.getDouble("alt" ) );
                location.setLatitude(  o.getDouble("lat" ) );
                location.setLongitude( o.getDouble("long") );
                location.setTime(      o.getLong(  "time") );

            } catch ( JSONException jsone ) {
                location = null;
            }

            updateLastLocation(location);
        }

        { // Force updating location in special cases:

            Location lastKnownLocation = null;
            long now = System.currentTimeMillis();

            // A scan runs when there is no fix at all, or when the last accepted scan is more than
            // 12 hours old.
            if( lastLocation == null ||
                now - lastSingleUpdateTime > LOCATION_MA_THRESHOLD_MS ) {

                if( Utils.hasPermission( "android.permission.ACCESS_COARSE_LOCATION" ) ) {
                    try {
                        // Only enabled providers are checked, and the newest non-null fix among
                        // them wins. A provider that throws is skipped and the rest are still
                        // checked.
                        for( String provider : getLocationManager().getProviders( true ) ) {
                            try {
                                Location location =
                                        getLocationManager().getLastKnownLocation(provider);
                                if( location == null ) {
                                    continue;
                                }
                                if( lastKnownLocation == null ||
                                        location.getTime() > lastKnownLocation.getTime() ) {
                                    lastKnownLocation = location;
                                }
                            } catch( SecurityException securityException ) {
                                Log.e(TAG, "SecurityException trying to get location (probably because provider needs ACCESS_FINE while we only have ACCESS_COARSE)", securityException);
                            } catch( Exception ignored ) {
                                // A failing provider is skipped.
                            }
                        }
                    } catch( Exception e ) {
                        Utils.log( TAG,
                                "refreshLastKnownLocationManually() Exception while trying to get location "
                                        + Log.getStackTraceString( e ),
                                4 );
                    }
                }

                // updateLastLocation returns false for null, so the timestamp moves only when a
                // scanned fix is accepted.
                if( updateLastLocation(lastKnownLocation) ) {
                    lastSingleUpdateTime = now;
                }
            }

            // The single update answers asynchronously through passiveLocationListener, so this
            // call may still return a stale fix or null.
            if( isLocationStale( true ) ) {
                requestSingleUpdate(true);
            }
        }

        return lastLocation;
    }

    /**
     * Checks if the device has any location provider installed.
     *
     * @return true iff the device has at least one location provider<br>
     *         false if there are no location providers found on this device
     */
    public boolean hasLocationProviders() {

        try {

            // getProviders(false) also counts disabled providers.
            List<String> providers = getLocationManager().getProviders(false);

            if (providers == null || providers.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch( Exception e ) {
            Utils.log( TAG,
                       "hasLocationProviders() Exception while checking "
                               + Log.getStackTraceString( e ),
                       4 );
        }

        return false;
    }

    /**
     * Checks if the location is currently disabled.
     *
     * On Android 4.4+ this returns true iff the location mode is off.
     * On older versions it returns true iff no location providers are allowed.
     *
     * True is also returned if there is a SettingNotFoundException while
     * reading the location mode, or if some other exception is thrown.
     *
     * @return true if location is off, or if its state could not be read
     */
    @SuppressLint("InlinedApi")
    public boolean isLocationDisabled() {

        boolean isLocationDisabled = true;
        String locationProvidersAllowed;
        int locationMode;

        try {

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {

                try {
                    locationMode =
                            Settings.Secure.getInt(
                                    context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    isLocationDisabled = (locationMode == Settings.Secure.LOCATION_MODE_OFF);
                } catch( Settings.SettingNotFoundException e ) {
                    isLocationDisabled = true;
                }

            } else {

                locationProvidersAllowed =
                        Settings.Secure.getString(
                                context.getContentResolver(),
                                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                isLocationDisabled = TextUtils.isEmpty(locationProvidersAllowed);
            }

        } catch( Exception e ) {
            Utils.log( TAG,
                       "isLocationDisabled() Exception while checking "
                               + Log.getStackTraceString( e ),
                       4 );
        }

        return isLocationDisabled;
    }

    public boolean isLocationStale(boolean isMasterAlarm) {
        long now = System.currentTimeMillis();
        // Reads the field once into a local, so the null check and getTime use the same object
        // even if another thread replaces it.
        Location lastLocation = this.lastLocation;
        return lastLocation == null
                || now - lastLocation.getTime()
                > (isMasterAlarm ? LOCATION_MA_THRESHOLD_MS : LOCATION_SH_THRESHOLD_MS);
    }

    /**
     * Unregisters both listeners but leaves requestingUpdates and any posted timeout unchanged.
     */
    public void removeAllUpdates() {
        try {
            LocationManager manager = getLocationManager();
            manager.removeUpdates( passiveLocationListener );
            manager.removeUpdates( gpsLocationListener     );
        } catch( Exception e ) {
            Log.w( TAG, e );
        }
    }

    public void removeObserver( LocationUpdatesObserver observer ) {
        observers.remove(observer);
    }

    public void requestGpsUpdates() {

        if( !Utils.hasPermission( "android.permission.ACCESS_FINE_LOCATION" ) ) {
            return;
        }

        try {

            // GPS is started only for a fix over 12 hours old, with GPS enabled and the network
            // provider disabled.
            if( isLocationStale(true) &&
                    getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {

                // Callbacks are delivered on the application handler's looper, the same thread
                // that later runs timeoutRunnable.
                getLocationManager().requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MINIMUM_UPDATE_INTERVAL_MS,
                        MINIMUM_METERS_MOVED,
                        gpsLocationListener, GlideApplication.getHandler().getLooper());

                requestingUpdates = true;
                GlideApplication.getHandler().postDelayed(timeoutRunnable, WAIT_FOR_LOCATION_MS);
                timeoutPending = true;
            }
        } catch( SecurityException securityException ) {
            Log.e(TAG, "Got SecurityException? We checked for it above, so very unexpected", securityException);
        } catch( Exception e ) {
            // Other provider errors are ignored.
        }
    }

    /**
     * Does nothing while the fix is fresh for the chosen window. Without coarse-location
     * permission it also does nothing, and the result arrives later through
     * passiveLocationListener.
     */
    public void requestSingleUpdate(boolean isMasterAlarm) {

            if( isLocationStale( isMasterAlarm ) ) {

                Criteria criteria = this.criteria;

                if( Utils.hasPermission( "android.permission.ACCESS_COARSE_LOCATION" ) ) {
                    try {
                        getLocationManager().requestSingleUpdate(
                                criteria,
                                passiveLocationListener,
                                GlideApplication.getHandler().getLooper() );
                    } catch( SecurityException securityException ) {
                        Log.e( TAG,
                               "Got SecurityException? We checked for it above, so very unexpected",
                               securityException );
                    } catch( Exception e ) { /* Other provider errors are ignored. */ }
                }
            }
    }

    /**
     * Accepts only values whose magnitude is at least 1E-6. For example, 0.0 and 0.0000005 are
     * rejected and 0.000002 is accepted.
     */
    private boolean isValidCoordinate( double coordinate ) {
        return coordinate >= GLIDE_COORDINATE_MINIMUM ||
               coordinate <= -GLIDE_COORDINATE_MINIMUM;
    }
}
