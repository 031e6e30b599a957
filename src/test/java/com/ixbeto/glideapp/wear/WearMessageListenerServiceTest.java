/*
 * Drives WearMessageListenerService directly under Robolectric with hand-built MessageEvent
 * objects, then checks which activity the application was asked to start and whether
 * WearBlockingActivity finishes. The start message is sent first because its check reads the next
 * started activity. The blocking activity is set up before the stop message so that the stop has a
 * screen to close.
 */
package com.ixbeto.glideapp.wear;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.ixbeto.glideapp.WearBlockingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The phone's routing of the watch's message paths, with no watch connected. */
@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

    /**
     * Path and payload come back exactly as given (the payload may be null), while the source node
     * and request id are fixed, so each call varies only the path and data the service routes on.
     */
    private static MessageEvent message(String path, byte[] data) {
        return new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return "watch";
            }

            @Override
            public int getRequestId() {
                return 1;
            }
        };
    }

    /**
     * The watch starts recording in a conversation the phone doesn't hold: the phone declines and shows no blocking
     * screen; the watch stops recording: the blocking screen goes (a recording the phone takes: WatchVoiceReplyTest).
     */
    @Test
    public void audioClipPathsForAnUnknownThreadAndTheStop() {
        // create() runs the service's onCreate, so onMessageReceived is called on a service in its
        // started state, with no watch connection behind it.
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
        // The part after the slash is the conversation id. No conversation "t1" was set up for
        // this test, so the phone should decline.
        service.onMessageReceived(message("startAudioClip/t1", null));
        // getNextStartedActivity gives null when no activity start was requested since the
        // application began, so a blocking screen opened here would fail the test.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // setup() takes the activity through create, start and resume, so it is showing when the
        // stop arrives.
        ActivityController<WearBlockingActivity> blocking = Robolectric.buildActivity(WearBlockingActivity.class).setup();
        // "stopAudioClip/" carries no conversation id after the slash, and the payload is null.
        service.onMessageReceived(message("stopAudioClip/", null));
        // This runs everything queued on the main looper, so a finish the service posts there
        // takes effect before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocking.get().isFinishing());
    }
}
