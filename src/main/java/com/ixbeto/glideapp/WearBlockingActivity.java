/*
 * Shows a blocking screen while GlideApplication reports blocking on a wearable device. Each
 * onStart schedules a one-shot timer that, after DELAY ms on the UI thread, stops the blocking if
 * the wear channel is no longer receiving data. onResume finishes the screen once blocking has
 * ended. A "stopAudioClip/" broadcast, received through a receiver registered in onCreate and
 * unregistered in onDestroy, cancels the timer and finishes. Back is swallowed while blocking
 * lasts.
 */
package com.ixbeto.glideapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import renlario.client.wear.MFAWManager;

import java.util.Timer;
import java.util.TimerTask;

public class WearBlockingActivity extends AppCompatActivity {

    /**
     * Static and taking the activity so the broadcast receiver can call it. Nulling the field lets
     * a later onStart create a fresh Timer.
     */
    static void cancelTimer(WearBlockingActivity activity) {
        if (activity.timer != null) {
            activity.timer.cancel();
            activity.timer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While blocking lasts, back presses are ignored, so the screen can only end through the
        // timer, the broadcast or onResume.
        if (GlideApplication.isBlockingOnWearableDevice()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocking_activity);

        stopAudioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i.getAction() != null && i.getAction().equals("stopAudioClip/")) {
                    cancelTimer(WearBlockingActivity.this);
                    finish();
                }
            }
        };
        // From API 33 the receiver must be registered as not exported; the broadcast comes from
        // this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopAudioReceiver, new IntentFilter("stopAudioClip/"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopAudioReceiver, new IntentFilter("stopAudioClip/"));
        }
        receiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        // The flag keeps unregisterReceiver from running twice or for a receiver that was never
        // registered, which Android rejects with an exception.
        if (receiverRegistered) {
            unregisterReceiver(stopAudioReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }


    private BroadcastReceiver stopAudioReceiver = null;
    private boolean receiverRegistered = false;

    @Override
    protected void onResume() {
        super.onResume();
        // If blocking ended while this screen was away, it closes as soon as it returns.
        if (!GlideApplication.isBlockingOnWearableDevice()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);

        // A cancelled Timer cannot be rescheduled, so each start cancels the old timer and creates
        // a new one; this avoids two pending checks after a stop and restart.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.timer = new Timer();
        createTimerTask();
        // Runs once, DELAY ms after the start, and is not repeated.
        this.timer.schedule(timerTask, DELAY);
    }

    @Override
    protected void onStop() {
        GlideApplication.setActivityVisible(this, false);
        super.onStop();
    }

    private Timer timer = null;
    private TimerTask timerTask = null;

    private void createTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // stop blocking unless the wear device is still sending data
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the check if the screen is already closing, for example after the
                        // broadcast.
                        if (WearBlockingActivity.this.isFinishing()) {
                            return;
                        }
                        if (!MFAWManager.getInstance().isChannelReceivingDataFromWear()) {
                            Log.d("BlockingActivity-MFAW", "TimerTask - calling to GlideApplication.stopBlockingActivityOnWearableDevice()");
                            GlideApplication.stopBlockingActivityOnWearableDevice();
                        }
                    }
                });
            }
        };
    }

    /**
     * Delay in milliseconds before the wear data check, that is 5 seconds.
     */
    private static final int DELAY = 5000;
}
