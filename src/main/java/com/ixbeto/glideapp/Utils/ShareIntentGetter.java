package com.ixbeto.glideapp.Utils;

/**
 * The apps a message can be shared to.
 */
public class ShareIntentGetter {

    /**
     * One share target: its icon and its package.
     */
    public static class ShareInfo {
        private final int icon;
        private final String packageName;

        public ShareInfo(int icon, String packageName) {
            this.icon = icon;
            this.packageName = packageName;
        }

        public int getIcon() {
            return icon;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
