/*
 * Adds up delays and calls the listener once their sum has elapsed, driving a single chain of
 * DelayTask legs on the handler's thread; running marks that a chain is already posted.
 */
package app.location;

import android.os.Handler;

public class DelayTimer {
    public DelayListener listener;
    public Handler handler;
    public long pendingDelay;
    public boolean running;

    public void addDelay(long millis) {
        this.pendingDelay += millis;
        // While running, only the total grows: addDelay(1000) at 0 ms then addDelay(500) at 300 ms
        // fires at 1500 ms, because the extra time is counted from the end of the first leg.
        if (!this.running && this.handler != null) {
            this.running = true;
            this.handler.postDelayed(new DelayTask(this, millis), millis);
        }
    }

    public DelayTimer(DelayListener delayListener) {
        this.running = false;
        this.pendingDelay = 0;
        this.listener = delayListener;
        this.handler = new Handler();
    }

    public interface DelayListener {
        void onDelayElapsed();
    }
}
