/*
 * Static helpers behind a chat message's actions, each called with the Activity that shows the
 * message. Delete confirms in a dialog, then goes through the open chat's HistoryAdapter or, with
 * no chat open, writes to the database. Retry saves the message as SENDING and resends it off the
 * main thread, and hands it to the backlog when no request can be built. Every share path builds
 * an intent and ends in startShare, which tries a named app before the chooser. Video and voice
 * shares take two steps: share stores the static pendingShare and starts an export, and
 * onMediaExported uses it up to send the MP4.
 */
package com.ixbeto.glideapp.chatHistory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.ixbeto.glideapp.FacebookActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.HistoryAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.AppIndexService;
import com.ixbeto.glideapp.managers.BacklogService;
import com.ixbeto.glideapp.managers.FVMExportManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.HistoryQuickAction;
import com.ixbeto.glideapp.ui.Snackbar;

/**
 * Actions on one chat message: delete, retry, share (as a link, or as an exported MP4 for video
 * and voice messages), send by text message, email, Facebook.
 */
public class HistoryUtils {

    private static final String TAG = "HistoryUtils";
    /**
     * Used by shareToFacebook when the activity is not a FacebookActivity; if this app is not
     * installed, startShare falls back to the chooser.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * Share asked for a video or voice message: it is exported first and onMediaExported shares the
     * file. Null when the export is a plain save to the gallery.
     */
    private static PendingShare pendingShare;

    /**
     * Records which message's export should turn into a share, and with which app; a null
     * targetPackage means the chooser.
     */
    private static final class PendingShare {
        final String messageId;
        final String targetPackage;

        PendingShare(String messageId, String targetPackage) {
            this.messageId = messageId;
            this.targetPackage = targetPackage;
        }
    }

