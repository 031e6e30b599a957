/*
 * Runs one image-selection flow: it gets a photo from the camera or the gallery, shows it in a
 * square cropper, and returns the cropped bitmap and its uri to the caller. Each onResume calls
 * launchImageSource, which starts the camera (request 1) or the picker (request 3) only while the
 * shared state is null or none. onActivityResult decodes the returned image and calls showCropper,
 * and the crop button returns the result through returnBitmap. The state and imageUri are static,
 * so they survive the activity being recreated in the same process, and
 * onSaveInstanceState/onCreate restore them after the process is killed. Result code 17 is the
 * failure and cancel code.
 */
package com.ixbeto.glideapp.auth;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.edmodo.cropper.CropImageView;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.ImageUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import app.log.StringHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a picture with the camera or picks one from the gallery, lets the user
 * crop it to a square and returns the resulting bitmap and its uri.
 */
public class GetPictureActivity extends AppCompatActivity {

    private static final String TAG = "GetPictureActivity";
    /**
     * Shared by every step of one flow. For the camera it is the FileProvider uri of the cache
     * file the camera writes. For the picker it starts as Uri.EMPTY and is replaced by the picked
     * uri. It goes back to the caller as "image_uri".
     */
    protected static Uri imageUri;
    /**
     * Computed once at class load: the second entry of Utils.getScreenSize() minus 5. It is used
     * as both the width and the height bound whenever an image is decoded.
     */
    static final int maxImageSize = Utils.getScreenSize()[1] - 5;
    /**
     * Static so a recreated activity sees how far the flow got. Null is treated like none, and
     * finish, returnBitmap and onBackPressed all reset it to none.
     */
    private static State state;
    CropImageView cropImageView = null;
    Button rotateButton = null;
    Button cropButton = null;
    private Context appContext;
    /**
     * The decoded image for this instance; initCropper decodes again only while this is null, so a
     * bitmap loaded in onActivityResult is reused.
     */
    private Bitmap bitmap;

    private void finishWithCancel() {
        // 17 is the code this class uses for cancel or failure, distinct from RESULT_CANCELED.
        setResult(17);
        finish();
    }

