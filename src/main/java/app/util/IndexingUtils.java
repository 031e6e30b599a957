/*
 * Unrelated static helpers: reading an int preference through the SDK singleton's context, gated
 * debug logging under the FirebaseAppIndex tag, pulling an EdgeEffect according to API level,
 * converting auth credentials and multi-factor records, mapping a Status to an indexing exception,
 * and formatting a version tag. The methods share no state; only logDebug calls isIndexLoggable,
 * and only toMultiFactorInfoList calls toMultiFactorInfo.
 */
package app.util;

import app.location.EventLogger;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.areametrics.areametricssdk.AreaMetricsSDK;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth.zzbj;
import com.google.android.gms.internal.firebase_auth.zzfh;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.appindexing.FirebaseAppIndexingException;
import com.google.firebase.appindexing.FirebaseAppIndexingInvalidArgumentException;
import com.google.firebase.appindexing.FirebaseAppIndexingTooManyArgumentsException;
import com.google.firebase.appindexing.zza;
import com.google.firebase.appindexing.zzb;
import com.google.firebase.appindexing.zzc;
import com.google.firebase.appindexing.zzd;
import com.google.firebase.appindexing.zzf;
import com.google.firebase.appindexing.zzg;
import com.google.firebase.appindexing.zzh;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthCredential;
import com.google.firebase.auth.GithubAuthCredential;
import com.google.firebase.auth.GoogleAuthCredential;
import com.google.firebase.auth.MultiFactorInfo;
import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.PlayGamesAuthCredential;
import com.google.firebase.auth.TwitterAuthCredential;
import com.google.firebase.auth.zze;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IndexingUtils {

    /**
     * Opens the preferences file named key with mode defaultInt and returns the int stored under
     * key1, or defaultVal when that key is absent.
     */
    public static int getPrefInt(EventLogger locationFetcher, String key, int defaultInt, String key1, int defaultVal) {
        return AreaMetricsSDK.INSTANCE.context.getSharedPreferences(key, defaultInt).getInt(key1, defaultVal);
    }

    /**
     * Returns whether messages at the given level would be logged for the FirebaseAppIndex tag.
     */
    public static boolean isIndexLoggable(int logLevelDebug) {
        boolean loggable = Log.isLoggable("FirebaseAppIndex", logLevelDebug);
        if (!loggable)
            loggable = Log.isLoggable("FirebaseAppIndex", logLevelDebug);

        return loggable;
    }

    /**
     * The two-argument onPull, which also takes the touch position v, exists from API 21; older
     * devices get the one-argument form, and v is dropped.
     */
    public static void pullEdgeEffect(@NonNull EdgeEffect edgeEffect, float edgeEffectPullDistance, float v) {
        if (Build.VERSION.SDK_INT >= 21) {
            edgeEffect.onPull(edgeEffectPullDistance, v);
        } else {
            edgeEffect.onPull(edgeEffectPullDistance);
        }
    }

    /**
     * Checks types in a fixed order with isAssignableFrom, so a subclass takes the first branch it
     * matches, and each branch hands off to a static method on that credential class along with
     * str. A null credential fails the precondition check, and an unsupported type throws
     * IllegalArgumentException.
     */
    @NonNull
    public static zzgc toAuthCredentialProto(AuthCredential authCredential, @Nullable String str) {
        Preconditions.checkNotNull(authCredential);
        if (GoogleAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return GoogleAuthCredential.f1((GoogleAuthCredential) authCredential, str);
        }
        if (FacebookAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return FacebookAuthCredential.f1((FacebookAuthCredential) authCredential, str);
        }
        if (TwitterAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return TwitterAuthCredential.f1((TwitterAuthCredential) authCredential, str);
        }
        if (GithubAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return GithubAuthCredential.f1((GithubAuthCredential) authCredential, str);
        }
        if (PlayGamesAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return PlayGamesAuthCredential.f1((PlayGamesAuthCredential) authCredential, str);
        }
        if (zze.class.isAssignableFrom(authCredential.getClass())) {
            return zze.g1((zze) authCredential, str);
        }
        throw new IllegalArgumentException("Unsupported credential type.");
    }

    /**
     * Uses the status message, or str when that message is null or empty. For example, code 17511
     * with an empty message and str "bad" gives a too-many-arguments exception carrying "bad".
     * Codes not listed fall back to the base FirebaseAppIndexingException.
     */
    public static FirebaseAppIndexingException toIndexingException(@NonNull Status status, String str) {
        String statusMessage;

        Preconditions.checkNotNull(status);
        if (status.getStatusMessage() == null || status.getStatusMessage().isEmpty()) {
            statusMessage = str;
        } else {
            statusMessage = status.getStatusMessage();
        }
        switch (status.getStatusCode()) {
            case 17510:
                return new FirebaseAppIndexingInvalidArgumentException(statusMessage);
            case 17511:
                return new FirebaseAppIndexingTooManyArgumentsException(statusMessage);
            case 17513:
                return new zzb(statusMessage);
            case 17514:
                return new zza(statusMessage);
            case 17515:
                return new zzg(statusMessage);
            case 17516:
                return new com.google.firebase.appindexing.zze(statusMessage);
            case 17517:
                return new zzf(statusMessage);
            case 17518:
                return new zzd(statusMessage);
            case 17519:
                return new zzc(statusMessage);
            case 17602:
                return new zzh(statusMessage);
            default:
                return new FirebaseAppIndexingException(statusMessage);
        }
    }

    /**
     * Returns null for a null record or for one whose zza() value is empty; otherwise builds a
     * PhoneMultiFactorInfo whose last argument is that same zza() value.
     */
    public static MultiFactorInfo toMultiFactorInfo(zzfh mfaInfo) {
        if (mfaInfo == null) {
            return null;
        }
        // Only phone-based factors are converted
        if (!TextUtils.isEmpty(mfaInfo.zza())) {
            return new PhoneMultiFactorInfo(mfaInfo.zzb(), mfaInfo.zzc(), mfaInfo.zzd(), mfaInfo.zza());
        }
        return null;
    }

    /**
     * For null or empty input it returns zzbj.zzf() instead of a new list. Otherwise it keeps
     * converted entries in order and drops those that convert to null, so three records with one
     * empty zza() value give two.
     */
    public static List<MultiFactorInfo> toMultiFactorInfoList(List<zzfh> list) {
        if (list == null || list.isEmpty()) {
            return zzbj.zzf();
        }

        List<MultiFactorInfo> arrayList = new ArrayList<MultiFactorInfo>();
        for (zzfh multiFactorInfo : list) {
            MultiFactorInfo info = toMultiFactorInfo(multiFactorInfo);
            if (info != null) {
                arrayList.add(info);
            }
        }
        return arrayList;
    }

    /**
     * Returns Log.d's result, the number of bytes written, when debug output is enabled for the
     * tag; otherwise it logs nothing and returns 0.
     */
    public static int logDebug(String s) {
        if (isIndexLoggable(3))
            return Log.d("FirebaseAppIndex", s);

        return 0;
    }

    /**
     * Joins "A", "2.6", ".", 1 and " " into "A2.6.1 " with a trailing space; Locale.US keeps digit
     * formatting the same whatever the device locale.
     */
    public static String getVersionTag() {
        return String.format(Locale.US, "A%s.%d%s", "2.6", 1, " ");
    }
}