    /**
     * Runs the work on AsyncTask's shared pool, keeping database and network calls off the calling
     * UI thread; tasks may run in parallel, in no fixed order.
     */
    public static void runInBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * Asks, then removes the message from the open chat (or marks it deleted in the database when
     * no chat shows it).
     */
    public static void deleteMessage(final Activity activity, final GlideMessage message) {
        // A finishing activity can't show the dialog, so the call returns without effect.
        if (activity == null || activity.isFinishing() || message == null) {
            return;
        }
        GlideDialogBuilder builder = new GlideDialogBuilder(activity);
        builder.setTitle(R.string.history_delete_title);
        builder.setMessage(R.string.history_delete_message);
        builder.setNegativeButton(R.string.history_action_cancel, null);
        builder.setPositiveButton(R.string.history_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The adapter is looked up when the user confirms, not when the dialog opens, so a
                // chat closed in between falls to the database branch.
                HistoryAdapter adapter = VideoManager.getInstance().getWalkieTalkieFragment() != null
                        ? VideoManager.getInstance().getWalkieTalkieFragment().getHistoryAdapter() : null;
                if (adapter != null) {
                    adapter.removeMessage(message);
                    adapter.deleteMessage(message);
                } else {
                    runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Only this database-only path is moved to a background thread; the
                            // adapter calls above run on the click's thread.
                            Diablo1DatabaseHelper.getInstance().setMessageState(message, 1);
                        }
                    });
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sends a failed message again, or fetches a media message whose download failed again.
     */
    public static void retryMessage(Activity activity, final GlideMessage message) {
        if (message == null) {
            return;
        }
        // A message that can be neither resent nor fetched again only gets refresh(); its status
        // is not changed.
        if (!message.canResend() && !message.canRetry()) {
            message.refresh();
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Stays empty when the thread is missing or untitled, so resendMessage never gets
                // a null name.
                String threadName = "";
                GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(message.getThreadId());
                if (thread != null && thread.getDisplayTitle() != null) {
                    threadName = thread.getDisplayTitle();
                }
                // SENDING is saved before the request is built; if building fails, the status is
                // moved on to READY_TO_SEND below.
                message.setStatus(Diablo1DatabaseHelper.Status.SENDING);
                Diablo1DatabaseHelper.getInstance().updateMessage(message);
                if (GlideVolleyServer.getInstance().resendMessage(message, threadName) == null) {
                    // Left for the backlog, which resends messages that are ready to send.
                    Utils.log(TAG, "retryMessage() could not build the request for " + message.getMessageId(), 5);
                    message.setStatus(Diablo1DatabaseHelper.Status.READY_TO_SEND);
                    Diablo1DatabaseHelper.getInstance().updateMessage(message);
                    BacklogService.scheduleBacklog(BacklogService.Reason.MESSAGE_CREATION_FAILED);
                }
            }
        });
    }

    /**
     * Shares the message through the system chooser (a clip as an MP4 file).
     */
    public static void shareMessage(Activity activity, GlideMessage message) {
        // Passes a null target straight to share, so this overload never opens the share menu of
        // the three-argument one.
        share(activity, message, null);
    }

    /**
     * From a row's share control: a named app shares at once; the share button (no app) offers the
     * share menu, HistoryQuickAction's ACTION_TYPE_SHARE (share, share on Facebook).
     *
     * @param targetPackage the app to share with, or null for the share menu
     */
    public static void shareMessage(Activity activity, GlideMessage message, String targetPackage) {
        // The menu opens only for a null target on a FragmentActivity; a plain Activity or a named
        // app goes straight to share.
        if (targetPackage == null && activity instanceof FragmentActivity && message != null) {
            Bundle args = new Bundle();
            args.putString("messageId", message.getMessageId());
            args.putString("ACTION_TYPE", "ACTION_TYPE_SHARE");
            HistoryQuickAction menu = new HistoryQuickAction();
            menu.setupWith(args, null);
            HistoryQuickAction.menuOpen = true;
            menu.show(((FragmentActivity) activity).getSupportFragmentManager(), "HistoryQuickAction");
            return;
        }
        share(activity, message, targetPackage);
    }

    private static void share(Activity activity, GlideMessage message, String targetPackage) {
        if (activity == null || message == null) {
            return;
        }
        // Only a video or voice message with a non-empty msg token is exported; without a token it
        // is shared as its link, like any other message.
        if ((message.isVideo() || message.isVoiceMessage()) && !TextUtils.isEmpty(message.getMsgToken())) {
            // The clip is exported to an MP4 first; onMediaExported shares the file.
            pendingShare = new PendingShare(message.getMessageId(), targetPackage);
            new FVMExportManager().fetchFvmFile(activity, message);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(message));
        startShare(activity, intent, targetPackage);
    }

    /**
     * Sends the message's link by text message.
     */
    public static void sendMessage(Activity activity, GlideMessage message) {
        if (activity == null || message == null) {
            return;
        }
        // smsto: with no recipient lets the messaging app ask for one; the text goes in the
        // sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", getShareText(message));
        startShare(activity, intent, null);
    }

    public static void emailMessage(Activity activity, GlideMessage message) {
        if (activity == null || message == null) {
            return;
        }
        // mailto: with ACTION_SENDTO limits matches to email apps; a null target sends startShare
        // to the chooser.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.history_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(message));
        startShare(activity, intent, null);
    }

    /**
     * @param link the link to share, or null for the message's own link
     */
    public static void shareToFacebook(Activity activity, GlideMessage message, String link) {
        if (activity == null || message == null) {
            return;
        }
        // Example: a null link on a media message that has a media URL shares that URL; otherwise
        // it shares the app index URL for the message id.
        String url = link != null ? link : getMessageLink(message);
        // A FacebookActivity shares the link itself; any other activity sends a text intent aimed
        // at the Facebook package.
        if (activity instanceof FacebookActivity) {
            ((FacebookActivity) activity).shareLink(url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startShare(activity, intent, FACEBOOK_PACKAGE);
    }

    /**
     * FVMExportManager's result: the clip is now an MP4 in the gallery. A pending share of that
     * message sends the file on; otherwise the user is told where it was saved.
     */
    public static void onMediaExported(Activity activity, GlideMessage message, Uri fileUri) {
        // Read once into a local, so the check and the clearing below act on the same pending
        // share.
        PendingShare share = pendingShare;
        // Only the export of the message that asked to be shared is sent on; an export of another
        // message leaves the pending share in place and is reported as a save.
        if (share != null && message != null && TextUtils.equals(share.messageId, message.getMessageId())) {
            // Cleared before the activity check, so a share whose screen has closed is dropped,
            // not kept for a later export.
            pendingShare = null;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // A voice message is sent as audio/mp4, anything else as video/mp4.
            intent.setType(message.isVoiceMessage() ? "audio/mp4" : "video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Grants the receiving app read access to fileUri, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startShare(activity, intent, share.targetPackage);
            return;
        }
        // The plain-save path; a null message gets the video text.
        Snackbar.make(activity, message != null && message.isVoiceMessage()
                ? R.string.history_saved_audio : R.string.history_saved_video, 2000L).show();
    }

    private static String getMessageLink(GlideMessage message) {
        // Media with a non-empty URL shares that URL; everything else, including media with no
        // URL, gets an app index URL of kind "message" built from the message id.
        if (message.isMedia() && !TextUtils.isEmpty(message.getMediaUrl())) {
            return message.getMediaUrl();
        }
        return AppIndexService.buildIndexUrl("message", message.getMessageId());
    }

    private static String getShareText(GlideMessage message) {
        // A text message shares its own text; when that text is empty, it falls back to the link.
        if ("text".equals(message.getType()) && !TextUtils.isEmpty(message.getText())) {
            return message.getText();
        }
        return getMessageLink(message);
    }

    /**
     * Opens the given app, or the chooser when there is none (or it isn't installed).
     */
    private static void startShare(Activity activity, Intent intent, String targetPackage) {
        // Example: a target that isn't installed makes startActivity throw
        // ActivityNotFoundException, which is logged, and the chooser then opens with the
        // untargeted intent.
        if (!TextUtils.isEmpty(targetPackage)) {
            // The package is set on a copy, so the chooser below still gets the original intent
            // with no package.
            Intent direct = new Intent(intent).setPackage(targetPackage);
            try {
                activity.startActivity(direct);
                return;
            } catch (ActivityNotFoundException e) {
                Utils.log(TAG, "share target not installed: " + targetPackage, 3);
            }
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.history_share_title)));
        } catch (ActivityNotFoundException e) {
            // When nothing can handle even the chooser, the user sees a short message and the app
            // does not crash.
            Snackbar.make(activity, R.string.history_share_failed, 2000L).show();
        }
    }
}
