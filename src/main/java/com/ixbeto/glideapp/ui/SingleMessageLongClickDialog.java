/*
 * DialogFragment holding a GlideMessage that SingleMessageLongClickDialogListener reads. Its
 * dismiss also removes the fragment from its FragmentManager in a separately committed
 * transaction.
 */
package com.ixbeto.glideapp.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixbeto.glideapp.model.GlideMessage;

public class SingleMessageLongClickDialog extends DialogFragment {

    GlideMessage message ;

    @Override
    public void dismiss() {
        super.dismiss();
        // The fragment must still be attached here, or getFragmentManager yields nothing to begin
        // a transaction on.
        FragmentManager fm = getFragmentManager() ;
        FragmentTransaction ft = fm.beginTransaction() ;
        ft.remove(this) ;
        ft.commit() ;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GlideDialogBuilder glideDialogBuilder = new GlideDialogBuilder(getActivity()) ;
        throw null;
    }

}
