/*
 * Shows the discover-tips layout either as a floating dialog or embedded full-size in an activity,
 * and closes it the matching way when tapped. One dialogStyle flag decides both the layout
 * parameters in onCreateView and whether onClick dismisses the dialog or pops the activity's back
 * stack.
 */
package com.ixbeto.glideapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;

public class GladosDiscoverTipsFragment
        extends DialogFragment
        implements View.OnClickListener {

    /**
     * Taken from GlideApplication.isDialogMode() in onCreate, and forced to true by show() and
     * onCreateDialog.
     */
    private boolean dialogStyle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogStyle = GlideApplication.isDialogMode();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        this.dialogStyle = true;
        super.show(manager, tag);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = inflater.inflate(R.layout.glados_discover_layout, container, false);

        // When embedded, the root fills its parent on both axes.
        if (!this.dialogStyle)
            result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The whole root view is a tap target, as well as the cancel button.
        result.setOnClickListener(this);
        return result;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View button = view.findViewById(R.id.cancel);
        button.setOnClickListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A dialog is only created when the fragment is shown as a dialog, so keep the flag in step.
        this.dialogStyle = true;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (this.dialogStyle)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The way of closing must match the way of showing: a dialog is dismissed, while an
        // embedded fragment is popped from the back stack.
        if (this.dialogStyle)
            dismiss();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }
}
