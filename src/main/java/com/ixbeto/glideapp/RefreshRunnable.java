/*
 * Polls the SDK's record session details and keeps the message data once their uid matches the
 * screen's clipUid. Polling stops when recording has ended or the data is found. Otherwise the
 * screen schedules another run.
 */
package com.ixbeto.glideapp;

import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

/**
 * Looks again for the message data of the clip being recorded until the SDK has it.
 */
class RefreshRunnable implements Runnable {

    final AudioRecordingScreen screen;

    RefreshRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        if (!screen.recording || screen.videoMessageData != null) {
            return;
        }
        ResponseObject_ClipDetails details = screen.sdk.getRecordSessionDetails();
        // Details for another uid, for example an earlier session, are ignored.
        if (details != null && screen.clipUid != null && screen.clipUid.equals(details.m_uid)) {
            screen.videoMessageData = details.m_videoMsgData;
        }
        if (screen.videoMessageData == null) {
            screen.scheduleRefresh();
        }
    }
}
