/*
 * Shows a thumbnail whose URL arrives in the start intent's "thumbnailUrl" extra. onCreate shows a
 * cached bitmap at once; otherwise it shows loading text and, when AppSettings allows a fetch,
 * sends "fetchThumbnail/<url>" over GlideConnection. Between onStart and onStop the activity is
 * registered with AppSettings as a thumbnail listener, and onThumbnailReceived rechecks the cache
 * and posts the bitmap to the UI thread. A 10-second timeout timer is cancelled once the image is
 * ready, and restarted after a stop if it was still pending.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbeto.glideapp.model.AppSettings;
import com.ixbeto.glideapp.model.GlideConnection;
import com.ixbeto.glideapp.model.ThumbnailCache;
import com.ixbeto.glideapp.model.ThumbnailListener;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingPictureScreen extends Activity implements ThumbnailListener {

    private final String tag = IncomingPictureScreen.class.getSimpleName();

    TextView loadingTextView = null;
    ImageView thumbnailView = null;

    private String thumbnailUrl;

    /**
     * Read in onStop: a timeout that has already fired is not restarted.
     */
    boolean timeoutFired = false;

    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Set by onStop when a timeout was still pending, and consumed by the next onStart.
     */
    private boolean restartTimeout = false;

    @Override
    public void onThumbnailRequested() {
    }

    /**
     * Called by AppSettings and by onStart. It returns without action when there is no URL, when
     * the thumbnail view is no longer GONE (already shown), or when the cache holds no bitmap for
     * the URL.
     */
    @Override
    public void onThumbnailReceived() {

        if (TextUtils.isEmpty(thumbnailUrl)) {
            return;
        }

        if (View.GONE != thumbnailView.getVisibility()) {
            return;
        }

        Bitmap thumbnail = ThumbnailCache.getInstance().getBitmap(thumbnailUrl, 1);
        if (null == thumbnail) {
            return;
        }

        // thumbnail is ready!

        cancelTimeout();

        runOnUiThread(new ThumbnailReadyRunnable(this, thumbnail));
    }

    final void showErrorMessage(String errorToShow) {
        runOnUiThread(new ThumbnailErrorRunnable(this, errorToShow));
    }

    private void createTimerTask() {
        timerTask = new ThumbnailTimeoutTask(this);
    }

    /**
     * Replaces any timer with one that runs ThumbnailTimeoutTask once after 10 * 1000 = 10000 ms.
     */
    final void startTimeout() {

        cancelTimeout();
        timer = new Timer();

        createTimerTask();
        timer.schedule(timerTask, (long)(10 * 1000));
    }

    private void cancelTimeout() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.incomingphoto);

        Intent startIntent = getIntent();
        thumbnailUrl = startIntent.getStringExtra("thumbnailUrl");

        // init screen views
        loadingTextView = (TextView) findViewById(R.id.loading_text_view);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail_imageView);

        if (!TextUtils.isEmpty(thumbnailUrl)) {

            Bitmap thumbnail = ThumbnailCache.getInstance().getBitmap(thumbnailUrl, 1);
            if (null != thumbnail) {
                // thumbnail is ready ! show it !!!
                thumbnailView.setImageBitmap(thumbnail);
                thumbnailView.setVisibility(View.VISIBLE);
                loadingTextView.setVisibility(View.GONE);
            }
            else {
                // Before sending, it records an expiry 20000 ms ahead for this URL, e.g. time T
                // gives T + 20000. When shouldFetch is false no request goes out, and the screen
                // waits for the listener callback.
                if (AppSettings.getInstance().shouldFetch(thumbnailUrl)) {
                    AppSettings.getInstance().expiryTimes.put(thumbnailUrl, System.currentTimeMillis() + 20000L);
                    if (GlideConnection.getInstance().isConnected()) {
                        GlideConnection.getInstance().sendMessage("fetchThumbnail/" + thumbnailUrl, null, new ThumbnailCallback(this));
                    }
                    else {
                        Log.e(tag, "Error! can't get thumbnail since node isn't connected!");
                        showErrorMessage(getResources().getString(R.string.network_lost_error));
                    }
                }

                // GONE is the state onThumbnailReceived requires before it will show the image.
                thumbnailView.setVisibility(View.GONE);
                loadingTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // error ...
            Log.e(tag, "onCreate() - we got an empty Thumbnail Url .... wtf ???");

            // Without a URL nothing can be shown, so an alert with an OK button wired to
            // DismissListener is shown.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(getResources().getString(R.string.some_error));

            DialogInterface.OnClickListener onClickListener = new DismissListener(this);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.application_ok), onClickListener);

            alertDialog.show();
        }

        thumbnailView.setOnClickListener(new ThumbnailClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppSettings.getInstance().addThumbnailListener(this);

        if (restartTimeout) {
            restartTimeout = false;
            startTimeout();
        }

        // The thumbnail may have reached the cache while the screen was stopped.
        onThumbnailReceived();
    }

    @Override
    protected void onStop() {

        // A stop 3 s into the 10 s wait sets this flag, and onStart then starts a new full 10 s
        // timeout rather than the remaining 7 s.
        restartTimeout = null != timer && !timeoutFired;
        cancelTimeout();

        super.onStop();

        // Removed only while stopped, so no cache notifications reach the activity until onStart
        // registers it again and rechecks the cache.
        AppSettings.getInstance().removeThumbnailListener(this);
    }
}
