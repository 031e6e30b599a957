/*
 * Collects a country code and a national number and parses them with libphonenumber. On success it
 * records that the terms were accepted, saves the number in E.164 form with its region, hides the
 * keyboard and passes the parsed number to the host through LoginSequence.onNumberChosen. The Next
 * button and the keyboard's Done or Next action run the same check. On view creation the fields
 * are filled from the previously saved number or the device's country, and then resetState clears
 * or reports the last request's failure. The host activity must implement LoginSequence.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.LoginSequence;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * First registration step: the user enters the phone number (country code and number). A valid
 * entry is handed to the host (a LoginSequence) for confirmation.
 */
public class RegistrationPhoneNumberFragment extends Fragment {

    private static final String TAG = "RegistrationPhoneNumberFragment";

    /** Set when the last validation request failed; the next resetState tells the user. */
    public static boolean lastRequestFailed = false;

    private EditText countryCodeInput;
    private EditText phoneInput;
    private TextView errorView;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        countryCodeInput = (EditText) view.findViewById(R.id.registration_country_code);
        phoneInput = (EditText) view.findViewById(R.id.registration_phone_input);
        errorView = (TextView) view.findViewById(R.id.registration_phone_error);
        nextButton = (Button) view.findViewById(R.id.registration_next_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done and Next; other actions keep the keyboard's default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    onNextClicked();
                    return true;
                }
                return false;
            }
        });

        fillSavedNumber();
        resetState();
    }

    /**
     * Shows the number entered before (kept while it was being validated), else the country code
     * of the SIM or the locale.
     */
    private void fillSavedNumber() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber saved = SharedVariables.getParsedPhoneNumber();
        // A saved number restores both fields, for example +44 7911 123456 gives "+44" and
        // "7911123456".
        if (saved != null) {
            countryCodeInput.setText("+" + saved.getCountryCode());
            phoneInput.setText(util.getNationalSignificantNumber(saved));
            return;
        }
        // The country comes from the device first and from the default locale only when that is
        // empty.
        String region = Utils.getCountryIso(GlideApplication.appContext);
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // Region codes are upper-cased before lookup. "us" gives +1, while an unknown or empty
        // region gives 0, which leaves the code field empty.
        int countryCode = util.getCountryCodeForRegion(region == null ? "" : region.toUpperCase(Locale.ENGLISH));
        if (countryCode > 0) {
            countryCodeInput.setText("+" + countryCode);
        }
    }

    private void onNextClicked() {
        // Everything but digits is dropped, so "+1", " 1 " and "1" all become "1".
        String code = countryCodeInput.getText().toString().replaceAll("[^0-9]", "");
        String number = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(number)) {
            showError(R.string.registration_phone_missing);
            return;
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            // The leading plus makes the parser read the country from the text, so no default
            // region is needed. Code 1 with number "555 123 4567" parses as +1 5551234567.
            phoneNumber = util.parse("+" + code + number, null);
        } catch (NumberParseException e) {
            Utils.log(TAG, "could not parse the number: " + e.getMessage(), 3);
            showError(R.string.registration_phone_invalid);
            return;
        }

        errorView.setVisibility(View.GONE);
        // tapping Next agrees to the terms the screen names (registration_phone_terms)
        SharedPrefsManager.getInstance().setDidDeviceAcceptTerms(true);
        // A number tied to no single region can give a null region, which is stored as an empty
        // string.
        String region = util.getRegionCodeForNumber(phoneNumber);
        SharedVariables.savePhoneAndRegion(util.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164),
                region == null ? "" : region);
        // The keyboard is hidden before the host moves on, so it does not stay over the next step.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
        }
        ((LoginSequence) getActivity()).onNumberChosen(phoneNumber);
    }

    private void showError(int textRes) {
        errorView.setText(textRes);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Back to a fresh entry: the button works again, and a failed last request is reported once.
     */
    public void resetState() {
        // The host may call this before the view exists; then nothing happens and the flag stays
        // set for the next call.
        if (nextButton == null) {
            return;
        }
        nextButton.setEnabled(true);
        if (lastRequestFailed) {
            lastRequestFailed = false;
            showError(R.string.registration_request_failed);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }
}
