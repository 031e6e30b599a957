/*
 * Lets a user who signed in without a phone number either continue to the phone steps through the
 * host's LoginSequence.showNextStep, or skip them. Skipping restarts the host
 * RegistrationActivity's Firebase sign-in with the stored token. The host passes the token and
 * account through setAuthData, which may run before or after the view exists.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.auth.RegistrationActivity;
import com.ixbeto.glideapp.interfaces.LoginSequence;

/**
 * Shown after a sign-in that brought no phone number: suggests adding and verifying one (which
 * links an existing profile of that number), or going on without it.
 */
public class AuthPhoneNumberFragment extends Fragment {

    private String idToken;
    private String email;
    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = (TextView) view.findViewById(R.id.auth_phone_message);
        // The host activity must implement LoginSequence for this cast to work.
        view.findViewById(R.id.auth_phone_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginSequence) getActivity()).showNextStep();
            }
        });
        // Skipping passes whatever token setAuthData stored, which is null if it was never called;
        // the host must be a RegistrationActivity.
        view.findViewById(R.id.auth_phone_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegistrationActivity) getActivity()).restartFirebaseAuth(idToken);
            }
        });
        showMessage();
    }

    /**
     * @param idToken the sign-in token, used when the user goes on without a phone number
     * @param email   the signed-in account, shown to the user
     */
    public void setAuthData(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
        showMessage();
    }

    private void showMessage() {
        // Called from both onViewCreated and setAuthData, so whichever runs last shows the text;
        // before the view exists the values are only stored.
        if (messageView == null) {
            return;
        }
        // A null or empty email shows the generic text rather than formatting the account into the
        // message.
        if (TextUtils.isEmpty(email)) {
            messageView.setText(R.string.auth_phone_message_generic);
        } else {
            messageView.setText(getString(R.string.auth_phone_message, email));
        }
    }
}
