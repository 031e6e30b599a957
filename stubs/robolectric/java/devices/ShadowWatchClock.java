// Stand-in for the watch's clock (a device): Robolectric's paused SystemClock, whose sleep only moves the clock on; on the watch a thread that sleeps (the channel's waits for the phone's stream) also waits that long, so the phone, another process, has the time to answer. Registered for the watch's process (WatchApp's @Config) and for the phone paired with it in WatchAppStart, whose channel waits for the watch's stream.
package devices;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowWatchClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            long until = ShadowPausedSystemClock.uptimeMillis() + millis;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // threads that sleep side by side move the clock on together, not one after the other
            synchronized (ShadowWatchClock.class) {
                long behind = until - ShadowPausedSystemClock.uptimeMillis();
                if (behind > 0) {
                    ShadowPausedSystemClock.sleep(behind);
                }
            }
            return;
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
