/*
 * Reads the action list from SystemInfo and shows each entry as a SystemInfoAlert dialog fragment
 * on the given activity. An action's "Type" picks the form: one containing "Bar" becomes a
 * non-alert top bar, one containing "Box" becomes an alert with up to three buttons, and a type
 * containing both yields both. Each fragment gets its settings as Bundle arguments under fixed
 * keys. A malformed entry is logged and skipped, so later actions still show.
 */
package com.ixbeto.glideapp.Utils;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.ixbeto.glideapp.ui.SystemInfoAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contains static function for showing system popups
 *
 */
public class SystemInfoUI {
    private static String TAG = "SystemInfoUI";


    /**
     * Parse the system info actions and display their alert boxes
     */
    public static void showActions(FragmentActivity activity) {
        // A build-time switch turns off every popup before the action list is read.
        if (BuildParams.systemInfoDisabled) {
            return;
        }

        JSONArray actions = SystemInfo.getActions();
        if (actions == null) {
            Utils.log(TAG, "null actions or no actions to show", 1);
            return;
        }
        int numActions = actions.length();
        Utils.log(TAG, String.valueOf(numActions), 1);

        for (int i = 0; i < numActions; i++) {
            JSONObject nextAction;
            try {
                // An entry that is not a JSON object is skipped without stopping the loop.
                nextAction = actions.getJSONObject(i);
            } catch (JSONException e) {
                Utils.log(TAG, e.getStackTrace().toString(), 4);
                continue;
            }

            // optString gives an empty string for a missing key, so type and message are never
            // null and the contains checks below are safe on any entry.
            String type      = nextAction.optString( "Type");
            String message   = nextAction.optString( "Message");

            if (type.contains("Bar")) {
                String topBarBackground = nextAction.optString( "backgroundURL");
                String topBarURL        = nextAction.optString( "URL");

                Bundle args = new Bundle();
                args.putBoolean( "IS_CANCELLABLE", false);
                args.putBoolean( "IS_ALERT", false);

                args.putString( "MESSAGE", message);
                // Boolean.valueOf is true only for "true" in any case, so a missing or empty
                // backgroundURL means false.
                args.putBoolean( "IS_TOP_BAR_BACKGROUND", Boolean.valueOf(topBarBackground));
                args.putString( "TOP_BAR_URL", topBarURL);

                SystemInfoAlert cancellableTopBarAlert = new SystemInfoAlert();
                cancellableTopBarAlert.setArguments(args);
                Utils.log(TAG, type + '\n' + message + '\n' + topBarBackground + '\n' + topBarURL, 1);
                // Without an activity the top bar is built and logged but not shown.
                if (activity != null) {
                    try {
                        cancellableTopBarAlert.show(activity.getSupportFragmentManager(), "SystemInfoAlert");
                    } catch (Exception e) {
                        Utils.log(TAG, e.getStackTrace().toString(), 4);
                    }
                }
            }

            if (type.contains("Box")) {
                JSONArray buttons = nextAction.optJSONArray( "Buttons");

                // A Box action without a "Buttons" array is dropped entirely, with no alert.
                if (buttons == null) {
                    Utils.log(TAG, "null buttons", 3);
                    continue;
                }

                int    numButtons = buttons.length();
                String alertTitle = nextAction.optString( "Title");
                Utils.log(TAG, type + '\n' + alertTitle + '\n' + message + '\n', 1);

                String[] btn1Url  = new String[numButtons];
                String[] btn1Text = new String[numButtons];
                String[] btn1Bg   = new String[numButtons];

                boolean buttonParseError = false;
                // The loop stops at the first button that fails to parse, and the check below then
                // drops the whole alert rather than showing it with partial buttons.
                for (int b = 0; b < numButtons && !buttonParseError; b++) {
                    JSONObject buttonObj;
                    try {
                        buttonObj = buttons.getJSONObject(b);
                        btn1Url[b]  = buttonObj.optString( "URL");
                        btn1Text[b] =  buttonObj.optString( "text");
                        btn1Bg[b]   = buttonObj.optString( "backgroundURL");
                        Utils.log(TAG, "Button#:" + String.valueOf(b+1) + '\n' + btn1Url[b] + '\n' + btn1Text[b] + '\n' + btn1Bg[b], 1);
                    } catch (JSONException e) {
                        Utils.log(TAG, e.getStackTrace().toString(), 4);
                        buttonParseError = true;
                    }
                }
                if (buttonParseError) {
                    continue;
                }

                // no activity to show the alert box on
                if (activity == null) {
                    continue;
                }

                Bundle args = new Bundle();
                args.putBoolean( "IS_CANCELLABLE", false);
                args.putBoolean( "IS_ALERT", true);
                args.putString( "MESSAGE", message);
                args.putString( "ALERT_TITLE", alertTitle);

                // With integer division, 3n/3 equals n, so this is the button count: 2 buttons
                // give 6/3 = 2, which fills the negative and neutral slots.
                int numAssignableButtons = (int) Math.floor((numButtons + numButtons + numButtons) / 3);
                if (numAssignableButtons > 0) {
                    // Buttons map by position: index 0 is negative, 1 is neutral and 2 is
                    // positive.
                    args.putString( "NEGATIVE_ACTION", btn1Url[0]);
                    args.putBoolean( "NEGATIVE_IS_BACKGROUND", Boolean.valueOf(btn1Bg[0]));
                    args.putString( "NEGATIVE_TEXT", btn1Text[0]);
                }

                if (numAssignableButtons > 1) {
                    args.putString( "NEUTRAL_ACTION", btn1Url[1]);
                    args.putBoolean( "NEUTRAL_IS_BACKGROUND", Boolean.valueOf(btn1Bg[1]));
                    args.putString( "NEUTRAL_TEXT", btn1Text[1]);
                }

                // Buttons beyond the third are parsed and logged but never passed to the alert.
                if (numAssignableButtons > 2) {
                    args.putString("POSITIVE_ACTION", btn1Url[2]);
                    args.putBoolean( "POSITIVE_IS_BACKGROUND", Boolean.valueOf(btn1Bg[2]));
                    args.putString( "POSITIVE_TEXT", btn1Text[2]);
                }

                SystemInfoAlert systemInfoAlert = new SystemInfoAlert();
                systemInfoAlert.setArguments(args);
                // A failure to show, such as one thrown by the fragment manager, is logged and the
                // loop moves on to the next action.
                try {
                    systemInfoAlert.show(activity.getSupportFragmentManager(), "SystemInfoAlert");
                } catch (Exception e) {
                    Utils.log(TAG, e.getStackTrace().toString(), 4);
                }
            }
        }
    }
}
