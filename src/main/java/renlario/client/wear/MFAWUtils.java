/*
 * Static helpers over the Wearable APIs. They register message listeners for a clip's path, send
 * messages, open channel streams with a bounded blocking wait, log channel close reasons, and
 * check whether this device has a built-in speaker. The error listener interfaces shared by the
 * watch-link classes are also declared here.
 */
package renlario.client.wear;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

import renlario.client.MainApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the phone-watch link: message listeners per clip path, messages, channel streams.
 */
public class MFAWUtils {
    private static final String TAG = "MFAW";

    /** Channel streams and messages wait at most this long. */
    private static final long TIMEOUT_SECONDS = 10;

    public interface CriticalErrorListener {
        void onCriticalError(byte errorCode);
    }

    /**
     * Adds non-critical error reports to CriticalErrorListener.
     */
    public interface ErrorListener extends CriticalErrorListener {
        void onError(byte errorCode);
    }

    public static void printDebug(String message) {
        Log.d(TAG, message);
    }

    public static void printCloseReason(int closeReason) {
        String reason;
        // Maps the ChannelCallback close-reason constants to names for the log; any other value is
        // logged with its number.
        switch (closeReason) {
            case ChannelClient.ChannelCallback.CLOSE_REASON_NORMAL:
                reason = "CLOSE_REASON_NORMAL";
                break;
            case ChannelClient.ChannelCallback.CLOSE_REASON_DISCONNECTED:
                reason = "CLOSE_REASON_DISCONNECTED";
                break;
            case ChannelClient.ChannelCallback.CLOSE_REASON_REMOTE_CLOSE:
                reason = "CLOSE_REASON_REMOTE_CLOSE";
                break;
            case ChannelClient.ChannelCallback.CLOSE_REASON_LOCAL_CLOSE:
                reason = "CLOSE_REASON_LOCAL_CLOSE";
                break;
            default:
                reason = "unknown close reason " + closeReason;
                break;
        }
        Log.d(TAG, "channel closed: " + reason);
    }

    /**
     * Delivers the messages sent on the clip's path (its session or media id) to the listener.
     */
    public static void addMessageListener(MessageClient.OnMessageReceivedListener listener, String path) {
        // The * host matches any node and FILTER_LITERAL requires the exact path, so only messages
        // on this clip's path arrive.
        Wearable.getMessageClient(MainApp.getAppContext())
                .addListener(listener, Uri.parse("wear://*/" + path), MessageClient.FILTER_LITERAL);
    }

    public static void removeMessageListener(MessageClient.OnMessageReceivedListener listener, String path) {
        Wearable.getMessageClient(MainApp.getAppContext()).removeListener(listener);
    }

    public static void sendMessage(Context context, String nodeId, String path, byte[] data) {
        // The returned Task is not awaited, so delivery failures are not reported to the caller.
        Wearable.getMessageClient(context).sendMessage(nodeId, path, data);
    }

    /** Null when the stream can't be opened within the timeout. */
    public static InputStream getChannelInputStream(Context context, ChannelClient.Channel channel) {
        try {
            // Tasks.await blocks for up to 10 seconds. A timeout, a failed task, or a call from
            // the main thread, where await throws, all end in the catch and return null.
            return Tasks.await(Wearable.getChannelClient(context).getInputStream(channel), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "getChannelInputStream() - " + channel, e);
            return null;
        }
    }

    public static OutputStream getChannelOutputStream(Context context, ChannelClient.Channel channel) {
        try {
            // Follows the same wait and null-on-failure rule as getChannelInputStream.
            return Tasks.await(Wearable.getChannelClient(context).getOutputStream(channel), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "getChannelOutputStream() - " + channel, e);
            return null;
        }
    }

    /**
     * True when this device can play audio itself; a watch without a speaker has the phone play.
     */
    public static boolean wearHasSpeaker() {
        Context context = MainApp.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        // Without the audio-output feature there is no speaker, whatever the Android version.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            return false;
        }
        // AudioManager.getDevices exists only from Android M, so older versions rely on the
        // feature check alone and return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                // Only a built-in speaker counts; other outputs, such as headphones, do not.
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
