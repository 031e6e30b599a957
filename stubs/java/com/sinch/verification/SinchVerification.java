// Stand-in for the Sinch Verification SDK (flash-call phone verification, a sign-in service, not served): no call can be placed, so every verification reports that it could not be initiated and the caller falls back to SMS.
package com.sinch.verification;

import android.content.Context;

public class SinchVerification {

    private SinchVerification() {
    }

    public static ConfigBuilder config() {
        return new ConfigBuilder();
    }

    public static Verification createFlashCallVerification(Config config, String phoneNumber, String custom,
                                                           VerificationListener listener) {
        return new Verification(config, phoneNumber, custom, listener);
    }

    public static class ConfigBuilder {
        private String applicationKey;
        private Context context;

        public ConfigBuilder applicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public ConfigBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public Config build() {
            if (applicationKey == null || applicationKey.isEmpty()) {
                throw new IllegalArgumentException("applicationKey is required");
            }
            if (context == null) {
                throw new IllegalArgumentException("context is required");
            }
            return new Config(applicationKey, context);
        }
    }
}
