/*
 * Shows a message as a dialog fragment built from string and boolean arguments in its Bundle.
 * onCreateDialog copies the arguments into fields and builds either an alert with up to three
 * buttons or a tappable top bar. onClick and the top-bar tap read those fields to decide whether
 * to open a URL before dismissing. The Activity captured in onAttach builds the dialog and starts
 * URL intents, so the fragment must be attached before either of them runs.
 */
package com.ixbeto.glideapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;

public class SystemInfoAlert extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Each button group pairs a label, a URL and a flag; a button is added only when its label is
     * non-null, and its URL is opened only when the flag is false.
     */
    private String positiveText;
    private String positiveAction;
    private boolean positiveIsBackground;

    private String negativeText;
    private String negativeAction;
    private boolean negativeIsBackground;

    private String neutralText;
    private String neutralAction;
    private boolean neutralIsBackground;

    private String message;
    private String alertTitle;
    private boolean isCancellable;

    private boolean isAlert;
    /**
     * The top bar uses the opposite sense: its URL opens only when this flag is true.
     */
    boolean topBarIsBackground;

    String topBarUrl;
    /**
     * Set in onAttach; both onCreateDialog and openUrl depend on it.
     */
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = null;
        final Bundle args = getArguments();

        // With no arguments or an empty Bundle, nothing is built and null is returned.
        if (args != null && !args.isEmpty()) {
            /**
             *  get all args from the bundle
             *  and construct the alert from them.
             */
            try {
                // Missing keys read as null strings and false booleans. An absent IS_ALERT
                // therefore selects the top-bar form, and an absent IS_CANCELLABLE makes the
                // dialog non-cancelable.
                positiveText = args.getString("POSITIVE_TEXT");
                positiveAction = args.getString("POSITIVE_ACTION");
                positiveIsBackground = args.getBoolean("POSITIVE_IS_BACKGROUND");

                negativeText = args.getString("NEGATIVE_TEXT");
                negativeAction = args.getString("NEGATIVE_ACTION");
                negativeIsBackground = args.getBoolean("NEGATIVE_IS_BACKGROUND");

                neutralText = args.getString("NEUTRAL_TEXT");
                neutralAction = args.getString("NEUTRAL_ACTION");
                neutralIsBackground = args.getBoolean("NEUTRAL_IS_BACKGROUND");

                isAlert = args.getBoolean("IS_ALERT");
                message = args.getString("MESSAGE");

                topBarUrl = args.getString("TOP_BAR_URL");
                topBarIsBackground = args.getBoolean("IS_TOP_BAR_BACKGROUND");

                alertTitle = args.getString("ALERT_TITLE");
                isCancellable = args.getBoolean("IS_CANCELLABLE");
            } catch (Exception e) {
                // On failure the fields keep whatever they already held, and building continues
                // with them.
                Utils.log("SystemInfoAlert", "Something went wrong here? \n" + Log.getStackTraceString(e), 4);
            }
            GlideDialogBuilder builder = new GlideDialogBuilder(context);
            builder.setTitle(null).setCancelable(false);
            // The flag is applied to both the builder and the fragment, because a DialogFragment
            // imposes its own cancelable setting on its dialog.
            builder.setCancelable(isCancellable);

            setCancelable(isCancellable);
            if (isAlert) {
                // Only the alert form shows the launcher icon, a title and buttons.
                builder.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));

                if (message != null) {
                    builder.setMessage(message);
                }
                if (alertTitle != null) {
                    builder.setTitle(alertTitle);
                }

                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, this);
                }

                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, this);
                }

                if (neutralText != null) {
                    builder.setNeutralButton(neutralText, this);
                }
                dialog = builder.create();
            } else {

                // The bar's close button is hidden, and the whole bar becomes the tap target.
                View topBarView = LayoutInflater.from(context).inflate(R.layout.top_system_info_bar, null, false);
                ((ImageButton) topBarView.findViewById(R.id.top_bar_close_button)).setVisibility(View.INVISIBLE);
                TextView topBarTxt = ((TextView) topBarView.findViewById(R.id.top_bar_at_glide_detail));
                topBarTxt.setText(message);
                topBarTxt.setGravity(Gravity.CENTER);
                topBarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (topBarIsBackground) {
                            openUrl(topBarUrl);
                        }
                        dismiss();
                    }
                });
                builder.setView(topBarView);
                dialog = builder.create();

            }
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other value of which, such as a list item index, reaches only the cancelable check
        // below.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (!positiveIsBackground) {
                    openUrl(positiveAction);
                }
                dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (!negativeIsBackground) {
                    openUrl(negativeAction);
                }
                dismiss();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                if (!neutralIsBackground) {
                    openUrl(neutralAction);
                }
                dismiss();
                break;
        }
        if(isCancellable){
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Besides closing the dialog, this removes the fragment in its own transaction so that it
        // does not stay in the fragment manager.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Opens the given url with an ACTION_VIEW intent.
     *
     * @param url
     */
    public final void openUrl(String url) {
        try {
            // A null or unparsable URL, or a URL that no activity can handle, ends in the catch
            // block and is logged instead of propagating.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            Utils.log("SystemInfoAlert", Log.getStackTraceString(e), 5);
        }
    }
}
