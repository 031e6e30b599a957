/*
 * Builds AppCompat alert dialogs whose look is adjusted at the moment they appear. create
 * registers a show listener that hides the title divider, flattens any list, fixes the width, and
 * colors and upper-cases the buttons, then runs an optional callback. The color and the callback
 * are plain fields that are read only when the dialog shows. Setting them after create but before
 * show therefore still takes effect.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;

import java.util.Locale;

public class GlideDialogBuiler extends AlertDialog.Builder {

    /**
     * Button text color, which defaults to generic_main_color from the constructor.
     */
    protected int mColor;
    /**
     * Run last in the show listener, after all styling is done; when null, nothing runs.
     */
    protected Runnable showCallback;

    public final void setColor(int color) {
        mColor = color;
    }

    public final void setShowCallback(Runnable callback) {
        this.showCallback = callback;
    }

    public GlideDialogBuiler(Context context) {
        // Above Lollipop the AppCompat light alert theme is used. 0 keeps the default dialog theme.
        super(context, Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? R.style.Theme_AppCompat_Light_Dialog_Alert : 0);
        mColor = getContext().getResources().getColor(R.color.generic_main_color);
    }

    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                final Resources res = getContext().getResources();
                // The platform title divider is looked up by resource name at runtime; when no
                // such view is found, this step is skipped.
                int divider = res.getIdentifier("android:id/titleDivider", null, null);
                View dividerView = dialog.findViewById(divider);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }

                // Only list dialogs have a list view; its dividers are removed and 8dp of bottom
                // padding is added.
                if (dialog.getListView() != null) {
                    dialog.getListView().setDividerHeight(0);
                    dialog.getListView().setPadding(0, 0, 0, (int) Utils.dpToPx(8));
                }

                int dialogWidth = res.getDimensionPixelSize(R.dimen.dialog_fixed_width_major);
                // The width comes from a dimension resource, while the height wraps the content.
                dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null) {
                    btn.setTextColor(mColor);
                    // Labels are upper-cased in the default locale, so "Cancel" becomes "CANCEL".
                    btn.setText(((String) btn.getText()).toUpperCase(Locale.getDefault()));
                }
                btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setTextColor(mColor);
                    btn.setText(((String) btn.getText()).toUpperCase(Locale.getDefault()));
                }
                btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (btn != null) {
                    btn.setTextColor(mColor);
                    btn.setText(((String) btn.getText()).toUpperCase(Locale.getDefault()));
                }

                if (android.os.Build.VERSION.SDK_INT < 21) {
                    final int alertContentId = res.getIdentifier("android:id/customPanel", null, null);
                    View topPanel = dialog.findViewById(alertContentId);
                    if (topPanel != null) {
                        topPanel.setPadding(0, 0, 0, (int) Utils.dpToPx(10));
                    }
                }

                // The callback runs after the buttons exist and have been styled, so it can read
                // or change them.
                if (showCallback != null) {
                    showCallback.run();
                }
            }
        });
        return dialog;
    }
}
