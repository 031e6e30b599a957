package com.ixbeto.glideapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbeto.glideapp.model.GlideConnection;

import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettings;
import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;

/**
 * The phone's answer to the start request (WearDataListenerService passes it on): on yes the SDK
 * records an audio clip and the clip's file streams to the phone while it grows; on no the screen
 * tells so. Answers that come when the screen waits for none are dropped.
 */
class ClipReceiver extends BroadcastReceiver {

    final AudioRecordingScreen screen;

    ClipReceiver(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!screen.recording || screen.clipUid != null) {
            return;
        }
        screen.cancelTimer();

        if (!"confirmStartAudioClip/".equals(intent.getAction())) {
            new ShowErrorRunnable(screen, screen.getString(R.string.msg_sending_failed)).run();
            return;
        }

        String uid = screen.sdk.startRecording(RenlarioSDK.SessionType.AUDIO);
        MediaClip clip = RecordingManager.getInstance().currentClip;
        if (uid == null || clip == null) {
            new ShowErrorRunnable(screen, screen.getString(R.string.some_error)).run();
            return;
        }
        screen.clipUid = uid;
        String fileUri = "file://" + AppSettings.storagePath + clip.getFolderPath() + uid + ".fvm";
        if (!GlideConnection.getInstance().startAudioClip(uid, fileUri, screen)) {
            screen.sdk.stopRecording();
            new ShowErrorRunnable(screen, screen.getString(R.string.network_lost_error)).run();
        }
    }
}
