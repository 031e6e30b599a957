/*
 * Passes the outcome of a location task to a LocationRequester.Callback: the location on success,
 * or null when the task fails with an ApiException.
 */
package app.location;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationCompleteListener implements OnCompleteListener<Location> {
    public final LocationRequester.Callback callback;

    public LocationCompleteListener(LocationRequester.Callback callback2) {
        this.callback = callback2;
    }

    @Override
    public void onComplete(@NonNull Task<Location> task) {
        try {
            // getResult rethrows only a failure of the given type as ApiException, so failures of
            // other types are not caught here.
            Location result = task.getResult(ApiException.class);
            if (result != null) {
                result.toString();
            }
            // The result can itself be null, so onLocation must handle null on both paths.
            this.callback.onLocation(result);
        } catch (ApiException e) {
            e.getMessage();
            this.callback.onLocation(null);
        }
    }
}
