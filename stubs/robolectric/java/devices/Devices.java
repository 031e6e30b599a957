// Stand-in for the phone's devices (test scope): puts the camera, microphone, storage and address book stand-ins in place.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone the app runs on: a back and a front camera (ShadowCameraDevice gives their frames),
 * the microphone (Microphone), mounted external storage Google Play services (PlayServices) and the Facebook app. The SMS radio is ShadowSmsDevice. The display and speaker stand-ins
 * (ShadowTextureViewDisplay, ShadowSurfaceViewDisplay, ShadowSpeaker) are shadows named in
 * robolectric.properties; the address book (AddressBook) is the contacts provider. The H.264 and AAC encoders are Robolectric's MediaCodec with input
 * buffers that hold a whole camera frame (640x480 NV21) or a PCM packet, which it passes to the
 * output as they are; the gallery is MediaStoreProvider.
 */
public final class Devices {
    private Devices() {
    }

    public static void install() {
        ShadowSmsDevice.clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Microphone.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AddressBook.install();
        // the app's external storage has room (1 GiB, half of it free)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 262144, 131072, 131072);
        // Google Play services and the Play Store, as a phone has them (push tokens come through them)
        PlayServices.install();
        PlayBilling.install();
        // the Facebook app, as a phone with it installed has it
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        int frame = 640 * 480 * 3 / 2;
        // Each output buffer is the input frame copied unchanged (640 * 480 * 3 / 2 = 460800 bytes
        // of NV21), so no compression happens and no codec-config buffer comes first, unlike a
        // real H.264 encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }
}
