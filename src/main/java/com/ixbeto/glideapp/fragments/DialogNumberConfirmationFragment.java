/*
 * Shows a confirmation dialog with a phone number in national format and asks whether it is right.
 * newInstance stores the number as a serializable argument, onCreate reads it back, and onAttach
 * keeps the host activity as a LoginSequence. onCreateDialog picks the button labels and the
 * prompt from libphonenumber's validity check. The positive button calls onSequenceReset and the
 * negative one just closes the dialog. Both buttons are recoloured once the dialog is shown.
 */
package com.ixbeto.glideapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.LoginSequence;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class DialogNumberConfirmationFragment extends DialogFragment{

    /**
     * Read from the arguments in onCreate, so it is restored when the fragment is recreated.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    private LoginSequence loginListener;
    
    @NonNull
    public static DialogNumberConfirmationFragment newInstance(@NonNull Phonenumber.PhoneNumber phoneNumber) {
        Utils.log("DialogNumberConfirmationFragment", "DialogConfirmation fragment instantiate", 2);
        DialogNumberConfirmationFragment fragment = new DialogNumberConfirmationFragment();
        Bundle args = new Bundle();
        args.putSerializable("phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement LoginSequence, or attaching throws ClassCastException.
        loginListener = (LoginSequence) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        phoneNumber = (Phonenumber.PhoneNumber) args.getSerializable("phone_number");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation_number, null, false);
        
        String nationalFormatNumber;
        try {
            // NATIONAL format leaves out the country calling code and uses the region's own
            // grouping.
            nationalFormatNumber = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (Exception e) {
            Utils.log("DialogNumberConfirmationFragment", "something the frick is wrong here.... let's not be a nerd and crash.. let's try and be cool."+ Log.getStackTraceString(e), 4);
            // On any formatting failure the text falls back to SharedVariables.lookupContactName
            // instead of crashing.
            nationalFormatNumber = SharedVariables.lookupContactName();
        }
    
        TextView txtNumber = (TextView) view.findViewById(R.id.txtConfirmationNumber);
        txtNumber.setText(nationalFormatNumber);
        int btnTextRes;
        int cancelTextRes;
    
        // isValidNumber checks the number's length and prefix against its region. An invalid
        // number gets other labels and a different question, and the variable instructions are
        // hidden.
        if (PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
            btnTextRes = R.string.correct;
            cancelTextRes = R.string.wrong;
        } else {
            btnTextRes = R.string.na;
            cancelTextRes = R.string.wrong2;
            TextView txt = (TextView) view.findViewById(R.id.txtQuestion);
            txt.setText(R.string.invalid_number_code_na);
            view.findViewById(R.id.variable_instructions).setVisibility(View.GONE);
        }
        // The builder gets the activity wrapped in the Theme_Tango style.
        GlideDialogBuilder glideDialogBuilder = new GlideDialogBuilder(new ContextThemeWrapper(getActivity(), R.style.Theme_Tango));
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button uses this same listener whichever label it shows.
                loginListener.onSequenceReset();
            }
        };
        
        glideDialogBuilder.setPositiveButton(btnTextRes, listener);
        // With no listener, the negative button only dismisses the dialog.
        glideDialogBuilder.setNegativeButton(cancelTextRes, null);
        
        glideDialogBuilder.setView(view);
        
        final AlertDialog alertDialog = glideDialogBuilder.create();
        // The buttons exist only after the dialog is shown, so they are recoloured in the show
        // listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, and the
                // colour is read from the application's resources.
                alertDialog.getButton(-1).setTextColor(GlideApplication.instance.getResources().getColor(R.color.tango_blue));
                alertDialog.getButton(-2).setTextColor(GlideApplication.instance.getResources().getColor(R.color.tango_blue));
            }
        });
        
        
        return  alertDialog;
    }
}
