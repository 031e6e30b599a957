// Stand-in for the Sinch Verification SDK's configuration (sign-in service, not served): the application key and context of a verification.
package com.sinch.verification;

import android.content.Context;

public class Config {

    final String applicationKey;
    final Context context;

    Config(String applicationKey, Context context) {
        this.applicationKey = applicationKey;
        this.context = context;
    }
}
