/*
 * An Application subclass for tests that puts a package named as the Wear OS companion app into
 * Robolectric's package manager before GlideApplication.onCreate runs.
 */
package com.ixbeto.glideapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

/**
 * The phone paired with a watch (device setup, not app code): the Wear OS companion app is installed before the
 * app starts, so GlideApplication starts its watch side (WearWatchManager) as it does on such a phone.
 */
public class PhoneWithWatch extends GlideApplication {
    @Override
    public void onCreate() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        // Installed before super.onCreate, so a package check made during application start
        // already finds it.
        shadowOf(getPackageManager()).installPackage(companion);
        super.onCreate();
    }
}
