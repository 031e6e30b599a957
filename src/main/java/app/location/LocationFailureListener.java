/*
 * Clears a LocationRequester's requesting flag when the task it is attached to fails; no callback
 * is invoked and the exception is otherwise ignored.
 */
package app.location;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public class LocationFailureListener implements OnFailureListener {
    public final LocationRequester owner;

    @Override
    public void onFailure(@NonNull Exception e) {
        this.owner.requesting = false;
    }

    public LocationFailureListener(LocationRequester locationRequester) {
        this.owner = locationRequester;
    }
}
