/*
 * Carries a user-sync reply that Gson fills by the serialized names: id lists to create, update
 * and delete, a timestamp, an optional phone-number change and three reload flags.
 */
package com.ixbeto.glideapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Doctype for users sync from backend server
 */

public class UserSyncResponse {

    @SerializedName("update")
    private List<String> update;

    @SerializedName("create")
    private List<String> create;

    @SerializedName("delete")
    private List<String> delete;

    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Null when the reply has no phone-number change; unlike the lists, its getter gives no
     * default.
     */
    @SerializedName("phoneNumberChange")
    private PhoneNumberChangeObject phoneNumberChange;

    /**
     * Flags missing from the reply stay false, and a missing timestamp stays 0.
     */
    @SerializedName("reloadFriends")
    private boolean reloadFriends;

    @SerializedName("reloadThreads")
    private boolean reloadThreads;

    @SerializedName("blockListRetrieve")
    private boolean blockListRetrieve;

    public static class PhoneNumberChangeObject{
        @SerializedName("deviceId")
        private String deviceId;
        @SerializedName("phoneNumber")
        private String phoneNumber;

        public String getDeviceId() {
            return deviceId;
        }
        public String getPhoneNumber() {
            return phoneNumber;
        }
    }

    public UserSyncResponse() {
    }

    /**
     * Gson leaves absent lists null, so each list getter returns an immutable empty list instead;
     * callers can iterate without a null check but cannot add to that result.
     */
    public List<String> getCreate() {
        return create == null ? Collections.<String>emptyList() : create;
    }

    public List<String> getDelete() {
        return delete == null ? Collections.<String>emptyList() : delete;
    }

    public PhoneNumberChangeObject getPhoneNumberChange() {
        return phoneNumberChange;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<String> getUpdate() {
        return update == null ? Collections.<String>emptyList() : update;
    }

    public boolean isBlockListRetrieve() {
        return blockListRetrieve;
    }

    public boolean isReloadFriends() {
        return reloadFriends;
    }

    public boolean isReloadThreads() {
        return reloadThreads;
    }
}
