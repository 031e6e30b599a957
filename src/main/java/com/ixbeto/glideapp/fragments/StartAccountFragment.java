/*
 * Shows a registration screen that offers the user a new account in place of an existing one,
 * showing the name and phone number passed in. setArguments stores the name and number, and
 * onViewCreated looks up the views and wires two clicks. onStart then fills in the texts, so the
 * arguments must be set before the fragment starts. The create button resets several saved
 * preferences and hands a positive result to the hosting RegistrationActivity. The change-name
 * link goes back instead. Each choice is logged with its own action value.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.auth.RegistrationActivity;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONObject;

public class StartAccountFragment extends Fragment {
  private View createAccountButton;
  private TextView headingView;
  private TextView changeNameView;
  private String phoneNumber;
  private String userName;
  private TextView phoneNumberView;

  public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
    View view = layoutInflater.inflate(R.layout.start_account_fragment, viewGroup, false);
    return view;
  }

  @Override public void onStart() {
    super.onStart();
    // The string resource holds markup, which Html.fromHtml turns into styled text before it is
    // shown.
    headingView.setText(Html.fromHtml(getString(R.string.connect_to_existing_account)));
    phoneNumberView.setText(phoneNumber);
    // change_name is a format string, and userName fills its placeholder; a null name is formatted
    // as the text "null".
    changeNameView.setText(getString(R.string.change_name, userName));
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    headingView = view.findViewById(R.id.start_account_header);
    phoneNumberView = view.findViewById(R.id.start_account_phone);
    createAccountButton = view.findViewById(R.id.create_account_button);
    createAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        // The preferences are written before the activity is told, so anything that reads them
        // during handleProfileResult sees the reset state and the "create" action.
        prefs.setDidResetAccount(true);
        prefs.setShouldAddProfile(false);
        prefs.setUserProfileFromServer(new JSONObject());
        prefs.setLoginAction("create");
        ((RegistrationActivity) getActivity()).handleProfileResult(true, null);
        logEvent(1);
      }
    });
    changeNameView = view.findViewById(R.id.change_name);
    changeNameView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getActivity().onBackPressed();
        logEvent(2);
      }
    });
  }

  /**
   * Logs one event of the start-new-account type, with i as its action (1 for create, 2 for change
   * name) and the phone number as its only data entry.
   */
  private void logEvent(int i) {
    ArrayMap<String, Object> logData = new ArrayMap<>(1);
    logData.put("phoneNumber", phoneNumber);
    GlideLogger
        .getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_182030_START_NEW_ACCOUNT_VIEW, i, logData);
  }

  @Override public void setArguments(Bundle args) {
    super.setArguments(args);
    // args is dereferenced directly, so passing null throws; missing keys leave the fields null.
    userName = args.getString("NAME");
    phoneNumber = args.getString("NUMBER");
  }
}
