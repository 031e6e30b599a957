/*
 * Delayed retry of syncGenderToProfile, posted while an S3 upload is running. It repeats the call
 * with the same gender flag.
 */
package com.ixbeto.glideapp;

class DiscoverActivity$6 implements Runnable {
    final DiscoverActivity activity;
    final boolean updateGender;

    DiscoverActivity$6(final DiscoverActivity activity, final boolean updateGender) {
        this.activity = activity;
        this.updateGender = updateGender;
    }

    @Override
    public void run() {
        activity.syncGenderToProfile(updateGender);
    }

}
