// Stand-in for the phone's devices (test scope): puts the camera, microphone, storage and address book stand-ins in place.
package devices;

import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone the app runs on: a back and a front camera (ShadowCameraDevice gives their frames),
 * the microphone (Microphone), mounted external storage and Google Play services (PlayServices). The display and speaker stand-ins
 * (ShadowTextureViewDisplay, ShadowSurfaceViewDisplay, ShadowSpeaker) are shadows named in
 * robolectric.properties; the address book (AddressBook) is the contacts provider.
 */
public final class Devices {
    private Devices() {
    }

    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(android.media.AudioRecord record) {
                return new Microphone(record);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AddressBook.install();
        // the app's external storage has room (1 GiB, half of it free)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 262144, 131072, 131072);
        // Google Play services and the Play Store, as a phone has them (push tokens come through them)
        PlayServices.install();
    }
}
