/*
 * Lazily created singleton that starts, only once, a background HandlerThread and the
 * HandheldChannel running on its looper. It relays the channel's critical errors to a weakly held
 * listener. initFromHandheld must run before getHandheldChannel returns non-null; later calls only
 * replace the listener.
 */
package renlario.client.wear;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import renlario.client.wear.handheld.HandheldChannel;

import java.lang.ref.WeakReference;

/**
 * Owns the phone's end of the watch link: the channel that sends clips to the watch and receives
 * the clips recorded on it.
 */
public class MFAWManager implements MFAWUtils.CriticalErrorListener {
    private static MFAWManager instance;

    private HandlerThread handlerThread = null;
    private HandheldChannel handheldChannel = null;
    /**
     * Held weakly, so the manager does not keep the listener alive; once the listener is
     * collected, errors are dropped.
     */
    private WeakReference<IMFAWManagerListener> listenerRef = null;

    public static synchronized MFAWManager getInstance() {
        if (instance == null) {
            instance = new MFAWManager();
        }
        return instance;
    }

    /**
     * Starts serving the watch's channel requests; the listener hears of critical errors.
     */
    public synchronized void initFromHandheld(Context context, IMFAWManagerListener listener) {
        listenerRef = new WeakReference<IMFAWManagerListener>(listener);
        // The thread and channel are created only on the first call, and the channel gets the
        // application context rather than the one passed in.
        if (handheldChannel == null) {
            handlerThread = new HandlerThread("MFAWHandheldThread");
            handlerThread.start();
            handheldChannel = new HandheldChannel(context.getApplicationContext(), new Handler(handlerThread.getLooper()), this);
        }
    }

    /** The channel serving the watch (null before initFromHandheld). */
    public synchronized HandheldChannel getHandheldChannel() {
        return handheldChannel;
    }

    /** True while a clip recorded on the watch is being received. */
    public synchronized boolean isChannelReceivingDataFromWear() {
        // False before initFromHandheld, while there is no channel.
        return handheldChannel != null && handheldChannel.isReceiving();
    }

    @Override
    public void onCriticalError(byte errorCode) {
        IMFAWManagerListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            listener.onCriticalError(errorCode);
        }
    }
}