    /**
     * Called from every onResume, so the state guard keeps the camera or picker from being
     * launched twice. While capturing, picking or cropping, nothing happens here.
     */
    private void launchImageSource() {

        if (state == null || state == State.none) {
            if (getIntent() == null) {
                return;
            }

            // decide if Photo or choose from gallery
            int choice = getIntent().getIntExtra("CHOOSE_FROM_WHERE", 0);
            StringHelper.logConcat("take picture from source: ", choice, "GetPictureActivity", 3);
            if (choice == 10) {

                // check for permission

                if (!Utils.hasPermission(Manifest.permission.CAMERA)) {

                    // check if we've asked before
                    if (Utils.needsCameraPermission(this)) {

                        // offer to change
                        Utils.showLocationSettingsDialog(this, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    } else {
                        // Records that the camera permission was asked for, so the next denial
                        // leads to the dialog branch. A grant is not acted on in
                        // onRequestPermissionsResult; because state is still none, the next
                        // onResume re-runs this method and takes the camera branch.
                        SharedPrefsManager.getInstance().setDidEverAskCameraPermission(true);
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3001);
                    }
                } else {

                    // Set before launching so that the onResume after the camera returns does not
                    // start a second capture.
                    state = State.capturing;

                    // take photo with camera
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Builds a name like IMG_<yyyyMMdd_HHmmss>.jpg in the app cache directory.
                    // Locale.US keeps the digits ASCII.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    String imageFileName = StringHelper.concatStringsThree("IMG_", timeStamp, ".jpg");
                    File tempFile = new File(getCacheDir(), imageFileName);
                    // The camera app writes the full-size image through this content uri. The uri
                    // is kept in the static field so case 1 of onActivityResult, or onCreate after
                    // recreation, can decode it.
                    imageUri = FileProvider.getUriForFile(this,
                            getString(R.string.glide_file_provider), tempFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intent.putExtra("return-data", true);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(intent, 1);

                }
            } else {

                // choose from files (gallery)
                state = State.picking;
                // Clears any earlier camera uri, so the picked uri set in onActivityResult is the
                // only one used.
                imageUri = Uri.EMPTY;
                Intent intent = ImageUtils.createPickImageIntent();
                startActivityForResult(intent, 3);
            }
        }
    }

    /**
     * State must be cropping before initCropper runs, because initCropper only decodes an image in
     * that state.
     */
    private void showCropper() {
        state = State.cropping;
        setContentView(R.layout.activity_get_picture);
        initCropper();
    }

    /**
     * Binds the cropper views and locks the crop frame to 1:1. If no bitmap is held yet, it
     * decodes one from the activity's own intent. It tries three sources in turn: imageUri, then a
     * "data" Bitmap extra, then the intent's data uri resolved to a file path. This decoding path
     * is what rebuilds the image after the activity is recreated while cropping.
     */
    private void initCropper() {
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        rotateButton = (Button) findViewById(R.id.btn_rotate);
        cropButton = (Button) findViewById(R.id.btn_crop);

        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setGuidelines(1);

        Intent data = getIntent();
        if (data != null && state == State.cropping  && bitmap==null) {
            Utils.log(TAG, "I got an intent initCropperUI :)", 4);

            // photo
            Utils.log(TAG, "pretending the intent came from the Camera... ", 3);
            bitmap = ImageUtils.createBitmapFromUri(appContext, imageUri, maxImageSize, maxImageSize);

            if (bitmap == null) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.get("data") != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
            }

            if (bitmap != null) {
                Utils.log(TAG, "yea! we got bmp", 3);
            }

            if (bitmap == null) {
                // from file
                Utils.log(TAG, "pretending the intent came from the file picker", 3);

                // resole the path of the responds from the intent
                Uri imagePickerUri = data.getData();
                // Overwrites the shared uri with the intent's data uri, which can be null, so a
                // later "image_uri" result refers to this source.
                imageUri = imagePickerUri;

                String imagePickerPath = "";
                if (imagePickerUri != null) {
                    // A file: uri already carries the path. Any other uri is looked up in the
                    // content resolver, and the path is read from the DATA column of the first
                    // row. A failed query is logged, and the path then stays empty.
                    if (imagePickerUri.toString().startsWith("file:")) {
                        imagePickerPath = imageUri.getPath();
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(imageUri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                if (idx != -1) {
                                    imagePickerPath = cursor.getString(idx);
                                }
                            }
                        } catch (Exception e) {
                            Utils.log(TAG, Log.getStackTraceString(e), Log.WARN);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                // Decodes only when a path was found; the empty string means no usable path.
                if (!imagePickerPath.isEmpty()) {
                    StringHelper.logConcatTwo("imagePickerPath: ", imagePickerPath, TAG, 4);
                    bitmap = Utils.loadScaledImageFromPath(imagePickerPath, maxImageSize);
                }

                if (bitmap != null) {
                    Utils.log(TAG, "yea! we got bmp", 3);
                }
            }

        } else {
            Utils.log(TAG, "I did not get an intent initCropperUI :/", 4);
            Utils.describeIntent(TAG, "initCropperUI()", data, true);
        }


        // If every source failed, the cropper stays empty but both buttons are still bound.
        if (bitmap != null) {
            cropImageView.setImageBitmap(bitmap);
        }

        rotateButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Utils.log(TAG, "rotating the image 90 degrees", 0);
                cropImageView.rotateImage(90);
            }
        });

        // Scales the crop so it fits inside 200×200 px and never enlarges it, then returns it.
        // Example: an 800×800 crop gives scale 0.25, which yields 200×200. A 400×300 crop gives
        // scale min(0.5, 0.667) = 0.5, which yields 200×150. A 150×150 crop gives scale 1.33, so
        // it is returned unscaled.
        cropButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Utils.log(TAG, "crop the image", 0);
                Bitmap croppedImage = cropImageView.getCroppedImage();

                int width = croppedImage.getWidth();
                int height = croppedImage.getHeight();
                int bounding = 200;
                float xScale = ((float) bounding) / width;
                float yScale = ((float) bounding) / height;
                float scale = Math.min(xScale, yScale);

                // only scale down, never up
                if (!(scale >= 1.0)) {

                    int scaledW = Math.round(croppedImage.getWidth() * scale);
                    int scaledH = Math.round(croppedImage.getHeight() * scale);

                    // Skips the copy when rounding leaves the size unchanged.
                    if (scaledW != croppedImage.getWidth() || scaledH != croppedImage.getHeight()) {

                        // Scale down to the scaledW and scaledH;
                        Bitmap scaledBitmap;

                        Matrix mat = new Matrix();
                        // fit the image into the scaled bounds, swapping them for portrait images
                        boolean landscape = croppedImage.getWidth() > croppedImage.getHeight();
                        // For a landscape image the target box is scaledW × scaledH; otherwise the
                        // two sides are swapped. CENTER keeps the aspect ratio. In the 800×800
                        // example, 800 > 200 holds, so the matrix maps 0..800 onto 0..200.
                        if ((landscape && (croppedImage.getWidth() > scaledW || croppedImage.getHeight() > scaledH))
                                || (!landscape && (croppedImage.getWidth() > scaledH || croppedImage.getHeight() > scaledW))) {
                            mat.setRectToRect(
                                    new RectF(
                                            0, 0, croppedImage.getWidth(), croppedImage.getHeight()),
                                    new RectF(
                                            0, 0, landscape ? scaledW : scaledH, landscape ? scaledH : scaledW),
                                    Matrix.ScaleToFit.CENTER
                            );
                        }
                        scaledBitmap = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), mat, true);

