/*
 * Runnable that stores an event code and value at construction and passes both to the owner
 * channel's listener when it runs.
 */
package renlario.client.wear.playback;

class EventDispatchTask implements Runnable {

    final WearableChannel owner;
    final int eventCode;
    final int eventValue;

    EventDispatchTask(final WearableChannel owner,
                      final int eventCode,
                      final int eventValue) {
        this.owner = owner;
        this.eventCode = eventCode;
        this.eventValue = eventValue;
    }

    @Override
    public void run() {
        // If there is no reference or no listener, the event is discarded.
        if ((owner.listenerRef != null) && (owner.listenerRef.get() != null)) {
            owner.listenerRef.get().onDataReceived(eventCode, eventValue);
        }
    }
}
