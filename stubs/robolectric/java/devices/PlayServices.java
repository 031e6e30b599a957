// Stand-in for the phone's Google Play services and Play Store apps (test scope): installed as a phone has them.
package devices;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Google Play services (com.google.android.gms) and the Play Store (com.android.vending), as a phone with Google's apps
 * has them: enabled, of a version newer than the one the app's play-services libraries ask for, and signed with
 * Google's release certificate, which play-services-basement checks them against (the first of the certificates
 * it knows, read from the library itself).
 */
public final class PlayServices {
    /**
     * A fixed version code, where a phone's Play services and Play Store report whatever version
     * is installed on it.
     */
    private static final int VERSION_CODE = 244_000_000;

    private PlayServices() {
    }

    public static void install() {
        Signature google = new Signature(googleCertificate());
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            // Only the name, version code, signature and enabled flag are set, so these packages
            // have no version name, components or permissions, unlike the apps a phone has
            // installed.
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // its SMS retriever service is not part of this stand-in: binding to it fails at once (the app then asks for
        // the code all the same, and the SMS reaches it as the retriever's broadcast), rather than connecting to a
        // null binder that the client library's threads answer in their own time
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START");
    }

    /** The bytes of the first Google certificate that play-services-basement's signature check accepts. */
    private static byte[] googleCertificate() {
        try {
            Field known = Class.forName("com.google.android.gms.common.zzl").getDeclaredField("zza");
            known.setAccessible(true);
            Object first = Array.get(known.get(null), 0);
            Method bytes = Class.forName("com.google.android.gms.common.zzi").getDeclaredMethod("zzf");
            bytes.setAccessible(true);
            return (byte[]) bytes.invoke(first);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-basement's certificates", e);
        }
    }
}
