/*
 * Receives location updates for a LocationFetcher, storing the newest fix of each batch in
 * lastLocation before deciding whether to report it.
 */
package app.location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class LocationUpdateCallback extends LocationCallback {
    public final LocationFetcher fetcher;

    public LocationUpdateCallback(LocationFetcher fetcher2) {
        this.fetcher = fetcher2;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // The fix is stored before the check, so a fix with accuracy 80 under a threshold of 50
        // replaces lastLocation without ever reaching onLocationReceived.
        this.fetcher.lastLocation = locationResult.getLastLocation();
        // Report only fixes that are accurate enough
        if (this.fetcher.lastLocation != null && this.fetcher.lastLocation.getAccuracy() <= this.fetcher.accuracyThreshold && this.fetcher.listener != null) {
            this.fetcher.listener.onLocationReceived(this.fetcher.lastLocation);
        }
    }
}
