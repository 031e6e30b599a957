/*
 * Shows a dialog listing actions for one chat message and carries out the one tapped. onCreate
 * reads the "messageId" and "ACTION_TYPE" arguments supplied through setupWith and loads the
 * message from Diablo1DatabaseHelper; onCreateDialog resolves every label from string resources
 * and builds the item list from the action type and the message's state. A tap passes the chosen
 * label to onActionSelected, which picks the action by string equality. The showing flag and the
 * static menuOpen are reset, and the anchor view re-enabled, on dismiss, cancel, dismissal and
 * view destruction.
 */
package com.ixbeto.glideapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideDevUtils;
import com.ixbeto.glideapp.Utils.HistoryAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.dialogs.DialogUserInput;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dialog listing the actions available for a chat history message
 */
@SuppressLint("NewApi")
public class HistoryQuickAction extends DialogFragment {

    /**
     * The labels are filled in onCreateDialog and compared by text in onActionSelected, so they
     * must be set before any item can be handled.
     */
    String shareLabel;
    String facebookLabel;
    String reportLabel;
    String deleteLabel;
    String removeLabel;
    String copyLabel;
    String actionType = null;
    private String downloadLabel;
    private String resendLabel;
    private String retryLabel;
    /**
     * Held weakly, so the dialog does not keep the anchor view alive; enableAnchor does nothing
     * once the view has been collected.
     */
    private WeakReference<View> anchorView;

    private boolean showing;
    private void enableAnchor(){

        View v;
        if(anchorView != null && (v = anchorView.get()) != null){
            v.setEnabled(true);
        }
    }

    /**
     * Static and volatile, so one value is shared by all instances and seen across threads; this
     * class only ever clears it.
     */
    public static volatile boolean menuOpen;

