/*
 * Static helpers for an Android app: device and locale queries (country code, screen and bar
 * sizes, connectivity, permissions), bitmap loading, scaling and compositing, dialog builders,
 * JSON, date and phone-number conversions, logging, and sending contact invites. Many helpers read
 * the shared GlideApplication.applicationContext instead of taking a Context, so it must be set
 * before they run. State kept across calls is the memoized display density, a lazily fetched
 * WindowManager, and the country code cached in GlideApplication.countryISO, which getCountryIso
 * fills and setCountryIso overwrites. Invites flow from inviteContact through sendInviteTo to
 * either queueLocalInvite or sendSms, then into the event loggers and the contact's invite
 * timestamp.
 */
package com.ixbeto.glideapp.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.R;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.GlideLoggerContactsDetails;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.GlideSmsService;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.InviteObject;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.Snackbar;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.log.StringHelper;

import renlario.client.RenlarioSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * One shared generator serves randomLong, so calls don't reseed a fresh instance each time;
     * java.util.Random can be used from several threads.
     */
    public static final Random random = new Random();
    /**
     * -1 marks "not read yet"; getDisplayDensity replaces it with the real density on first use
     * and returns the cached value afterwards.
     */
    private static float cachedDensity = -1;

    /**
     * getIdentifier returns 0 when the platform has no dimension by that name, which yields 0
     * here. The value is the configured dimension, not proof that a bar is currently on screen.
     */
    public static int getNavigationBarHeight() {
        Resources resources = GlideApplication.applicationContext.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * permanentlyDenied only picks between two title strings; the rest of the dialog is the same.
     * Because it is not cancelable, it closes only through one of its two buttons, and the dismiss
     * listener fires in both cases.
     */
    public static void showAppSettingsDialog(final Activity activity, boolean permanentlyDenied, @Nullable final DialogInterface.OnDismissListener onDismissListener) {
        final GlideDialogBuilder dialogBuilder = new GlideDialogBuilder(activity);
        dialogBuilder.setTitle(permanentlyDenied ? 2131820932 : 2131820933);
        dialogBuilder.setMessage(2131820931);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnDismissListener(onDismissListener);
        dialogBuilder.setPositiveButton(2131821576, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A "package" URI carrying this app's own package name makes the details-settings
                // action open this app's page rather than a general settings list.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton(2131820738, null);

        final Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Both bounds are made non-negative first, then the result lies in [min, max). Example: min 5,
     * max 10 gives abs(nextLong) % 5 + 5, so 5 to 9. When min is not below max, min becomes max -
     * 1 and the only possible result is max - 1; for min 10, max 10 that is 9.
     */
    public static long randomLong(long min, long max) {
        min = Math.abs(min);
        max = Math.abs(max);
        if (min >= max) {
            min = max - 1;
        }
        return Math.abs(random.nextLong()) % (max - min) + min;
    }

    /**
     * Tries a pattern with milliseconds first, then one without them. Both patterns need a literal
     * trailing Z, so strings that carry a numeric offset instead fail both.
     */
    @SuppressLint("SimpleDateFormat")
    public static Calendar parseIsoDate(String isoDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z is quoted, so the formatter does not read it as a zone; without setting UTC here
        // the text would be parsed in the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(isoDate));
        }catch (ParseException e) {
            // No msec part
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                cal.setTime(sdf.parse(isoDate));
            } catch (ParseException e1) {
                log("Utils", Log.getStackTraceString(e1), 5);
            }
        }
        // When both parses fail, cal still holds the current time from Calendar.getInstance(), so
        // callers get "now" instead of null.
        return cal;
    }

    /**
     * Combines the display rotation with the current shape of the screen to get degrees. Traces: a
     * portrait-natural phone at ROTATION_0 is taller than wide, so it maps to PORTRAIT and 270;
     * the same phone at ROTATION_90 is wide, so LANDSCAPE and 0; at ROTATION_270 and wide it maps
     * to REVERSE_LANDSCAPE and 180.
     */
    public static int getDisplayRotationDegrees(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final int displayRotation = display.getRotation();
        final boolean isPortrait;

        final Point point = new Point();
        display.getSize(point);
        // Strictly greater, so a square display counts as landscape.
        if (point.y > point.x) {
            isPortrait = true;
        }
        else {
            isPortrait = false;
        }

        // Work out the screen orientation from the display rotation and the current shape of the screen.
        int screenOrientation;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                screenOrientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                screenOrientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                screenOrientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                screenOrientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        // Map the screen orientation to a number of rotation degrees (0, 90, 180 or 270).
        int degrees;
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                degrees = 0;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                degrees = 270;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                degrees = 180;
                break;
            // REVERSE_PORTRAIT falls here, so upside-down portrait gives 90.
            default:
                degrees = 90;
                break;
        }

        return degrees;
    }

    /**
     * Expects "latitude,longitude", for example "40.7,-74.0". Empty text or anything that does not
     * split into exactly two parts leaves the Location at 0,0. A part that is not a number throws
     * NumberFormatException from Double.parseDouble.
     */
    public static Location parseLocation(String locationStr) {
        Location location = new Location("location");
        if (!TextUtils.isEmpty(locationStr)) {
            String[] latlon = locationStr.split(",");
            if (latlon.length == 2) {
                location.setLatitude(Double.parseDouble(latlon[0]));
                location.setLongitude(Double.parseDouble(latlon[1]));
            }
        }
        return location;
    }

    /**
     * Returns null when there is no telephony service or the SIM reports no country. Upper-casing
     * with Locale.US keeps "us" becoming "US" whatever the device language is.
     */
    public static String getSimCountryIsoUpper() {
        String simCountryIso = null;
        final TelephonyManager telephonyManager = (TelephonyManager) GlideApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager)
            simCountryIso = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(simCountryIso)) {
            return null;
        }
        return simCountryIso.toUpperCase(Locale.US);
    }

    /**
     * Does nothing unless the app is in the foreground and a current activity exists. The snackbar
     * stays for 3500 ms.
     */
    public static void showSnackbar() {
        if (!GlideApplication.isAppInForeground())
            return;
        final Activity activity = GlideApplication.getCurrentActivity();
        if (null != activity) {
            final String message = activity.getString(2131820649);
            Snackbar.makeWithText(activity, message, 3500L).show();
        }
    }

    /**
     * Resolves the country code in this order: the in-memory cache, the SIM country, the network
     * country, the stored user country, reverse geocoding of the last network location, and
     * finally "us". The first non-empty result is trimmed, upper-cased and cached, so later calls
     * return at the first check until setCountryIso replaces the cached value.
     */
    public static String getCountryIso(Context context) {
        log("Utils", "getSimISO() called...", 0);

        if (!TextUtils.isEmpty(GlideApplication.countryISO)) {
            StringHelper.appendAndLog(StringHelper.startBuilder("getSimISO() found in memory so not re-looking... "), GlideApplication.countryISO, "Utils", 0);
            return GlideApplication.countryISO;
        }

        String result = null;

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            result = telephonyManager.getSimCountryIso();

            //Phones on different networks wont have Simcountryiso so lets try to find it first at networkiso
            if (TextUtils.isEmpty(result)) {
                result = telephonyManager.getNetworkCountryIso();
            }
        }
        // Turning null into "" lets the next check call trim() without a null test.
        if (TextUtils.isEmpty(result))
            result = "";
        else
            result = result.trim().toUpperCase(Locale.ENGLISH);

        if (result.trim().isEmpty()) {
            // The stored value may be null or empty; the TextUtils.isEmpty check below covers
            // both.
            result = SharedPrefsManager.getInstance().getAppUserCountryIsoCode();
            StringHelper.logConcatTwo("fallingback to countryISO from localStorage because nothing else worked: ", result, "Utils", 2);
        }

        //if still couldn't get country ISO, lets try looking it up by location
        if (TextUtils.isEmpty(result)) {
            // getCountryFromLocation gives a lower-case code or "", and the normalisation at the
            // end upper-cases it.
            result = getCountryFromLocation(context);
        }
        //if still couldn't get country ISO, we just default to US
        if (TextUtils.isEmpty(result))
            result = "us";

        // Normalising here also covers the fallbacks that were never upper-cased: the stored
        // preference, the geocoder's lower-case code and the default "us", which all end up as,
        // for example, "US".
        GlideApplication.countryISO = result.trim().toUpperCase(Locale.ENGLISH);
        StringHelper.appendAndLog(StringHelper.startBuilder("countryISO=="), GlideApplication.countryISO, "Utils", 2);
        return GlideApplication.countryISO;
    }

    /**
     * Same lookup as getNavigationBarHeight: a missing platform dimension yields 0.
     */
    public static int getStatusBarHeight() {
        int height = 0;
        int resourceId = GlideApplication.applicationContext.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = GlideApplication.applicationContext.getResources()
                    .getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * The float width is truncated toward zero, so 41.7 px becomes 41.
     */
    public static int measureTextWidth(String text, TextPaint textPaint) {
        return (int) textPaint.measureText(text);
    }

    /**
     * Loops over the adapter's item count, but getChildAt only returns views that are attached to
     * the list. Indexes without an attached child return null and add nothing to the total.
     */
    public static int getListViewHeight(ListView listView) {
        int totalHeight = 0;
        int size = listView.getAdapter().getCount();
        for (int i = 0; i < size; i++) {
            if (null != listView.getChildAt(i)) {
                totalHeight += listView.getChildAt(i).getHeight();
            }
        }
        return totalHeight;

    }

    public static String randomUuidString() {
        return UUID.randomUUID().toString();
    }

    /**
     * The first 8 bytes, read big-endian, become the most significant half and the next 8 the
     * least significant, which reverses uuidToBytes. Fewer than 16 bytes throws
     * BufferUnderflowException, extra bytes are ignored, and null input returns null.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    public static Uri getResourceUri(int resourceId) {
        Resources r = GlideApplication.applicationContext.getResources();
        StringBuilder sb = new StringBuilder("android.resource://");
        sb.append(r.getResourcePackageName(resourceId))
                .append('/')
                .append(r.getResourceTypeName(resourceId))
                .append('/')
                .append(r.getResourceEntryName(resourceId));
        return Uri.parse(sb.toString());
    }

    /**
     * Runs three checks in order: the storage is mounted, the app-specific external folder exists,
     * and its usable space is at least SystemInfo.getMinRequiredFreeSpace(). The first check that
     * fails is logged at error level and returns false.
     */
    public static boolean hasEnoughExternalStorage() {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            log("Utils", "hasEnoughExternalStorage() - External storage not mounted? (state=" + state + ")", 5);
            return false;
        }

        final File dir = GlideApplication.applicationContext.getExternalFilesDir(null);
        if (dir == null) {
            log("Utils", "hasEnoughExternalStorage() - No external folder?", 5);
            return false;
        }

        if (dir.getUsableSpace() < SystemInfo.getMinRequiredFreeSpace()) {
            log("Utils", "hasEnoughExternalStorage() - Not enough disk-space! - UsableSpace = " + dir.getUsableSpace(), 5);
            return false;
        }

        return true;
    }

    /**
     * Uses the application context; permission grants belong to the app, so any context gives the
     * same answer.
     */
    public static boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(GlideApplication.applicationContext,
                permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasSystemFeature(String feature) {
        return GlideApplication.applicationContext.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user has blocked further prompts. The "ever asked" flag tells these cases apart, so true
     * means the permission can now only be granted from system settings.
     */
    public static boolean needsCameraPermission(Activity activity) {
        if (!SharedPrefsManager.getInstance().didEverAskCameraPermission())
            return false;
        return (!hasPermission(Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA));
    }

    /**
     * getActiveNetworkInfo is null when there is no default network, and that counts as offline. A
     * connected network here does not prove that any server can be reached.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connManager.getActiveNetworkInfo();
        if (null == info)
            return false;
        return info.isConnected();
    }

    /**
     * Same rule as needsCameraPermission, applied to reading contacts.
     */
    public static boolean needsContactsPermission(Activity activity) {
        if (!SharedPrefsManager.getInstance().didEverAskContactsPermission())
            return false;

        return (!hasPermission(Manifest.permission.READ_CONTACTS) && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CONTACTS));
    }

    /**
     * Same rule as needsCameraPermission, applied to the microphone.
     */
    public static boolean needsRecordAudioPermission(Activity activity) {
        if (!SharedPrefsManager.getInstance().didEverAskMicPermission())
            return false;

        return (!hasPermission(Manifest.permission.RECORD_AUDIO) && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.RECORD_AUDIO));
    }

    public static boolean isOffline() {
        return !isNetworkConnected(GlideApplication.applicationContext);
    }

    /**
     * Anything longer than two characters is rejected before the pattern is tried. The second
     * find() must then fail, so a string in which the pattern matches in two separate places
     * returns false even though it fits the length limit.
     */
    public static boolean isShortNumber(String str) {
        if (str.length() > 2)
            return false;

        // Exactly one match of the pattern is required
        Matcher matcher = Constants.SHORT_NUMBER_PATTERN.matcher(str);
        boolean result = matcher.find();
        boolean result2 = matcher.find();
        return (result && !result2);
    }

    /**
     * Only the main thread's Looper is the main Looper; a thread without a Looper gets null here
     * and so compares false.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Recipients are joined with ';' in one smsto URI, for example "111" and "222" become
     * smsto:111;222. The body goes under both sms_body and EXTRA_TEXT, so a handler reading either
     * one gets the text. The resolveActivity check avoids ActivityNotFoundException and returns
     * false when nothing can handle the intent. True means an SMS screen was opened, not that a
     * message was sent.
     */
    public static boolean sendSms(Context context, String message, String... phoneNumber) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:"+TextUtils.join(";", phoneNumber)));
        smsIntent.putExtra("sms_body", message);
        smsIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(smsIntent);
            return true;
        }
        return false;
    }

    /**
     * Only shrinks when both sides exceed maxSize; otherwise the same Bitmap is returned. Trace
     * for 4000x3000 and maxSize 500: the halves are 2000 and 1500, sample doubles 1, 2, 4 and
     * stops when 1500/4 = 375; the output is 4000/5 by 3000/5, that is 800x600. Scaling uses no
     * filtering.
     */
    public static Bitmap scaleBitmapDown(Bitmap bitmap, int maxSize) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        int sample = 0;

        if (originalHeight > maxSize && originalWidth > maxSize) {

            int sourceWidth = originalWidth / 2;
            int sourceHeight = originalHeight / 2;

            sample = 1;
            while (sourceHeight / sample > maxSize && sourceWidth / sample > maxSize) {
                sample *= 2;
            }
        }

        if (sample != 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / (sample + 1), bitmap.getHeight() / (sample + 1), false);
            log("TAG", "loadScaledImageFromBitmap w = " + bitmap.getWidth() + ", h = " + bitmap.getHeight() + ", desiredSize = " + maxSize, 1);
        }

        return bitmap;
    }

    /**
     * Works in two passes. The first reads only the dimensions; the scale is the smaller of
     * desiredSize/width and desiredSize/height. At 1 or above the file is decoded whole; below 1
     * it is decoded with inSampleSize = ceil(1/scale). Example: 4000x3000 with desiredSize 1000
     * gives scale 0.25 and sample 4, so 1000x750. The result is then turned by the EXIF angle. Any
     * exception is logged and returns null.
     */
    public static Bitmap loadScaledImageFromPath(String localPath, int desiredSize) {

        try {
            File file = new File(localPath);
            if (!file.exists()) {
                log("Utils", "loadScaledImageFromFilePath() file did not exist", 3);
                return null;
            }
            int angle = 0;

            try {
                // A missing orientation tag falls back to ORIENTATION_NORMAL, so such images are
                // not rotated.
                ExifInterface ei = new ExifInterface(file.getAbsolutePath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        angle = 0;
                        break;
                }
            } catch (IOException e) {
                // No EXIF data, keep the image unrotated
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decoder only fills outWidth and outHeight and allocates
            // no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, options);

            float min = (float) desiredSize;
            float w = options.outWidth;
            float h = options.outHeight;
            float scale = Math.min(min / w, min / h);
            log("Utils", "we choose the scaled image to w = " + options.outWidth + ", h = " + options.outHeight + ", scale = " + scale, 2);
            if (scale >= 1.0f) {

                log("Utils", "loadScaledImageFromFile() the image is already smaller or equal to our size requirement", 3);
                Bitmap result = BitmapFactory.decodeStream(new FileInputStream(file), null, null);
                return rotateBitmap(result, angle);

            } else {
                options = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two. For scale 0.4,
                // ceil(2.5) = 3 gives an effective 2, so the decoded image can be up to twice
                // desiredSize.
                options.inSampleSize = (int) Math.ceil(1.0f / scale);
                Bitmap result = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
                return rotateBitmap(result, angle);
            }


        } catch (Exception e) {
            log("Utils", Log.getStackTraceString(e), 4);
        }

        return null;
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2; each channel is truncated. Example: ratio
     * 0.25 with pure red and pure blue gives red 63.75 → 63 and blue 191.25 → 191. Color.rgb makes
     * the result fully opaque, so alpha is lost.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    // logLevel: 0 verbose, 1 debug, 2 info, 3 warning, 4 and 5 error
    public static void log(String tag, final String logThis, int logLevel){
        if (logThis == null) {
            Log.w("Utils", "Logging a null message? (tag=" + tag + ")");
            Thread.dumpStack();
            return;
        }
        tag = "~G~" + tag;

        switch(logLevel) {
            case 0:
                Log.v(tag, logThis);
                break;
            case 1:
                Log.d(tag, logThis);
                break;
            case 2:
                Log.i(tag, logThis);
                break;
            case 3:
                Log.w(tag, logThis);
                break;
            case 4:
            case 5:
                Log.e(tag, logThis);
                break;
            default:
                Log.d(tag, logThis);
        }
    }

    /**
     * Returns null when there is no overlay. Without both final sizes, the base is a mutable copy
     * of bitmap. With them, the bitmap is scaled to cover a width×height canvas and centered, so
     * the overflow is cut off. Next comes the optional background color, and last the overlay at
     * its own size in the center. Crop example: 400x200 into 100x100 gives scale max(0.25, 0.5) =
     * 0.5, so 200x100 at left -50, and 50 px is cut from each side.
     */
    public static Bitmap overlayBitmap(final Bitmap bitmap, Bitmap overlay,
                                       final Integer finalHeight,
                                       final Integer finalWidth, final Integer backGroundColor) {
        if (overlay == null) {
            return null;
        }

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final int width;
        final int height;
        Bitmap rawResult = null;
        if (finalHeight == null || finalWidth == null) {
            height = bitmap.getHeight();
            width = bitmap.getWidth();
            rawResult = bitmap.copy(bitmap.getConfig(), true);
        }
        else {
            height = finalHeight;
            width = finalWidth;
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            // Calculate scale to fill the rectangle, centered
            float scaleX = width / (float) imageWidth;
            float scaleY = height / (float) imageHeight;
            // Taking the larger scale makes the image cover the whole target; the smaller one
            // would leave empty bars.
            float scale = Math.max(scaleX, scaleY);
            float scaledWidth = scale * imageWidth;
            float scaledHeight = scale * imageHeight;
            float left = (width - scaledWidth) / 2;
            float top = (height - scaledHeight) / 2;

            RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            rawResult = Bitmap.createBitmap(width, height, bitmap.getConfig());

            Canvas canvas = new Canvas(rawResult);
            canvas.drawBitmap(bitmap, null, targetRect, null);
        }
        Canvas canvas = new Canvas(rawResult);
        canvas.drawBitmap(rawResult, null, getRect(width, height), null);
        if (null != backGroundColor)
            canvas.drawColor(backGroundColor);
        final int overlayHeight = overlay.getHeight();
        final int overlayWidth = overlay.getWidth();
        // The overlay is drawn with the anti-aliased paint; the base images use a null paint.
        canvas.drawBitmap(overlay, null, getOverlayRect(width, height, overlayWidth, overlayHeight), paint);

        return rawResult;
    }

    private static Rect getRect(int width, int height){
        return new Rect(0,0, width, height);
    }

    /**
     * 0 or 360 returns the same instance with no copy. Any other angle builds a new filtered
     * bitmap; for 90 and 270, createBitmap sizes it to the rotated bounds, so width and height
     * swap.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if(degrees == 0 || degrees == 360)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate((float) degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Halves each size with integer division to center the overlay. Example: canvas 101x101 with
     * overlay 51x51 gives halves 50 and 25, so Rect(25,25,75,75), which is 50x50; odd sizes lose
     * one pixel.
     */
    private static Rect getOverlayRect(int width, int height, int wOverlay, int hOverlay){
        wOverlay /= 2;
        hOverlay /= 2;
        width /= 2;
        height /= 2;
        return new Rect(width - wOverlay, height - hOverlay, width + wOverlay,  height + hOverlay);
    }

    /**
     * Returns one line with the flags and action, using "_NoAction_" when the action is empty, and
     * then one line per extra as key and value. When logIt is set, the same lines also go to the
     * log at debug level. A null intent yields "".
     */
    public static String describeIntent(String tag, String method, Intent intent, boolean logIt) {

        if (null == intent)
            return "";

        final StringBuilder result = new StringBuilder(100);
        final Bundle bundle = intent.getExtras();
        final String action = intent.getAction();
        if (logIt) {
            StringHelper.appendAndLog(StringHelper.concatTwo(method, "() flags: ").append(intent.getFlags()).append(" action: "), (TextUtils.isEmpty(action) ? "_NoAction_" : action), tag, 1);
        }
        result.append(StringHelper.concatTwo(method, "() flags: ").append(intent.getFlags()).append(" action: ").append((TextUtils.isEmpty(action) ? "_NoAction_" : action)).toString());
        result.append("\n");
        if (bundle != null) {
            final Set<String> keys = bundle.keySet();
            for (final String key : keys) {
                if (logIt) {
                    log(tag, method + "()     key: [" + key + "] value: [" + bundle.get(key) + "]", 1);
                }
                result.append(method + "()     key: [" + key + "] value: [" + bundle.get(key) + "]");
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Multiplies by the device's display density. At density 2.625, 16 dp becomes 42 px.
     */
    public static float dpToPx(float dp) {
        return dp * getDisplayDensity();
    }

    /**
     * Resources.getSystem() reports the device display itself, not any density override applied to
     * the app's own resources.
     */
    private static float getDisplayDensity() {
        if (cachedDensity == -1)
            cachedDensity = Resources.getSystem().getDisplayMetrics().density;
        return cachedDensity;
    }

    /**
     * Truncates, so 3 dp at density 2.625 gives 7.875, which becomes 7.
     */
    public static int dpToPxInt(int dp) {
        return (int) dpToPx(dp);
    }

    /**
     * Returns quietly when either the input method service or the view is missing. Hiding works
     * through the view's window token. Any exception is only logged at info level, so callers
     * never see a failure.
     */
    public static void toggleSoftInput(final Context context, final View view, boolean show, final int flags) {
        try {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null == imm)
                return;
            if (null == view)
                return;

            if (show) {
                imm.showSoftInput(view, flags);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
            }
        } catch(Exception e) {
            log("Utils", "won't hide keyboard error, not really a bug ", 2);
        }
    }

    /**
     * startTimeNanoSeconds must come from System.nanoTime(). The level rises with the elapsed
     * time: up to 35 ms is level 0 and is not logged, up to 70 ms debug, up to 140 ms info, up to
     * 560 ms warning, and above that error. For example, 0.1 s is logged at info. The main-thread
     * flag is appended as true or false with no separator. The result holds the message and the
     * seconds as text.
     */
    public static String[] logTiming(final long startTimeNanoSeconds, final String logThisTiming) {
        final double lengthSeconds = (double) (System.nanoTime() - startTimeNanoSeconds) / 1000000000.0;

        final boolean isOnMainThread = (Looper.myLooper() == Looper.getMainLooper());
        final String message = logThisTiming + " took: " + lengthSeconds + " seconds." + isOnMainThread;
        int messageLevel = 4;
        if (lengthSeconds <= 0.035)
            messageLevel = 0;
        else if (lengthSeconds <= 0.07)
            messageLevel = 1;
        else if (lengthSeconds <= 0.14)
            messageLevel = 2;
        else if (lengthSeconds <= 0.56)
            messageLevel = 3;

        if (messageLevel > 0) {
            log("GlideTimerDebug", message, messageLevel);
        }

        final String[] result = {message, String.valueOf(lengthSeconds)};
        return result;
    }

    /**
     * Needs a non-null array, unlike jsonArrayToSet. Entries are read with optString, empty
     * strings are dropped and the order is kept. An empty array is logged at error level with the
     * caller's tag `from`.
     */
    public static ArrayList<String> jsonArrayToList(final JSONArray jsonArray, final String from) {
        final int size = jsonArray.length();
        final ArrayList<String> result;

        if (0 != size) {
            result = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                final String value = jsonArray.optString(i);
                if (!TextUtils.isEmpty(value))
                    result.add(value);
            }
        } else {
            result = new ArrayList<>();
            log("Utils", "convertJsonArrayToArrayList() jsonArray has size zero from " + from, 4);
        }

        return result;
    }

    /**
     * Does nothing without a visible activity. The dialog is themed through a ContextThemeWrapper
     * and is not cancelable, and its single button opens the app's store listing.
     */
    public static void showRateAppDialog() {
        if (!GlideApplication.hasVisibleActivity())
            return;

        final Activity activity = GlideApplication.getCurrentActivity();
        final GlideDialogBuilder dialogBuilder = new GlideDialogBuilder(new ContextThemeWrapper(activity, 2131886377));
        dialogBuilder.setTitle(2131821236);
        dialogBuilder.setMessage(2131821235);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(2131820742, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixbeto.glideapp"));

                // The intent is started from the application context, which is not an Activity, so
                // Android requires FLAG_ACTIVITY_NEW_TASK.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    GlideApplication.applicationContext.startActivity(in);
                } catch (ActivityNotFoundException ex) {
                    log("Utils", Log.getStackTraceString(ex), 4);
                    // The same intent, flags included, is retried with a web address when no app
                    // handles the market scheme.
                    in.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ixbeto.glideapp"));
                    GlideApplication.applicationContext.startActivity(in);
                }
            }
        });

        final Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Unlike jsonArrayToList, a null array gives an empty set instead of an exception, duplicates
     * collapse and the order is not kept. Empty strings are still skipped.
     */
    public static HashSet<String> jsonArrayToSet(final JSONArray jsonArray, final String from) {
        if(null == jsonArray) {
            log("Utils", "convertJsonArrayToHashSet() got a null jsonArray from " + from, 4);
            return new HashSet<String>();
        }

        final int size = jsonArray.length();
        final HashSet<String> result;

        if (0 != size) {
            result = new HashSet<>(size);
            for (int i = 0; i < size; ++i) {
                final String value = jsonArray.optString(i);
                if (!TextUtils.isEmpty(value))
                    result.add(value);
            }
        } else {
            result = new HashSet<>();
            log("Utils", "convertJsonArrayToHashSet() jsonArray has size zero from " + from, 4);
        }

        return result;
    }

    /**
     * Parses with the given region, which defaults to "US" and is upper-cased, formats the number
     * as E.164 and keeps it only if Android's isGlobalPhoneNumber accepts it. Example: "212 555
     * 0100" with "us" gives "+12125550100". Empty input, a parse error or a rejected number all
     * give "".
     */
    public static String formatPhoneE164(final String phoneNumberString, String countryISO) {
        if (TextUtils.isEmpty(phoneNumberString))
            return "";
        String result = "";
        try {
            if (TextUtils.isEmpty(countryISO))
                countryISO = "US";
            final Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(phoneNumberString, countryISO.toUpperCase(Locale.ENGLISH));
            final String phoneNumberE164 = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumberE164))
                result = phoneNumberE164;

        } catch (Exception e) {
            log("Utils", StringHelper.concatStringsFour("The phoneNumber ", phoneNumberString, " couldn't errored with country code ", countryISO), 4);
        }

        return result;
    }

    /**
     * Reads line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n". It uses the
     * default charset. A read error is logged and the text read so far is returned. The stream is
     * closed in the finally block whether or not the read succeeded.
     */
    public static String readStream(final InputStream is) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            log("Utils", Log.getStackTraceString(e), 4);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log("Utils", Log.getStackTraceString(e), 4);
            }
        }

        return sb.toString();
    }

    /**
     * Truncates: 100 px at density 2.625 gives 38 dp.
     */
    public static int pxToDp(final int px) {
        return (int) (px / getDisplayDensity());
    }

    /**
     * The layout is inflated into a themed AlertDialog and isPhone picks between two titles. The
     * negative button calls cancelListener directly. The cancel listener calls it again with
     * BUTTON_NEGATIVE when the dialog is dismissed by back or by touching outside, so callers
     * handle "no" and cancel in one place.
     */
    public static void showConfirmDialog(final Context context, final boolean isPhone, final DialogInterface.OnClickListener yesListener, @Nullable final DialogInterface.OnClickListener cancelListener) {

        final LayoutInflater factory = LayoutInflater.from(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, 2131886380);
        builder.setView(factory.inflate(2131492935, null));
        builder.setTitle(isPhone ? 2131820944 : 2131820942);
        builder.setPositiveButton(2131820616, yesListener);
        builder.setNegativeButton(2131820620, cancelListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != cancelListener)
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Samples by powers of two while both halves stay above minSize. Example: 1000x800 with
     * minSize 200 has halves 500 and 400; the sample goes 1, then 2, and 250/200 ends the loop, so
     * the photo decodes at 500x400. A result more than 10 px smaller than minSize on both sides is
     * stretched to a minSize square without keeping the aspect ratio; a 96x96 photo with minSize
     * 200 becomes 200x200. No photo bytes gives null.
     */
    public static Bitmap loadScaledContactBitmap(Context context, Uri contactUri, int minSize) {
        byte[] data = ContactsUtils.getInstance().getContactPhotoBytes(context, contactUri);

        if (data == null)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data ,0, data.length, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;

        if (imageHeight > minSize || imageWidth > minSize) {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            while ((halfHeight / inSampleSize) > minSize && (halfWidth / inSampleSize) > minSize) {
                inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth < (minSize - 10) && options.outHeight < (minSize -10)) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bt, minSize, minSize, false);
            log("Utils", "loadScaledImageFromByteArray w = " + options.outWidth + ", h = " + options.outHeight + ", desiredSize = " + minSize, 1);
            return scaledBitmap;
        }
        return bt;
    }

    /**
     * inviteContact calls onPhoneSelected with the chosen index after an invite attempt, and
     * onSelectionCancelled when SMS is unsupported or the number picker is cancelled.
     */
    public interface OnPhoneSelectionDialogListener{
        void onPhoneSelected(int index);
        void onSelectionCancelled();
    }

    /**
     * Returns at once if the activity is finishing. A title or message of 0 keeps the layout's own
     * text, and a cancelLabel of 0 leaves out the negative button. The dialog is created and shown
     * through runOnUiThread, so it can be requested from a background thread, and it is not
     * cancelable.
     */
    public static void showErrorDialog(final Activity activity, final int title, final int message, final int okButtonLabel, final DialogInterface.OnClickListener onClickListener, final int cancelLabel, final DialogInterface.OnClickListener onClickListener2) {
        if (activity.isFinishing()) {
            return;
        }
        final GlideDialogBuilder dialogBuilder = new GlideDialogBuilder(activity);
        final LayoutInflater tempInflater = LayoutInflater.from(activity);
        View dialogLayout = tempInflater.inflate(2131493104, null, false);
        TextView titleView = (TextView) dialogLayout.findViewById(R.id.title);
        TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);
        if (title != 0) {
            titleView.setText(title);
        }
        if (message != 0) {
            messageView.setText(message);
        }
        // The message view is given a fixed width from a dimension and its bottom margin is set to
        // 0; the cast requires its parent to be a LinearLayout.
        messageView.setWidth(activity.getResources().getDimensionPixelSize(2131165366));
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).bottomMargin = 0;

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setPositiveButton(okButtonLabel, onClickListener);
        if (cancelLabel != 0) {
            dialogBuilder.setNegativeButton(cancelLabel, onClickListener2);
        }
        dialogBuilder.setCancelable(false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log(activity.getLocalClassName(), "showing error dialog!", 5);
                dialogBuilder.create().show();
            }
        });

    }

    /**
     * "type" is 1 when the invite came from the contacts list and 2 otherwise, and "copy" carries
     * the custom text only when there is some. `which` is passed on as the event's action code;
     * sendInviteTo passes 1.
     */
    private static void logInviteEvent(int which, String customMessage, boolean shownOnContactsList){
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("type", shownOnContactsList ? 1 : 2);
        if (!TextUtils.isEmpty(customMessage))
            map.put("copy", customMessage);
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_163001_INVITE_ACTION, which, map);
    }

    /**
     * The positive button sends one SMS to all members through sendSms, with the invite base URL
     * followed by "/" and the user's pin. The list is read at click time, so if it is empty by
     * then nothing is sent. The negative listener is empty and only lets the dialog close.
     */
    public static void showGroupInviteDialog(final Context context, @NonNull final List<String> membersToInvite) {
        final AlertDialog.Builder builder = new GlideDialogBuilder(context);
        builder.setTitle(2131821660);
        builder.setPositiveButton(2131820742, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!membersToInvite.isEmpty()) {
                    final String destination = SystemInfo.getInviteBaseUrl() + "/" +
                            SharedPrefsManager.getInstance().getMyPin();
                    final String message = new StringBuilder().append("I just added you to a group on Glide!\n").append(destination).toString();
                    sendSms(context, message, membersToInvite.toArray(new String[membersToInvite.size()]));
                }
            }
        });
        builder.setNegativeButton(2131820619, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.create().show();
    }

    /**
     * "value" is added only for a non-empty place. The count goes to StringHelper.registerLogger
     * under the key "numberOfInvites", and the logger it returns sends the event.
     */
    private static void logInvitedFriends(int which, String place, int inviteCount){
        ArrayMap<String, Object> map = new ArrayMap<>(2);
        if (!TextUtils.isEmpty(place))
            map.put("value", place);
        StringHelper.registerLogger(inviteCount, map, "numberOfInvites")
                .logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_164000_INVITED_FRIENDS, which, map);
    }

    /**
     * Checks access by opening a stream and closing it again. A FileNotFoundException or a null
     * stream gives false; other exceptions from openInputStream, such as SecurityException, are
     * not caught here.
     */
    public static boolean canOpenUri(Uri uri) {
        final InputStream inputStream;
        try {
            inputStream = GlideApplication.applicationContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return false;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(Long timestamp) {
        // Uses the device's time zone and locale, with a hyphen between hour and minute, so 9:05
        // is written as 09-05.
        return new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date(timestamp.longValue()));
    }

    public static CharSequence getRelativeTimeSpan(long time, long minResolution, int flags) {
        // The SystemInfo clock supplies now, so the clamp and the relative span measure from the
        // same source.
        final long now = SystemInfo.currentTimeMillis();
        // A time that is not in the past is shown as just before now
        return DateUtils.getRelativeTimeSpanString(time >= now ? now - 1 : time, now, minResolution, flags);
    }

    /**
     * month is zero-based, as in Calendar. The age is the difference in years minus one when this
     * year's birthday has not yet come. Any negative input, or a birth date in the future, gives
     * 0. Calendar.set is lenient, so a day such as 31 in a short month rolls into the next month.
     */
    public static int getAge(int day, int month, int year) {
        int age = 0;
        if (day >= 0 && month >= 0 && year >= 0) {
            final GregorianCalendar calendar = new GregorianCalendar();
            final int currentYear = calendar.get(Calendar.YEAR);
            final int currentMonth = calendar.get(Calendar.MONTH);
            final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(year, month, day);
            int years = currentYear - calendar.get(Calendar.YEAR);
            if (currentMonth < calendar.get(Calendar.MONTH)
                    || currentMonth == calendar.get(Calendar.MONTH) && currentDay < calendar.get(Calendar.DAY_OF_MONTH)) {
                years--;
            }
            if (years >= 0)
                age = years;
        }
        return age;
    }

    /**
     * Writes a JPEG at quality 100 and returns the file, or null after an IOException. The stream
     * is closed in finally whenever it was opened.
     */
    private static File saveBitmapToFile(@NonNull Bitmap bitmap, @NonNull File file) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            return file;
        } catch (IOException e) {
            log("Utils", Log.getStackTraceString(e), 5);
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log("Utils", Log.getStackTraceString(e), 5);
                }
            }
        }
    }

    /**
     * Writes big-endian, most significant half first, into 16 bytes, so bytesToUuid reads it back
     * into an equal UUID.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Files go under a "shared_items" folder in the cache directory. mkdirs also succeeds
     * harmlessly when the folder already exists. The name comes from the current milliseconds.
     */
    public static File saveSharedImage(@NonNull Bitmap bitmap) {
        final File directory = new File(GlideApplication.applicationContext.getCacheDir(), "shared_items");
        directory.mkdirs();
        return saveBitmapToFile(bitmap, new File(directory, System.currentTimeMillis() + "_shared_image.jpg"));
    }

    /**
     * Unlike getCountryIso, this ignores the cache and the network country: it tries the SIM
     * country, then the default locale's country, and falls back to "US".
     */
    public static String getUserCountry() {
        String country = getSimCountryIsoUpper();
        if (country == null)
            country = Locale.getDefault().getCountry();
        return TextUtils.isEmpty(country) ? "US" : country.toUpperCase(Locale.US);
    }

    /**
     * Does not overwrite existing files: if "photo.jpg" exists it tries "photo (1).jpg", then
     * "photo (2).jpg", and so on. A successful save is announced with a media-scan broadcast so
     * media apps list it. A folder that could not be created gives null.
     */
    @Deprecated
    public static File saveBitmapToGallery(@NonNull Bitmap bitmap, String fileName, GlideMessage message) {
        final File directory = getGlideDirectory(message);
        File result;
        if (directory.exists()) {
            File file = new File(directory, fileName + ".jpg");
            int counter = 0;
            // Pick a file name that is not taken yet
            while (file.exists()) {
                counter++;
                file = new File(directory, fileName + " (" + counter + ").jpg");
            }
            result = saveBitmapToFile(bitmap, file);
            if (result != null) {
                final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(result));
                GlideApplication.applicationContext.sendBroadcast(scanIntent);
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Looks up getCountryIso's code in a JSON object stored in a string resource, where each key
     * maps to a [latitude, longitude] array. Because that code is always upper-case, keys must be
     * too. Invalid JSON, a missing key or a bad array all give null.
     */
    public static Location getCountryLocation() {
        final String countryIso = getCountryIso(GlideApplication.applicationContext);
        final String json = ((String) GlideApplication.applicationContext.getResources().getText(2131821330)).replaceAll("\n", "\\n");
        JSONObject countries;
        try {
            countries = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            countries = null;
        }
        if (countries == null)
            return null;
        final JSONArray coordinates = (JSONArray) countries.opt(countryIso);
        if (coordinates != null) {
            try {
                final double latitude = coordinates.getDouble(0);
                final double longitude = coordinates.getDouble(1);
                final Location location = new Location("country location");
                location.setLongitude(longitude);
                location.setLatitude(latitude);
                return location;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * If SMS is not supported, it shows a snackbar and reports cancellation. With exactly one
     * number the invite goes out at once as index 0. With several, the dialog lists each entry as
     * element 2, then ": ", then element 1; sendInviteTo uses element 1 as the number.
     */
    public static void inviteContact(final View view,final ContactGrouped contact, String message, final String place, boolean shownOnContactsList, final OnPhoneSelectionDialogListener listener) {
        final Context context = view.getContext();
        if (!SystemInfo.isSmsSupported()){
            Snackbar.makeFromRes(view, 2131821310, 3500L).show();
            log("Utils", "sms not supported so we won't invite", 1);
            listener.onSelectionCancelled();
            return;
        }
        if (contact.getExtraItems().size() == 1) {
            sendInviteTo(context, contact, 0, message, place, shownOnContactsList);
            listener.onPhoneSelected(0);
        }
        else {
            //Ask which one to invite
            final String[] phoneNumbers = new String[contact.getExtraItems().size()];
            int i = 0;
            for (String[] phoneNumber : contact.getExtraItems()) {
                phoneNumbers [i] = phoneNumber[2] + ": " + phoneNumber[1];
                i++;
            }

            final AlertDialog.Builder dialogBuilder = new GlideDialogBuilder(context);
            dialogBuilder.setTitle(context.getString(2131821835, contact.getName()));
            final String finalMessage = message;
            dialogBuilder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    sendInviteTo(context, contact, pos, finalMessage, place, shownOnContactsList);
                    dialog.dismiss();
                    listener.onPhoneSelected(pos);
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    listener.onSelectionCancelled();
                }
            });
            // Back or an outside tap cancels and so reaches onSelectionCancelled. Picking an item
            // dismisses the dialog, which does not count as a cancel.
            dialogBuilder.setCancelable(true);
            final Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Delegates to the SDK singleton's device identifier; nothing is stored here.
     */
    public static String getDeviceId() {
        return  RenlarioSDK.getInstance().getDeviceID();
    }

    /**
     * An empty message is replaced by the default invite text, and the SMS is that text, a newline
     * and the invite base URL with "/" and the user's pin. In local-SMS mode the text is queued;
     * otherwise the SMS app is opened. Only on success are the two events logged, contact details
     * logged if the config flag (default true) allows, and the contact's invite time saved.
     */
    private static void sendInviteTo(final Context context, final ContactGrouped contact, int pos, String message, final String place, boolean shownOnContactsList) {
        if (TextUtils.isEmpty(message))
            message = SystemInfo.getDefaultInviteMessage();
        final String destination = SystemInfo.getInviteBaseUrl() + "/" + SharedPrefsManager.getInstance().getMyPin();
        final String smsText = StringHelper.concatTwo(message, "\n").append(destination).toString();
        // Element 1 of the chosen extra item is the number, the same element inviteContact shows
        // after the colon.
        final String number = (contact.getExtraItems().get(pos))[1];
        if (SystemInfo.getShouldLocalSms() ? queueLocalInvite(number, smsText) : Utils.sendSms(context, smsText, number)) {
            logInviteEvent(1, message, shownOnContactsList);
            logInvitedFriends(2, place, 1);
            // Posted to the app handler, so the contact-detail logging runs after this method
            // returns instead of inside the click.
            GlideApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (SystemInfo.getBooleanConfig("enableContactsDetailsCollection", true)) {
                        final List<GlideLoggerContactsDetails> details = GlideLoggerContactsDetails.fromContact(contact);
                        for (GlideLoggerContactsDetails detail : details) {
                            GlideLogger.getInstance().logContactDetails(detail);
                        }
                    }
                }
            });
            final ContactsDatabaseHelper contactsDatabaseHelper = ContactsDatabaseHelper.getInstance();
            final GlideAddressbookContact glideContact = contactsDatabaseHelper.getContactByContactId(contact.getContactId());
            glideContact.setInviteTimestamp(SystemInfo.currentTimeMillis());
            glideContact.update();
        }
    }

    /**
     * When the server has the phone send invites itself (shouldLocalSms), the invite is queued for GlideSmsService,
     * which sends it through the phone's SMS; false when the number has an invite waiting already.
     */
    private static boolean queueLocalInvite(String number, String smsText) {
        // The number is the only key and its phone object is null. queued is true only when
        // createInviteObjects returns a non-empty result. The SMS service is scheduled even when
        // nothing was queued.
        ArrayMap<String, AddressbookContactPhone> phones = new ArrayMap<>(1);
        phones.put(number, null);
        boolean queued = !ContactsDatabaseHelper.getInstance().createInviteObjects(phones, smsText, InviteObject.TYPE_PHONE,
                InviteObject.INVITE_CATEGORY_CHERRY, InviteObject.STATUS_CHECK_BLOCKED, SystemInfo.getCurrentTimeMs()).isEmpty();
        GlideSmsService.scheduleSmsService(0, "Utils.sendInviteTo");
        return queued;
    }

    /**
     * Fetched from the application context on first use by getScreenSize, so holding it does not
     * keep any activity alive.
     */
    private static WindowManager windowManager;

    /**
     * Returns the height first, minus the status bar, then the width. Example: a 1080x2280 display
     * with a 63 px status bar gives {2217, 1080}.
     */
    @SuppressLint("NewApi")
    public static int[] getScreenSize() {
        if (windowManager == null)
            windowManager = (WindowManager)GlideApplication.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return new int []{size.y - getStatusBarHeight(), size.x};
    }

    /**
     * Above API level 16 the relative setter is used, so start and end follow right-to-left
     * layouts; older releases map them to left and right. A resource id of 0 means no drawable on
     * that side.
     */
    @SuppressLint("NewApi")
    public static void setCompoundDrawablesRelative(final TextView targetView, final int resStart, final int resTop, final int resEnd, final int resBottom){
        if (targetView == null)
            return;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            targetView.setCompoundDrawablesRelativeWithIntrinsicBounds(resStart, resTop, resEnd, resBottom);
        else
            targetView.setCompoundDrawablesWithIntrinsicBounds(resStart, resTop, resEnd, resBottom);
    }

    /**
     * month is zero-based, and only the date fields are set, so the time of day stays at the
     * current time. The flags value is passed to DateUtils.formatDateTime unchanged.
     */
    public static String formatDate(Context context, int year, int month, int day){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), 98324);
    }

    @SuppressLint("NewApi")
    public static void setCompoundDrawablesRelativeWithBounds(final TextView targetView, final Drawable drawableStart, final Drawable drawableTop, final Drawable drawableEnd, final Drawable drawableBottom){
        if (targetView == null)
            return;
        // Same API split as setCompoundDrawablesRelative, with Drawables that get their intrinsic
        // bounds.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            targetView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableStart, null, drawableEnd, null);
        else
            targetView.setCompoundDrawablesWithIntrinsicBounds(drawableStart, null, drawableEnd, null);
    }

    /**
     * Picks a public media folder by message type: video first, then voice message, then image, so
     * the first matching flag wins. Each type gets a fixed subfolder name. Other types fall back
     * to pictures with an error log. mkdirs may fail, so callers such as saveBitmapToGallery check
     * exists().
     */
    @Deprecated
    public static File getGlideDirectory(final GlideMessage message) {
        final String type;
        final boolean video = message.isVideo();
        String dirName = "Glide Pictures";
        if (video) {
            type = Environment.DIRECTORY_MOVIES;
            dirName = "Glide Videos";
        }
        else if (message.isVoiceMessage()) {
            type = Environment.DIRECTORY_MUSIC;
            dirName = "Glide Voice Messages";
        }
        else if (message.isImage()) {
            type = Environment.DIRECTORY_PICTURES;
        }
        else {
            type = Environment.DIRECTORY_PICTURES;
            log("Utils", "getGlidePublicDirectory() is not supporting message: " + message, 4);
        }
        final File externalDirectory = Environment.getExternalStoragePublicDirectory(type);
        final File result = new File(externalDirectory, dirName);

        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * Any value containing "texas", in any case, becomes "us", and an empty or blank one becomes
     * "US". The preference keeps the value as given, while the in-memory cache is trimmed and
     * upper-cased, so " de " is stored as " de " but cached as "DE".
     */
    public static void setCountryIso(String iso) {
        if(iso.toLowerCase(Locale.ENGLISH).contains("texas")) {
            iso = "us";
        }
        if (TextUtils.isEmpty(iso) || (iso.trim().length() == 0)) {
            iso = "US";
        }
        SharedPrefsManager.getInstance().setMyCountryIso(iso);
        GlideApplication.countryISO = iso.trim().toUpperCase(Locale.ENGLISH);
        StringHelper.appendAndLog(StringHelper.startBuilder("countryISO set to "), GlideApplication.countryISO, "Utils", 2);
    }

    /**
     * URI_INTENT_SCHEME parses intent-style URIs, including components and extras. Empty input or
     * a syntax error gives null; the error is logged.
     */
    public static Intent parseIntentUri(String targetUri) {
        Intent result = null;
        if (!TextUtils.isEmpty(targetUri)) {
            try {
                result = Intent.parseUri(targetUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                log("Utils", Log.getStackTraceString(e), 4);
            }
        }

        return result;
    }

    /**
     * Uses reflection on TextView's private editor fields to replace the three selection-handle
     * drawables and the cursor resource. If a field is not found, which varies across releases and
     * hidden-API limits, the exception is logged and the remaining steps are skipped. The handles
     * are set first, so a failure on the cursor field leaves new handles with the old cursor.
     */
    public static void tintSelectionHandles(EditText editText) {
        try {
            Field mEditor = TextView.class.getDeclaredField("mEditor");
            mEditor.setAccessible(true);
            Object editor = mEditor.get(editText);

            Field mSelectHandleLeft = editor.getClass().getDeclaredField("mSelectHandleLeft");
            Field mSelectHandleRight = editor.getClass().getDeclaredField("mSelectHandleRight");
            Field mSelectHandleCenter = editor.getClass().getDeclaredField("mSelectHandleCenter");
            mSelectHandleLeft.setAccessible(true);
            mSelectHandleRight.setAccessible(true);
            mSelectHandleCenter.setAccessible(true);

            mSelectHandleLeft.set(editor, UiUtils.getDrawable(2131231943));
            mSelectHandleRight.set(editor, UiUtils.getDrawable(2131231949));
            mSelectHandleCenter.set(editor, UiUtils.getDrawable(2131231946));

            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(editText, 2131231062);

        } catch (Exception e) {
            log("Utils", Log.getStackTraceString(e), 4);
        }
    }

    /**
     * Returns the first IPv4 address that is not loopback, in the order the interfaces are listed;
     * IPv6 addresses are skipped. Null means no such address exists or the interfaces could not be
     * listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if(InetAddressUtils.isIPv4Address(inetAddress.getHostAddress().toString())) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            log("Utils", Log.getStackTraceString(ex), 4);
        }
        return null;
    }

    /**
     * Acts only in a right-to-left locale on API 17 or later, and only when the view currently
     * resolves to left-to-right; it then forces right-to-left.
     */
    @SuppressLint("NewApi")
    public static void fixLayoutDirection(View layout) {
        if (!GlideApplication.isRtlLocale())
            return;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && layout.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    public static Locale getLocale(){
        return GlideApplication.applicationContext.getResources().getConfiguration().locale;
    }

    public static void setOptionalPadding(View view, Integer left, Integer top, Integer right, Integer bottom){
        // A null view is ignored, and a null bottom keeps the view's current bottom padding.
        if (view == null)
            return;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (bottom != null ? bottom : view.getPaddingBottom()));
    }

    /**
     * Reads the device's system language, not any locale the app sets for itself; an empty
     * language falls back to "en".
     */
    public static String getSystemLanguage(){
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        return TextUtils.isEmpty(language) ? "en" : language;
    }

    @SuppressLint("NewApi")
    public static void setStatusBarColor(Window window, int color) {
        // setStatusBarColor only takes effect when the window draws system bar backgrounds and the
        // translucent-status flag is off, so both flags are adjusted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Returns "" without the coarse-location permission. Otherwise it reverse-geocodes the last
     * fix from the network provider and returns the first address's country code in lower case.
     * The geocoder call is synchronous. A missing fix, a geocoder failure or a missing code all
     * end in a catch and give "".
     */
    public static String getCountryFromLocation(Context context) {
        String countryISO = "";
        if (ContextCompat.checkSelfPermission(GlideApplication.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
            return countryISO;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();

            final List<Address> list = new Geocoder(context, Locale.ENGLISH).getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty()) {
                final Address address = list.get(0);
                countryISO = address.getCountryCode().toLowerCase(Locale.ENGLISH);
                log("Utils", "Got countryISO from NETWORK_PROVIDER: " + countryISO, 0);
            }
        } catch (IOException e) {
            log("Utils", "IOException while trying to get countryISO from NETWORK_PROVIDER, oh well we'll try another way", 2);
        } catch (Exception e) {
            log("Utils", "Exception while trying to get countryISO from NETWORK_PROVIDER, oh well we'll try another way", 2);
        }
        return countryISO;
    }

    /**
     * Same flow as showAppSettingsDialog, with fixed title and message strings; the positive
     * button opens this app's details page in Settings.
     */
    public static void showLocationSettingsDialog(final Activity activity, @Nullable final DialogInterface.OnDismissListener onDismissListener) {
        final GlideDialogBuilder dialogBuilder = new GlideDialogBuilder(activity);
        dialogBuilder.setTitle(2131820808);
        dialogBuilder.setMessage(2131820807);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnDismissListener(onDismissListener);
        dialogBuilder.setPositiveButton(2131821576, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton(2131820738, null);

        final Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Returns a fixed constant instead of reading the installed package info.
     */
    public static int getVersionCode() {
        return 10361303;
    }

    /**
     * Returns a fixed string instead of reading the installed package info.
     */
    public static String getVersionName() {
        return "Glide.v10.361.303";
    }

    /**
     * Maps x from the range x1..x2 onto y1..y2 and extrapolates outside it. Example: x 5 with
     * range 0..10 onto 100..200 gives 0.5 × 100 + 100 = 150. Equal x1 and x2 divide by zero and
     * give Infinity or NaN.
     */
    public static double linearInterpolate(double x, double x1, double x2, double y1, double y2) {
        double part1 = (x - x1) / (x2 - x1);
        double part2 = (y2 - y1);
        return (part1 * part2) + y1;
    }


    /**
     * Shows the date (month zero-based, as Calendar has it) and keeps later dates out of reach.
     */
    public static void initDatePicker(DatePicker datePicker, Calendar date, long maxDateMs) {
        // A null listener means the picker reports no date changes.
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        datePicker.setMaxDate(maxDateMs);
    }

    /**
     * Class.forName also initialises the class, so its static initialisers run. LinkageError
     * covers classes that exist but fail to link or to initialise.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Actions on other users are blocked while GlideApplication.isActionBlocked is set.
     */
    public static boolean isActionRestricted() {
        return GlideApplication.isActionBlocked;
    }

    public static void showActionRestricted() {
        // The snackbar is attached to whatever activity is current at the time of the call.
        Snackbar.make(GlideApplication.getCurrentActivity(), com.ixbeto.glideapp.R.string.action_restricted, 3500L).show();
    }

    /**
     * No SMS can go out: airplane mode is on or there is no usable SIM.
     */
    public static boolean isInNoServiceMode() {
        final Context context = GlideApplication.applicationContext;
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            return true;
        }
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state other than READY, such as absent or PIN-locked, counts as no service, and
        // so does a missing TelephonyManager.
        return telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A phone or VoIP call holds the microphone and camera, so no video chat can start.
     */
    public static boolean isVideoChatBusy() {
        final AudioManager audioManager = (AudioManager) GlideApplication.applicationContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            // A missing audio service is treated as not busy.
            return false;
        }
        final int mode = audioManager.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public static void showVideoChatBusyMessage() {
        // Like showActionRestricted, this depends on a current activity being present.
        Snackbar.make(GlideApplication.getCurrentActivity(), com.ixbeto.glideapp.R.string.video_chat_busy, 3500L).show();
    }

    /**
     * Run when a screen resumes and SystemInfo says this version is no longer supported: asks the
     * user to update.
     */
    public static void runResumeCheck() {
        showRateAppDialog();
    }

    /**
     * Deletes a cached clip given its data URI ("file://...") or plain path.
     *
     * @return true when the file is gone
     */
    public static boolean deleteCachedClipByMessageDataURI(String dataUri) {
        if (TextUtils.isEmpty(dataUri)) {
            return false;
        }
        final String path = dataUri.startsWith("file:") ? Uri.parse(dataUri).getPath() : dataUri;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        final File file = new File(path);
        // A file that is already gone counts as deleted, so repeated calls keep returning true;
        // only a failed delete of an existing file returns false and is logged.
        final boolean deleted = !file.exists() || file.delete();
        if (!deleted) {
            log("Utils", "deleteCachedClipByMessageDataURI() could not delete " + path, 3);
        }
        return deleted;
    }

}
