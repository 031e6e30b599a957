/*
 * Defines what the video-message screen exposes to the broadcasting code. This covers the preview
 * container and its size, the start-preview and start-broadcast controls, and broadcaster state
 * and upload progress callbacks. It also covers the path of a recorded clip: clip details are
 * received, sent or cancelled, and uploads are tracked by uuid in a waiting list.
 */
package com.ixbeto.glideapp.interfaces;

import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

/**
 * A screen that records and sends video messages: its preview, its broadcast controls and the
 * clips it sends.
 */
public interface VideoMessageSenderInterface {

    void onBroadcasterState(int state);

    RelativeLayout getPreviewContainer();

    Point getPreviewSize();

    void onUploadProgress(int progressPercent);

    void setOnStartPreviewClick(View.OnClickListener listener);

    void setStartPreviewBtnState(int state);

    View getStartBroadcastBtn();

    VideoMessageSenderInterface getVideoMessageSender();

    boolean onKeyDown(int keyCode);

    void sendVideoMessage(ResponseObject_ClipDetails clipDetails);

    void addToWaitingList(String videoUploadUuid);

    /**
     * Returns a boolean, so a caller can tell whether the uuid was in the waiting list.
     */
    boolean removeFromWaitingList(String videoUploadUuid);

    void onClipDetailsReceived(ResponseObject_ClipDetails clipDetails);

    boolean cancelMessageSending(ResponseObject_ClipDetails clipDetails);
}