    /**
     * Branches are tested in order with equals, so if two labels ever had the same text the
     * earlier branch would win.
     */
    protected void onActionSelected(String item) {
        if (item.equals(reportLabel)) {
            GlideMessage m = message;
            if (GlideDevUtils.isDevModeEnabled()) {
                Utils.log("HistoryUtils", "reporting:" + m, 5);
            }
            DialogUserInput.reportMessage(m);
        } else if (item.equals(removeLabel)) {
            // if we're in a live chat, remove the object there too
            GlideMessage m = message;
            // With a live fragment adapter the message is removed from its list and deleted
            // through it; otherwise only its stored state is set to 1.
            if (VideoManager.getInstance().getWalkieTalkieFragment() != null) {
                HistoryAdapter a = VideoManager.getInstance().getWalkieTalkieFragment().getHistoryAdapter();
                if (a != null) {
                    a.removeMessage(m);
                    a.deleteMessage(m);
                }
                else {
                    Diablo1DatabaseHelper.getInstance().setMessageState(m, 1);
                }
            } else {
                Diablo1DatabaseHelper.getInstance().setMessageState(m, 1);
            }

        } else if (item.equals(facebookLabel)) {
            // An app event with content id "share" is logged before the share starts.
            Bundle params = new Bundle();
            params.putString("fb_content_id", "share");
            AppEventsLogger.newLogger(getActivity()).logEvent("fb_mobile_spent_credits", 1.0, params);
            HistoryUtils.shareToFacebook(getActivity(), message, null);
        } else if (item.equals(shareLabel)) {
            HistoryUtils.shareMessage(getActivity(), message);
        } else if (item.equals(deleteLabel)) {
            HistoryUtils.deleteMessage(getActivity(), message);
        } else if (item.equals(copyLabel)) {
            Context context = getActivity();
            GlideMessage m = message;
            // getSystemService may return null, and then the copy is only logged and nothing
            // reaches the clipboard.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                Utils.log("HistoryUtils", "CLIPBOARD_SERVICE is null", 5);
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("text label", m.getText()));
            }
        }
        else if(item.equals(downloadLabel) || item.equals(resendLabel) || item.equals(retryLabel)){
            // Download, resend and retry all go through the same retry call.
            HistoryUtils.retryMessage(getActivity(), message);
        }
    }

    private GlideMessage message;
    private String messageId;

    public interface onLongClick {
    }

    private int dialogHeight;


    public boolean isShowing() {
        return this.showing;
    }

    /**
     * Must be called before the fragment is shown, because onCreate reads these arguments.
     */
    public void setupWith(Bundle args, WeakReference<View> anchor) {
        this.anchorView = anchor;
        super.setArguments(args);
    }

    @Override
    public void dismiss() {
        // The flags are reset before super.dismiss; the explicit remove uses
        // commitAllowingStateLoss, so it still commits after the activity state has been saved.
        enableAnchor();
        menuOpen = false;

        super.dismiss();
        showing = false;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Three quarters of the display height, for example 1440 px on a 1920 px display.
        dialogHeight = (int) (0.75 * metrics.heightPixels);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        enableAnchor();
        showing = false;
        menuOpen = false;
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments, messageId stays null, no message is loaded and actionType becomes an
        // empty string.
        this.messageId = b == null ? null : b.getString("messageId");
        if (this.messageId != null) {
            this.message = Diablo1DatabaseHelper.getInstance().getMessageById(messageId);
        }
        actionType = (b != null && b.getString("ACTION_TYPE") != null) ? b.getString("ACTION_TYPE") : "";
        // The same theme id is applied to the dialog builder's context in onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, 2131886377);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        shareLabel = getString(2131821396);
        facebookLabel = getString(2131821395);
        reportLabel = getString(2131821384);
        deleteLabel = getString(2131821382);
        removeLabel = getString(2131821383);
        copyLabel = getString(2131821368);
        downloadLabel = getString(2131821388);
        resendLabel = getString(2131821389);
        retryLabel = getString(2131821387);

        GlideDialogBuilder builder = new GlideDialogBuilder(new ContextThemeWrapper(getActivity(), 2131886377));
        ArrayList<String> list = new ArrayList<String>();
        // Share mode lists shareLabel, plus facebookLabel when a media message has a URL or the
        // message type is video. Otherwise at most one of download, resend or retry is added, in
        // that priority, followed by report and then either delete for own messages or remove for
        // others with a negative status.
        if (actionType.equals("ACTION_TYPE_SHARE")) {
            list.add(shareLabel);
            boolean showLink = false;
            if(message.isMedia()){
                showLink = !TextUtils.isEmpty(message.getMediaUrl());
            }
            else if(message.getType().equals("video")){
                showLink = true;
            }
            if (showLink) {
                list.add(facebookLabel);
            }
        } else {
            // resend, retry, download
            if(message.isMedia() && !TextUtils.isEmpty(message.getMediaUrl())){
                list.add(downloadLabel);
            }
            else
            if(message.canResend()){
                list.add(resendLabel);
            }
            else
            if(message.canRetry()){
                list.add(retryLabel);

            }

            if (message.isOwnMessage()) {
                list.add(reportLabel);
                list.add(deleteLabel);
            } else {
                list.add(reportLabel);
                if(message.getStatus() < 0){
                    list.add(removeLabel);
                }
            }
        }

        // Text messages get a copy entry, except in share mode.
        if (message.getType().equals("text") && !actionType.equals("ACTION_TYPE_SHARE")) {
            list.add(copyLabel);
        }
        // Unsynced messages lose remove, facebook, share and delete, and List.remove with an
        // absent label is a no-op; an unsynced media message with a URL in share mode therefore
        // ends up with an empty list.
        if(!message.isSynced()){
            list.remove(removeLabel);
            list.remove(facebookLabel);
            list.remove(shareLabel);
            list.remove(deleteLabel);
        }

        // For an unrecoverable message, one of resend, retry or download is removed, chosen in the
        // order canResend, canRetry, isMedia.
        if(!message.isRecoverable()){
            if(message.canResend()){
                list.remove(resendLabel);
            }
            else if(message.canRetry()){
                list.remove(retryLabel);
            } else if(message.isMedia()){
                list.remove(downloadLabel);
            }
        }



        // The final array lets the click listener map the tapped index back to its label.
        final String items[] = new String[list.size()];
        list.toArray(items);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onActionSelected(items[which]);
            }
        });

        if (actionType.equals("ACTION_TYPE_SHARE")) {
            builder.setTitle(2131821399);
        }

        Dialog dialog = builder.create();
        // A touch outside cancels the dialog, which runs onCancel and resets the flags.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        enableAnchor();
        showing = false;
        menuOpen = false;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        enableAnchor();
        showing = false;
        menuOpen = false;
        super.onDismiss(dialog);

    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // showing is set before super.show, so isShowing is already true while the fragment is
        // being added.
        showing = true;
        super.show(manager, tag);
    }


}
