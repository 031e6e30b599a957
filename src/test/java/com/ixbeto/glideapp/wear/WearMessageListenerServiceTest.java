package com.ixbeto.glideapp.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.ixbeto.glideapp.WearBlockingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The phone's routing of the watch's message paths (P21), with no watch connected. */
@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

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

    /** The watch starts recording: the phone shows its blocking screen until the watch stops. */
    @Test
    public void audioClipPathsCoverAndUncoverThePhone() {
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
        service.onMessageReceived(message("startAudioClip/t1", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WearBlockingActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<WearBlockingActivity> blocking = Robolectric.buildActivity(WearBlockingActivity.class, started).setup();
        service.onMessageReceived(message("stopAudioClip/", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocking.get().isFinishing());
    }
}
