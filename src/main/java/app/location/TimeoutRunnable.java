/*
 * Ends a LocationFetcher request when its timeout elapses: it stops updates and pending callbacks,
 * then gives the listener the last stored fix, possibly null, with TIMED_OUT.
 */
package app.location;

public class TimeoutRunnable implements Runnable {
    public final LocationFetcher fetcher;

    public TimeoutRunnable(LocationFetcher fetcher2) {
        this.fetcher = fetcher2;
    }

    @Override
    public void run() {
        LocationFetcher locationFetcher = this.fetcher;
        locationFetcher.stopAndGetLastLocation();
        if (locationFetcher.listener != null) {
            locationFetcher.listener.onTimeout(locationFetcher.lastLocation, LocationFetcher.LocationListener2.FailureReason.TIMED_OUT);
        }
    }
}
