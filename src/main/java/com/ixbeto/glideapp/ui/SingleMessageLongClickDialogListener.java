/*
 * Handles item clicks on the dialog built from SingleMessageLongClickDialog and picks an action on
 * dialog.message by the clicked item's index. Index 0 deletes the message through HistoryUtils.
 * Index 1 asks the broadcast activity's chat fragment to edit it, but only when both exist. Index
 * 2 begins building an email report about the message. The constructor does not set the dialog
 * field, so it must be assigned before any click arrives.
 */
package com.ixbeto.glideapp.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.managers.VideoManager;

import app.log.StringHelper;

class SingleMessageLongClickDialogListener implements DialogInterface.OnClickListener {

    SingleMessageLongClickDialog dialog;

    public SingleMessageLongClickDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        switch (index) {
            case 0:
                HistoryUtils.deleteMessage(dialog.getActivity(), dialog.message);
                break;
            case 1:
                if (VideoManager.getInstance().getBroadcastActivity() != null && VideoManager.getInstance().getBroadcastActivity().getChatFragment() != null) {
                    VideoManager.getInstance().getBroadcastActivity().getChatFragment().editMessage(dialog.message);
                }
                break;
            case 2:

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Report a Glide.");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});
                StringHelper.startBuilder("\n\n\n\n\n\n\n\n\n\nreporting glider: ")
                        .append(GlideApplication.getInstance().getUserName())
                        .append(" (")
                        .append(GlideApplication.getMyUserId())
                        .append(")\nreported message: ");
                throw null;
        }
        // Reached after cases 0 and 1 and for any other index, and closes the dialog once the
        // action has run.
        dialogInterface.dismiss();
    }
}
