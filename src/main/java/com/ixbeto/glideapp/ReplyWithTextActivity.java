/*
 * Sends a text reply to a thread and then shows the platform confirmation animation for the
 * outcome. The thread id, the text and a notification id come from the launching intent. When no
 * text is given, the remote-input voice reply stored under "extra_voice_reply" is used instead.
 * The animation type and message are written into that same intent before super.onCreate, which is
 * where the confirmation screen reads them.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import android.support.wearable.activity.ConfirmationActivity;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.model.GlideConnection;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;

public class ReplyWithTextActivity extends ConfirmationActivity {

    private static final String TAG = ReplyWithTextActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int confirmationAnimType;
        String confirmationMessage;

        Intent intent = getIntent();

        String threadId = intent.getStringExtra("extra_thread_id");
        String textToSend = intent.getStringExtra("extra_text_to_send");

        // -1 means there is no notification to cancel.
        int requestCode = intent.getIntExtra("extra_request_code", -1);

        if (TextUtils.isEmpty(textToSend)) {
            // get the remote input (voice transcribed from wear device)
            Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());
            if (remoteInput != null) {
                CharSequence reply = remoteInput.getCharSequence("extra_voice_reply");
                textToSend = reply.toString();
            }
        }

        // Success here only means the send was handed to SendGlideMsgIntentService. No delivery
        // result is awaited.
        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(textToSend) ||
                !GlideConnection.getInstance().isConnected()) {
            Log.e(TAG, "Error! can't reply with text since node isn't connected!");
            confirmationAnimType = ConfirmationActivity.FAILURE_ANIMATION;
            confirmationMessage = getString(R.string.msg_sending_failed);
        } else {
            SendGlideMsgIntentService.sendTextMessage(threadId, textToSend);
            confirmationAnimType = ConfirmationActivity.SUCCESS_ANIMATION;
            confirmationMessage = getString(R.string.msg_sent);
            if (requestCode != -1) {
                // The request code is used as the notification id, so the notification this reply
                // came from is removed once a send is queued.
                NotificationManagerCompat.from(this).cancel(requestCode);
            }
        }

        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, confirmationAnimType);
        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, confirmationMessage);

        super.onCreate(savedInstanceState);
    }

}
