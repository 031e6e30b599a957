/*
 * Runs one leg of a DelayTimer countdown: it subtracts the time it waited from the timer's pending
 * total, then either fires the listener when nothing is left or posts another leg for the
 * remainder.
 */
package app.location;

public class DelayTask implements Runnable {
    public final long delayMillis;
    public final DelayTimer owner;

    public DelayTask(DelayTimer delayTimer, long millis) {
        this.owner = delayTimer;
        this.delayMillis = millis;
    }

    @Override
    public void run() {
        owner.pendingDelay -= this.delayMillis;
        // Only an exact zero ends the chain, which holds because each leg subtracts exactly the
        // amount it was posted with.
        if (owner.pendingDelay == 0) {
            // Clearing running lets the next addDelay post a fresh chain.
            owner.running = false;
            DelayTimer.DelayListener delayListener = owner.listener;
            if (delayListener != null) {
                delayListener.onDelayElapsed();
                return;
            }
            return;
        }
        // Delay was extended meanwhile: wait for the remaining time
        if (owner.handler != null) {
            owner.handler.postDelayed(new DelayTask(owner, owner.pendingDelay), owner.pendingDelay);
        }
    }
}
