/*
 * Adapts the SDK's MFAPlayer to the incoming video screen. Each clip event first updates the
 * screen's fields and views, then goes to onHandheldEvent, the same entry the phone's events use.
 * Only the prepared, playable, playing and paused events change anything here; all others are just
 * forwarded.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.view.View;

import renlario.client.MFAPlayer;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

/**
 * The video screen's player: its events (on the main thread) go to the screen like the phone's,
 * and it shows the picture once the clip plays.
 */
class ScreenPlayer extends MFAPlayer {

    final IncomingVideoScreen screen;

    ScreenPlayer(IncomingVideoScreen screen, Context context) {
        super(context);
        this.screen = screen;
    }

    @Override
    public void onIncomingClipEvent(int sessionId, ResponseObject_IncomingClipInfo clipInfo) {
        switch (clipInfo.mEvent) {
            case 2: // prepared
            case 16: // playable
                screen.isPrepared = true;
                break;
            case 3: // playing
                screen.progressBar.setVisibility(View.GONE);
                screen.playImageView.setVisibility(View.GONE);
                screen.thumbnailImageView.setVisibility(View.GONE);
                // playerView is checked for null, unlike the other views, which are used without a
                // check.
                if (screen.playerView != null) {
                    screen.playerView.setVisibility(View.VISIBLE);
                }
                break;
            case 6: // paused
                screen.playImageView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Event codes below 100 go with kind 0, and codes of 100 and up with kind 1; for example,
        // event 3 is passed as (0, 3).
        screen.onHandheldEvent(clipInfo.mEvent < 100 ? 0 : 1, clipInfo.mEvent);
    }
}
