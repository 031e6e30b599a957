/*
 * Collects the code sent by SMS and hands it to the hosting activity, which must implement
 * LoginSequence. The verify button and the keyboard's Done action both go through submitTypedCode,
 * which rejects empty input before calling verifyCode. verifyCode locks the screen and shows
 * progress, then gives submitCode a callback that, if run, unlocks the screen on the UI thread
 * with a rejection message. Views exist only after onViewCreated, so every public method checks
 * codeInput for null before touching them, and setPhoneNumber can be called before or after the
 * view is built.
 */
package com.ixbeto.glideapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.LoginSequence;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Registration step after the number: the code sent by SMS (typed, or read automatically) is
 * submitted to the host (a LoginSequence) for validation.
 */
public class RegistrationSMSverificationFragment extends Fragment {

    /**
     * Tag passed to Utils.log in verifyCode.
     */
    private static final String TAG = "RegistrationSMSverificationFragment";

    /**
     * Number the code was sent to; while null the screen shows the generic "code sent" text and
     * the resend link does nothing.
     */
    private Phonenumber.PhoneNumber phoneNumber;

    private TextView phoneNumberView;
    private EditText codeInput;
    private TextView errorView;
    private ProgressBar progress;
    private Button verifyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_sms_verification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phoneNumberView = (TextView) view.findViewById(R.id.sms_phone_number);
        codeInput = (EditText) view.findViewById(R.id.sms_code_input);
        errorView = (TextView) view.findViewById(R.id.sms_error);
        progress = (ProgressBar) view.findViewById(R.id.sms_progress);
        verifyButton = (Button) view.findViewById(R.id.sms_verify_button);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTypedCode();
            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false for any other action leaves it to
                // the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitTypedCode();
                    return true;
                }
                return false;
            }
        });
        // asks for a new code by SMS
        view.findViewById(R.id.sms_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend needs a number. resetState runs first so the old typed code and any error
                // are cleared before a new code is requested.
                if (phoneNumber != null) {
                    resetState();
                    ((LoginSequence) getActivity()).submitNumber(phoneNumber, true);
                }
            }
        });
        // back to the number entry
        view.findViewById(R.id.sms_change_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginSequence) getActivity()).showNextStep();
            }
        });

        // Covers setPhoneNumber having been called before the view existed, when showPhoneNumber
        // returned early.
        showPhoneNumber();
        resetState();
    }

    private void submitTypedCode() {
        // Trimmed, so input made only of spaces counts as missing.
        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            errorView.setText(R.string.sms_code_missing);
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // A typed code is never automatic, carries an empty token and always uses method 1.
        verifyCode(false, code, "", 1);
    }

    public void setPhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
        showPhoneNumber();
    }

    private void showPhoneNumber() {
        if (phoneNumberView == null) {
            return;
        }
        if (phoneNumber == null) {
            phoneNumberView.setText(R.string.sms_code_sent_generic);
        } else {
            // The number is shown in international format, with its country code.
            String number = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            phoneNumberView.setText(getString(R.string.sms_code_sent_to, number));
        }
    }

    /**
     * Sends the code to the server through the host. The screen waits until the host answers; a
     * rejected code lets the user try again.
     *
     * @param automatic the code was read from the SMS (or the flash call) rather than typed
     * @param method    1 for a code from an SMS, 2 for a flash call
     */
    public void verifyCode(boolean automatic, String code, String token, int method) {
        Utils.log(TAG, "verifyCode automatic=" + automatic + " method=" + method, 1);
        // Before onViewCreated there are no views to update, but the code is still submitted to
        // the host.
        if (codeInput != null) {
            // Only a code read automatically from an SMS is written into the field; a flash-call
            // code is submitted without being shown.
            if (automatic && method == 1) {
                codeInput.setText(code);
            }
            errorView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            verifyButton.setEnabled(false);
            codeInput.setEnabled(false);
        }
        ((LoginSequence) getActivity()).submitCode(code, method, token, new Runnable() {
            @Override
            public void run() {
                // The callback may run off the main thread and after the fragment has been
                // detached, so it checks for the activity before posting to the UI thread.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed while the host was answering.
                        if (codeInput == null) {
                            return;
                        }
                        // resetState also empties the field, so after a rejection the user types
                        // the code again from scratch.
                        resetState();
                        errorView.setText(R.string.sms_code_rejected);
                        errorView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    public void focusCodeInput() {
        if (codeInput == null) {
            return;
        }
        codeInput.requestFocus();
        // The keyboard is requested from the activity's input method service; SHOW_IMPLICIT asks
        // for it without forcing it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void clearCodeInput() {
        if (codeInput != null) {
            codeInput.setText("");
        }
    }

    /**
     * Ready for a new code: input and button enabled, no progress and no error.
     */
    public void resetState() {
        // Before onViewCreated there is nothing to reset.
        if (codeInput == null) {
            return;
        }
        codeInput.setEnabled(true);
        codeInput.setText("");
        verifyButton.setEnabled(true);
        progress.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }
}
