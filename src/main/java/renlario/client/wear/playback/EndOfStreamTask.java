/*
 * Runnable that tells the owner channel's listener the stream has ended.
 */
package renlario.client.wear.playback;

class EndOfStreamTask implements Runnable {

    final WearableChannel owner;

    EndOfStreamTask(final WearableChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Does nothing when either the reference or the listener it holds is null.
        if ((owner.listenerRef != null) && (owner.listenerRef.get() != null)) {
            owner.listenerRef.get().onEOS();
        }
    }
}
