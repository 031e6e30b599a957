/*
 * Decodes a picture behind a content Uri into a Bitmap that fits a requested box, with its EXIF
 * orientation applied, and builds an Intent for picking an image. createBitmapFromUri opens the
 * Uri three times in turn, passing one PictureMetadata along. readExifOrientation stores the
 * orientation in it, and readImageBounds stores the size and MIME type. decodeAdjustedBitmap then
 * uses those values to choose a sample size, decode the picture, and apply a single Matrix that
 * both shrinks and reorients it. The two reads must run before the decode, because the sample size
 * depends on the width and height they fill in.
 */
package com.ixbeto.glideapp.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.WorkerThread;
import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Mutable holder filled by the read steps; if a read fails, its field keeps the default here,
     * and a zero size leaves the sample size at 1.
     */
    private static class PictureMetadata {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        String mimeType;
        int width = 0;
        int height = 0;

        @Override
        public String toString() {
            return "PictureMetadata{" +
                    "mimeType='" + mimeType + '\'' +
                    ", exifOrientation=" + exifOrientation +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Create a Bitmap from uri, it will shrink it if needed
     * MUST be called from the background thread!
     * @param context Environment Context
     * @param uri of the picture, it could be originally from any place in the phone
     * @param maxWidth width you finally want
     * @param maxHeight height you finally want
     * @return Bitmap if succeeds, NULL if fails
     */
    @WorkerThread
    public static Bitmap createBitmapFromUri(final Context context, final Uri uri, final int maxWidth, final int maxHeight) {
        if (uri == null) {
            Utils.log(TAG, "createBitmapFromUri: cannot get picture, URI is null", Log.WARN);
            return null;
        }
        // This check only logs; decoding still goes ahead on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "createBitmapFromUri() called from the ui thread!");
        }

        Bitmap resizedBitmap = null;

        final PictureMetadata pictureMetadata = new PictureMetadata();

        try {
            //read image orientation info
            readExifOrientation(context, uri, pictureMetadata);

            //read image size info
            readImageBounds(context, uri, pictureMetadata);

            Log.v(TAG, "pictureMetadata = " + pictureMetadata);

            // Any FileNotFoundException from the three stream opens, or a NullPointerException,
            // ends here with a null result; other runtime exceptions are not caught and reach the
            // caller.
            resizedBitmap = decodeAdjustedBitmap(context, uri, pictureMetadata, maxWidth, maxHeight);
        } catch (FileNotFoundException e) {
            Utils.log(TAG, "createBitmapFromUri: " + Log.getStackTraceString(e), Log.WARN);
        } catch (NullPointerException e) {
            Utils.log(TAG, "createBitmapFromUri: " + Log.getStackTraceString(e), Log.WARN);
        }
        return resizedBitmap;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Intent createPickImageIntent() {
        // Below API 19 the generic GET_CONTENT picker is used; from 19 on, OPEN_DOCUMENT is used.
        final int version = Build.VERSION.SDK_INT;
        final String action;
        if (version < 19)
            action = Intent.ACTION_GET_CONTENT;
        else
            action = Intent.ACTION_OPEN_DOCUMENT;
        Intent intent = new Intent(action);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks the picker to offer only data already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }

    private static Bitmap decodeAdjustedBitmap(Context context, Uri uri, PictureMetadata pictureMetadata, int maxWidth, int maxHeight) throws FileNotFoundException {
        Bitmap resizedBitmap = null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();

                final int reqWidth = maxWidth;
                final int reqHeight = maxHeight;

                // Calculate inSampleSize: double it as long as a quarter of the pixel count
                // is still at least the requested pixel count.
                int scale = 1;
                // The loop compares pixel counts, not single sides. For example, 4000x3000 is
                // 12,000,000 pixels and 1024x768 is 786,432: a quarter, 3,000,000, still fits, so
                // scale becomes 2; the next quarter, 750,000, is too small, so the decode is
                // 2000x1500.
                final int requestedPixels = reqWidth * reqHeight;
                int pixels = pictureMetadata.width * pictureMetadata.height;
                while ((pixels >>= 2) >= requestedPixels) {
                    scale *= 2;
                }

                options.inSampleSize = scale;

                options.inTargetDensity = 1;

                // Decode bitmap with inSampleSize set
                resizedBitmap = BitmapFactory.decodeStream(in, null, options);

                if (resizedBitmap != null) {
                    final Matrix m = new Matrix();

                    boolean sizeContraintSatisfied;

                    // A square bitmap counts as portrait here, so it is checked against the
                    // swapped bounds.
                    final boolean landscape = resizedBitmap.getWidth() > resizedBitmap.getHeight();

                    if (landscape) {
                        sizeContraintSatisfied = resizedBitmap.getWidth() <= maxWidth && resizedBitmap.getHeight() <= maxHeight;
                    } else {
                        sizeContraintSatisfied = resizedBitmap.getWidth() <= maxHeight && resizedBitmap.getHeight() <= maxWidth;
                    }

                    // Only a bitmap larger than the box is scaled; smaller ones keep their decoded
                    // size and are never enlarged.
                    if (!sizeContraintSatisfied) {
                        final RectF inputRect =
                                new RectF(0f, 0f, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                        final int finalMaxWidth;
                        final int finalMaxHeight;
                        if (landscape) {
                            finalMaxWidth = maxWidth;
                            finalMaxHeight = maxHeight;
                        } else {
                            // invert the sizes for portrait pictures
                            finalMaxWidth = maxHeight;
                            finalMaxHeight = maxWidth;
                        }
                        final RectF outputRect = new RectF(0f, 0f, finalMaxWidth, finalMaxHeight);

                        // CENTER keeps the aspect ratio, scaling by the smaller of the two ratios:
                        // 2000x1500 into 1024x768 gives 0.512 on both axes, so the result is
                        // 1024x768.
                        m.setRectToRect(inputRect, outputRect, Matrix.ScaleToFit.CENTER);
                    }

                    // The orientation is added to the same matrix as the scaling. preRotate runs
                    // before the fit scale and postScale(-1, 1) mirrors after it; createBitmap
                    // places the result from its mapped bounds, so negative coordinates are not
                    // cut off.
                    switch (pictureMetadata.exifOrientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                        // ORIENTATION_UNDEFINED, returned when the tag is missing, falls to this
                        // case and leaves the pixels as decoded.
                        default: {
                            break;
                        }
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                            m.postScale(-1, 1);
                            break;
                        }
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: {//180+horizontal
                            m.preRotate(180);
                            m.postScale(-1, 1);
                            break;
                        }
                        case ExifInterface.ORIENTATION_TRANSPOSE: {//90+horizontal
                            m.preRotate(90);
                            m.postScale(-1, 1);
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_90: {
                            m.preRotate(90);
                            break;
                        }
                        case ExifInterface.ORIENTATION_TRANSVERSE: {//-90+horizontal
                            m.preRotate(-90);
                            m.postScale(-1, 1);
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270: {
                            m.preRotate(-90);
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_180: {
                            m.preRotate(180);
                            break;
                        }
                    }

                    // Applies the combined scale, rotation and mirroring in one pass, with
                    // filtering turned on.
                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), m, true);
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError while resizing image", e);
                Utils.log(TAG, "getAdjustedBitmap: " + Log.getStackTraceString(e), Log.WARN);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Utils.log(TAG, "getAdjustedBitmap: " + Log.getStackTraceString(e), Log.WARN);
                }
            }
        }
        return resizedBitmap;
    }

    /**
     * A bounds-only decode reads the header without allocating pixels, so this stream is used only
     * for size and MIME type.
     */
    private static void readImageBounds(Context context, Uri uri, PictureMetadata pictureMetadata) throws FileNotFoundException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, options);

            pictureMetadata.mimeType = options.outMimeType;
            pictureMetadata.width = options.outWidth;
            pictureMetadata.height = options.outHeight;

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing tag yields ORIENTATION_UNDEFINED, and a parse failure leaves ORIENTATION_NORMAL;
     * only a failure to open the stream propagates.
     */
    private static void readExifOrientation(Context context, Uri uri, PictureMetadata pictureMetadata) throws FileNotFoundException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            try {
                ExifInterface exifInterface = new ExifInterface(in);
                pictureMetadata.exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
                Utils.log(TAG, "parseOrientationFromUri: " + Log.getStackTraceString(e), Log.WARN);
            } catch (Exception e) {
                Utils.log(TAG, "parseOrientationFromUri: " + Log.getStackTraceString(e), Log.WARN);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Utils.log(TAG, "parseOrientationFromUri: " + Log.getStackTraceString(e), Log.WARN);
                }
            }
        }
    }
}
