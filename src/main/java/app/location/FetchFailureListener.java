/*
 * Ends a LocationFetcher request when registering for location updates fails, clearing its
 * requesting flag and reporting the failure to its listener.
 */
package app.location;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public class FetchFailureListener implements OnFailureListener {
    public final LocationFetcher fetcher;

    public FetchFailureListener(LocationFetcher locationFetcher) {
        this.fetcher = locationFetcher;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        this.fetcher.requesting = false;
        if (this.fetcher.listener != null) {
            // Every failure is reported with this one reason, whatever the exception was.
            this.fetcher.listener.onLocationError(LocationFetcher.LocationListener2.FailureReason.GOOGLE_API_CLIENT_NOT_CONNECTED);
        }
    }
}