                        // The unscaled crop is released once the scaled copy exists; only the
                        // scaled copy is used from here on.
                        croppedImage.recycle();
                        croppedImage = scaledBitmap;
                    }
                }
                bitmap = croppedImage;
                returnBitmap(bitmap);

            }
        });
    }

    /**
     * A null bitmap yields code 17 with no data. Otherwise the bitmap and the shared uri are sent
     * back with RESULT_OK. The state is cleared first so the next launch starts fresh.
     */
    private void returnBitmap(Bitmap bitmap) {

        // We have an image now give the image back that was edited
        state = State.none;
        Intent intent = new Intent();
        if (bitmap == null) {
            setResult(17);
        } else {
            intent.putExtra("image_bitmap", bitmap);
            intent.putExtra("image_uri", imageUri);
            setResult(RESULT_OK, intent);

        }
        finish();
    }

    @Override
    public void finish() {
        // Every exit through finish clears the static state. Without this, the next use of this
        // activity would find a stale state and launchImageSource would do nothing.
        state = State.none;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean cancelled = (resultCode == RESULT_CANCELED);
        if (cancelled) {
            Utils.log(TAG, "onActivityResult: got a cancelled result", 0);
        }
        switch (requestCode) {

            // came back from camera
            case 1:

                // If the cropper is already showing, it is rebuilt and the result is ignored, even
                // when the camera reported a cancel.
                if (state == State.cropping) {
                    setContentView(R.layout.activity_get_picture);
                    initCropper();
                    return;
                }

                if (cancelled) {
                    finishWithCancel();
                    return;
                }

                boolean error = false;
                // Prefers a bitmap in the "data" extra. Otherwise it decodes the file the camera
                // wrote at imageUri. If neither gives an image, the flow ends with code 17.
                if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else if (imageUri != null) {
                    bitmap = ImageUtils.createBitmapFromUri(this, imageUri, maxImageSize, maxImageSize);
                    if (bitmap == null) {
                        error = true;
                    }
                } else {
                    error = true;
                }

                if (error) {
                    finishWithCancel();
                    return;
                }

                showCropper();
                break;

            // came back from the file picker
            case 3:

                if (state == State.cropping) {
                    return;
                }

                // A non-OK result from the picker is passed through as this activity's own result
                // code, so a cancel here returns RESULT_CANCELED rather than 17.
                if (resultCode != RESULT_OK) {
                    setResult(resultCode);
                    finish();
                    return;
                }

                // resolve the path of the responds from the intent
                Uri imagePickerUri = data.getData();
                imageUri = imagePickerUri;

                // Same path resolution as in initCropper: file: uris give their path directly, and
                // other uris use the DATA column of the first query row.
                String imagePickerPath = "";
                if (imagePickerUri != null) {
                    if (imagePickerUri.toString().startsWith("file:")) {
                        imagePickerPath = imageUri.getPath();
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(imageUri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                if (idx != -1) {
                                    imagePickerPath = cursor.getString(idx);
                                }
                            }
                        } catch (Exception e) {
                            Utils.log(TAG, Log.getStackTraceString(e), Log.WARN);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                // TextUtils.isEmpty also covers the null that cursor.getString returns for a null
                // column.
                if (!TextUtils.isEmpty(imagePickerPath)) {
                    StringHelper.logConcatTwo("imagePickerPath: ", imagePickerPath, TAG, 4);
                    bitmap = Utils.loadScaledImageFromPath(imagePickerPath, maxImageSize);
                }

                // If there was no path or the file decode failed, it decodes the uri itself
                // through the application context.
                if (bitmap == null) {
                    bitmap = ImageUtils.createBitmapFromUri(appContext, imageUri, maxImageSize, maxImageSize);
                }

                if (bitmap != null) {
                    showCropper();
                } else {
                    finishWithCancel();
                }

                break;

            // If the result carries a "data" bitmap, that bitmap is returned. Otherwise the image
            // at imageUri is decoded and returned, and a null decode ends with code 17 inside
            // returnBitmap. If decoding throws, the held bitmap is returned, or code 17 when there
            // is none.
            case 2:

                Utils.log(TAG, StringHelper.startBuilder("crop mImageCaptureUri = ").append(imageUri).toString(), Log.VERBOSE);

                // if returning a cropped photo then return the cropped bitmap
                // else return the one we handed off the imageUri to begin with

                if (data != null && resultCode != RESULT_CANCELED && data.getParcelableExtra("data") != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        returnBitmap((Bitmap) extras.getParcelable("data"));
                    }
                } else {
                    try {
                        returnBitmap(ImageUtils.createBitmapFromUri(appContext, imageUri, maxImageSize, maxImageSize));
                    } catch (Exception e) {
                        if (bitmap != null) {
                            returnBitmap(bitmap);
                        } else {
                            setResult(17);
                            finish();
                        }
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared state so a later launch does not skip launchImageSource.
        state = State.none;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait; tablets keep the default orientation.
        super.onCreate(savedInstanceState);
        if (!GlideApplication.isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        appContext = getApplicationContext();

        // After the process was killed the static fields are empty, so they are restored from the
        // saved instance state.
        if (savedInstanceState != null && state == null) {
            String savedState = savedInstanceState.getString("get_picture_state");
            if (savedState != null) {
                // The inverse of state.name() written in onSaveInstanceState.
                state = State.valueOf(savedState);
            }
            imageUri = savedInstanceState.getParcelable("get_picture_image_uri");
        }

        // A recreated cropper starts with a null bitmap, so initCropper decodes the image again.
        if (state == State.cropping) {
            setContentView(R.layout.activity_get_picture);
            initCropper();
        } else {

            Intent data = getIntent();
            // The activity was recreated while the camera was in use. The first source is the file
            // at imageUri, which goes to the cropper. Next is a "data" thumbnail, which is
            // returned at once without cropping. Last is the intent's data uri. If none of these
            // works, the state is reset so onResume starts over.
            if (data != null && (state == State.capturing)) {
                Utils.log(TAG, "I got an intent onCreate :)", 4);

                Utils.log(TAG, "pretending the intent came from the Camera... ", 3);
                bitmap = ImageUtils.createBitmapFromUri(appContext, imageUri, maxImageSize, maxImageSize);

                if (bitmap != null) {
                    showCropper();
                    return;
                }

                Bundle extras = data.getExtras();
                if (extras != null && extras.get("data") != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                if (bitmap != null) {
                    Utils.log(TAG, "yea! we got bmp", 4);
                    this.returnBitmap(this.bitmap);
                    return;
                }

                // from file
                Utils.log(TAG, "pretending the intent came from the file picker", 3);

                // resole the path of the responds from the intent
                Uri imagePickerUri = data.getData();
                imageUri = imagePickerUri;

                String imagePickerPath = "";
                if (imagePickerUri != null) {
                    if (imagePickerUri.toString().startsWith("file:")) {
                        imagePickerPath = imageUri.getPath();
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(imageUri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                if (idx != -1) {
                                    imagePickerPath = cursor.getString(idx);
                                }
                            }
                        } catch (Exception e) {
                            Utils.log(TAG, Log.getStackTraceString(e), Log.WARN);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                if (!imagePickerPath.isEmpty()) {
                    StringHelper.logConcatTwo("imagePickerPath: ", imagePickerPath, TAG, 4);
                    bitmap = Utils.loadScaledImageFromPath(imagePickerPath, maxImageSize);
                }

                if (bitmap != null) {
                    Utils.log(TAG, "yea! we got bmp", 3);

                    showCropper();
                    return;
                }

                // Reset to none so the onResume that follows launches the chosen source again.
                state = State.none;

            } else {
                Utils.log(TAG, "I did not get an intent on onCreate :/", 4);

                // A picker launch that never delivered a result is retried by the next onResume.
                if (state == State.picking) {
                    state = State.none;
                }
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (state != null) {
            outState.putString("get_picture_state", state.name());
        }
        // Saved even when null; onCreate reads both keys back after the process is killed.
        outState.putParcelable("get_picture_image_uri", imageUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3001) {
            // Only request 3001 is handled here. A denial, or an empty result array, finishes the
            // activity.
            boolean granted = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (!granted) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and after every return from the camera, picker or permission dialog;
        // the state guard makes repeated calls do nothing.
        launchImageSource();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setInForeground(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setInForeground(this, false);
    }

    /**
     * The flow moves from none to capturing or picking, then to cropping, and back to none on
     * finish, return or back.
     */
    enum State {
        none,
        capturing,
        picking,
        cropping,
    }
}
