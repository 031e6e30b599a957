package renlario.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import renlario.client.IFWListener;
import renlario.client.RenlarioSDK;

/**
 * The SDK's upload queue: a clip whose upload fails is tried again after the clips behind it, a clip whose upload
 * ends well makes way for the next, and after its last retry a clip is dropped (its files erased) and the host is
 * told. The phone is offline, so nothing leaves the queue by being uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /** The clip events the host got: "code uid". */
    private final List<String> events = new ArrayList<>();
    private final AnalyticsManager queue = AnalyticsManager.getInstance();

    @Before
    public void offlinePhoneWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        RenlarioSDK.getInstance().addResponseListener(new IFWListener() {
            @Override
            public void onClipDetails(int code, Object data) {
                if (data instanceof String) {
                    events.add(code + " " + data);
                } else if (data instanceof renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails) {
                    events.add(code + " " + ((renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails) data).m_uid);
                }
            }

            @Override
            public void onCameraSetup(int code, Object data) {
            }

            @Override
            public void onGlobalSetup(int code, Object data) {
            }

            @Override
            public void onGotUserDetails(int code, Object data) {
            }

            @Override
            public void onLoginResponse(int code, Object data) {
            }

            @Override
            public void onReportRenlarioEventToServer(Object data) {
            }

            @Override
            public void onReportToServer(int channel, Object data) {
            }

            @Override
            public void onUpdatedUserDetails(int code, Object data) {
            }
        });
    }

    /** A recorded clip (one frame written) that started at the given time. */
    private MediaClip recordedClip(long startedAt) {
        MediaClip clip = RecordingManager.getInstance().startNewClip(RenlarioSDK.SessionType.VIDEO,
                RenlarioSDK.SessionSubType.UNKNOWN, 0, true, RenlarioSDK.EFlixRecordingDTKFMode.DTKF_MODE_OFF);
        clip.setTimestamps(startedAt, 0);
        byte[] frame = new byte[4000];
        clip.nativeClip.addVideoFrame(frame, frame.length, new double[]{0}, null, null, 0, new int[1], new int[1]);
        clip.nativeClip.finish();
        clip.stopped.set(true);
        clip.saveMetaData(true);
        return clip;
    }

    @Test
    public void aFailedUploadIsRetriedAfterTheNextClipAndDroppedAfterItsLastRetry() throws InterruptedException {
        long now = System.currentTimeMillis();
        MediaClip older = recordedClip(now - 2000);
        MediaClip newer = recordedClip(now - 1000);
        File newerFolder = new File(AppSettings.storagePath + newer.getFolderPath());
        queue.enqueueClip(older, RenlarioSDK.UploadOrder.NOW);
        queue.enqueueClip(newer, RenlarioSDK.UploadOrder.NOW);
        assertEquals(newer.getUid(), queue.getUploadingClip().getUid());

        queue.onUploadFailed(newer);
        shadowOf(Looper.getMainLooper()).idle();

        // tried again later: the older clip uploads first
        assertEquals(1, newer.retryCount2);
        assertTrue(events.contains("128 " + newer.getUid()));
        assertEquals(older.getUid(), queue.getUploadingClip().getUid());
        assertEquals(2, queue.getQueueSize());

        // the older clip's upload ends well (later than the retry): the newer clip is tried next
        Thread.sleep(5);
        older.completeFrames = true;
        queue.onUploadResult(older);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("128 " + older.getUid()));
        assertEquals(newer.getUid(), queue.getUploadingClip().getUid());

        // the 101st failure is still retried, the next one drops the clip and its files
        newer.retryCount2 = 100;
        queue.onUploadFailed(newer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, queue.getQueueSize());
        assertFalse(events.contains("129 " + newer.getUid()));

        queue.onUploadFailed(newer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queue.getQueueSize());
        assertTrue(events.toString(), events.contains("129 " + newer.getUid()) && events.contains("107 " + newer.getUid()));
        assertFalse(newerFolder.exists());
        assertEquals(older.getUid(), queue.getUploadingClip().getUid());
    }
}
