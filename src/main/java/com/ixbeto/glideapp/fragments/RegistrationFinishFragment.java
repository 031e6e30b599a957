/*
 * Inflates the registration-finish layout through an inflater cloned onto a ContextThemeWrapper
 * with AppTheme_Registration, so its views take that theme whatever theme the host activity uses.
 */
package com.ixbeto.glideapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.R;

public class RegistrationFinishFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity is non-null here, since onCreateView runs only while the fragment is
        // attached.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Registration);

        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = localInflater.inflate(R.layout.fragment_registration_finish, container, false);

        return rootView;
    }
}
