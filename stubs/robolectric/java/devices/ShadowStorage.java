// Stand-in for the phone's shared storage (a device): Robolectric's Environment shadow, with the storage mounted from
// the moment the phone starts, before the app's process does (a test may still unmount it).
package devices;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowStorage extends ShadowEnvironment {
    static {
        setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Implementation
    protected static String getExternalStorageState() {
        return ShadowEnvironment.getExternalStorageState();
    }

    @Resetter
    public static void reset() {
        ShadowEnvironment.reset();
        setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
