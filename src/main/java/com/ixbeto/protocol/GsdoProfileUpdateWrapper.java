/*
 * Gives null-tolerant read access to a GSDO's profile-update fields; every getter goes through
 * profile(), which substitutes the default profile instance when no GSDO was given, so nothing
 * here throws on a missing GSDO.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the profile-update part of a GSDO (type 19).
 */
public class GsdoProfileUpdateWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoProfileUpdateWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    private Gsdo.GsdoProfileUpdate profile() {
        return gsdo == null ? Gsdo.GsdoProfileUpdate.getDefaultInstance() : gsdo.getProfileUpdate();
    }

    /**
     * Returns the profile's user id field under this name.
     */
    public String getGlideId() {
        return profile().getUserId();
    }

    public String getFirstName() {
        return profile().getFirstName();
    }

    public String getLastName() {
        return profile().getLastName();
    }

    public String getEmail() {
        return profile().getEmail();
    }

    public String getPin() {
        return profile().getPin();
    }

    public String getAvatarUrl() {
        return profile().getAvatarUrl();
    }

    public long getDateLastUpdatedMs() {
        return profile().getDateLastUpdatedMs();
    }

    /**
     * isMale and isFemale each compare against a single Gender value, so both return false for any
     * other value; hasGender tells whether a gender was set at all.
     */
    public boolean hasGender() {
        return profile().hasGender();
    }

    public boolean isMale() {
        return profile().getGender() == Gsdo.Gender.MALE;
    }

    public boolean isFemale() {
        return profile().getGender() == Gsdo.Gender.FEMALE;
    }

    public boolean isRegistered() {
        return profile().getRegistered();
    }

    public String toString() {
        if (gsdo == null)
            return "Empty Data Object";

        return "GsdoProfileUpdateWrapper - GlideId: " + getGlideId();
    }
}
