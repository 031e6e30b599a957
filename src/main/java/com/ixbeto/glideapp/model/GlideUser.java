/*
 * Holds one person's profile, either the signed-in user or another contact, and merges server data
 * into it from a protocol wrapper or a JSON object. Both update paths call resetToDefaults when
 * status is null, so the change-aware setters compare against non-null fields. Each path then
 * recomputes completeness with updateStatus and notifies the database helper when the profile is
 * complete. Display getters choose between locally stored names and server names, and the avatar
 * getter weighs a recent load error against the image cache. For the signed-in user, found by
 * isAppUser, updates also save email, pin and profile JSON to preferences and sync the Firebase
 * photo URI.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.GlideLocationManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.protocol.GsdoProfileUpdateWrapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import app.log.StringHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GlideUser implements Serializable, Comparable {

    /**
     * Shared by every instance and filled lazily by getDefaultName; once set it is not reloaded,
     * so later calls keep the string from the first context used.
     */
    public static String mNameDefault = "";

    /**
     * Only holds the two gallery item type codes; mAllProfileItems is a list of these and is set
     * to null by setPicUrlArray whenever the array string changes.
     */
    public static class ProfileGalleryItem {
        public static final int TYPE_PIUTURE = 1;
        public static final int TYPE_VIDEO = 2;
    }

    public String convertHttpsToHttp(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        try {
            char fifthChar = url.charAt(4);
            char sixthChar = url.charAt(5);
            if (sixthChar == ':' && (fifthChar == 's' || fifthChar == 'S')) {
                StringBuilder result = new StringBuilder(url);
                result.deleteCharAt(4);
                Utils.log("GlideUser", "found one, old:" + url +
                        " ,new:" + result.toString(), 5);
                return result.toString();
            }
        } catch (Exception e) {
            Utils.log("GlideUser", Log.getStackTraceString(e) +
                    "convertHttpsToHttp got an error on: " + url, 4);
        }
        return url;
    }

    /**
     * Builds the avatar address by appending the id after a fixed base and the /uid/ path.
     */
    public static String buildAvatarUrl(String glideId) {
        return StringHelper.concatThreeSized(50, "http://img.service.example", "/uid/", glideId);
    }

    //DEFAULT NAME
    private String getDefaultName(Context context) {
        // Resources are read only on the first call; the context argument is ignored afterwards.
        if (TextUtils.isEmpty(mNameDefault)) {
            mNameDefault = context.getString(R.string.nameImYou);
        }
        return mNameDefault;
    }

    public boolean hasAvatar() {
        return !TextUtils.isEmpty(picUrl);
    }

    public boolean isFriend() {
        // relation is a boxed Integer, so the null check must come first; favorites count as
        // friends too.
        return relation != null && (relation == RELATION_IS_FRIEND || relation == RELATION_IS_FAVORITE);
    }

    /** Another user, not blocked yet, can be removed (blocked). */
    public boolean isRemovable() {
        // A null isBlocked counts as not blocked, because only Boolean.TRUE matches.
        return !isAppUser() && !Boolean.TRUE.equals(isBlocked);
    }

    /** Not seen for 30 days. */
    public boolean isInactive() {
        // A null or zero last-seen time means it was never recorded, so such users are never
        // reported inactive.
        return dateLastSeenMs != null && dateLastSeenMs > 0
                && System.currentTimeMillis() - dateLastSeenMs > TimeUnit.DAYS.toMillis(30);
    }

    /** buildDiscoverProfile as the request parameters; null when it is. */
    public HashMap<String, String> getDiscoverModeParams(boolean locationEnabled) {
        TreeMap<String, String> profile = buildDiscoverProfile(locationEnabled);
        // Copies into a HashMap, so the sorted key order of the TreeMap is not kept; a null
        // profile, which happens when gender is missing, passes through as null.
        return profile == null ? null : new HashMap<>(profile);
    }

    public Integer getRelation() {
        return relation;
    }

    public Integer getStatus() {
        return status;
    }

    public String getThreadIdOneToOne() {
        return threadIdOneToOne;
    }

    /**
     * Builds a sorted map of discover request fields: availability, location, birthday, gender and
     * optional names. The location comes from the location manager, or from the country location
     * when that has none. If both are null, the lat, lon, acc and alt keys are absent. Returns
     * null when gender is neither male nor female, so every caller must handle null.
     */
    public TreeMap<String, String> buildDiscoverProfile(boolean locationEnabled) {
        TreeMap<String, String> ret = new TreeMap<>();
        ret.put("available", locationEnabled ? "1" : "0");
        Location loc = GlideLocationManager.getInstance().getLocation();
        if (loc == null)
            loc = Utils.getCountryLocation();
        if (loc != null) {
            ret.put("lat", String.valueOf(loc.getLatitude()));
            ret.put("lon", String.valueOf(loc.getLongitude()));
            ret.put("acc", String.valueOf(loc.getAccuracy()));
            ret.put("alt", String.valueOf(loc.getAltitude()));
        }
        Calendar calendar = SharedPrefsManager.getInstance().getBirthday();
        // The birthday is formatted in UTC with a US locale, giving a fixed yyyy-MM-dd shape
        // regardless of device language; the day written is the UTC day of the calendar's instant.
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateStr1 = simpleDateFormat1.format(new Date(calendar.getTimeInMillis()));
        ret.put("userBirthdate", dateStr1);
        if (gender == GlideUser.GENDER_FEMALE) {
            ret.put("gender", "f");
        } else if (gender == GlideUser.GENDER_MALE) {
            ret.put("gender", "m");
        } else {
            Utils.log("GlideUser", "getUserDiscoverProfile() user's gender is missing !", 4);
            return null;
        }
        // Names are added only when non-empty, so the firstName and lastName keys may be missing.
        if (!TextUtils.isEmpty(getNameFirst())) {
            ret.put("firstName", getNameFirst());
        }
        if (!TextUtils.isEmpty(getNameLast())) {
            ret.put("lastName", getNameLast());
        }
        if (ret.isEmpty()) {
            Utils.log("GlideUser", "getUserDiscoverProfile() got some null business", 4);
            return null;
        }
        return ret;
    }

    //USE TO DISPLAY FOR END USER
    public String getDisplayFirstName(Context context) {
        // A locally stored first name wins, except for the signed-in user, whose server name is
        // always used. An empty result falls back to the server name and then to the default name.
        String ret = getLocalNameFirst();
        if (TextUtils.isEmpty(ret) || isAppUser()) {
            ret = getNameFirst();
            if (TextUtils.isEmpty(ret)) {
                ret = getDefaultName(context);
            }
        }
        return ret;
    }

    //USE TO DISPLAY FOR END USER
    public String getFullName(Context context) {
        String ret;

        // Joins with one space when both parts exist, e.g. "Ana" and "Lee" give "Ana Lee". With
        // only one part, that part is returned alone with no padding.
        String nameFirst = getDisplayFirstName(context);
        String nameLast = getDisplayLastName();
        if (TextUtils.isEmpty(nameFirst) && TextUtils.isEmpty(nameLast)) {
            ret = getDefaultName(context);
        } else if (!TextUtils.isEmpty(nameFirst) && !TextUtils.isEmpty(nameLast))
            ret = StringHelper.concatStringsThree(nameFirst, " ", nameLast);
        else {
            if (TextUtils.isEmpty(nameFirst))
                ret = nameLast;
            else
                ret = nameFirst;
        }
        return ret;
    }

    //USE TO DISPLAY FOR END USER
    public String getShortDisplayNameChar(Context context) {
        // Gives the first name plus the last initial, e.g. "Ana" and "Lee" give "Ana L". When the
        // last name equals the default name, ignoring case, only the first name is returned. An
        // empty last name still leaves the trailing space, as in "Ana ".
        String last = getDisplayLastName();
        String first = getDisplayFirstName(context);

        if (last.equalsIgnoreCase(getDefaultName(context)))
            return first;
        else {
            StringBuilder ret = StringHelper.concatTwo(first, " ");
            ret.append(TextUtils.isEmpty(last) ? "" : last.charAt(0));
            return ret.toString();
        }
    }

    //USE TO DISPLAY FOR END USER
    public String getShortDisplayName(Context context) {
        // Same as getShortDisplayNameChar but with a period after the initial, e.g. "Ana" and
        // "Lee" give "Ana L.".
        String last = getDisplayLastName();
        String first = getDisplayFirstName(context);

        if (last.equalsIgnoreCase(getDefaultName(context)))
            return first;
        else {
            StringBuilder ret = StringHelper.concatTwo(first, " ");
            ret.append(TextUtils.isEmpty(last) ? "" : last.charAt(0) + ".");
            return ret.toString();
        }
    }

    //USE TO DISPLAY FOR END USER
    public String getDisplayLastName() {
        String ret = localNameLast;
        // The server last name is used for the signed-in user, or when both local names are empty.
        // Because && binds tighter than ||, a contact with a local first name keeps localNameLast
        // as stored, even when it is empty. This keeps local and server name parts from being
        // mixed, e.g. local first name "Ana" with server name "Ana Lee" shows last name "".
        if (isAppUser() || TextUtils.isEmpty(ret) && TextUtils.isEmpty(localNameFirst)) {
            ret = getNameLast();
            if (TextUtils.isEmpty(ret)) {
                ret = "";
            }
        }
        return ret;
    }

    //USE TO DISPLAY FOR END USER
    public String getPicUrlForDisplay() {
        // after a recent load error, only show the avatar if it is already cached
        if ((System.currentTimeMillis() - dateLastPicUrlErrorMs) <= TimeUnit.MINUTES.toMillis(10)) {
            // Within ten minutes of the last recorded load error, e.g. an error five minutes ago,
            // the URL is returned only when the avatar-size image is already in the memory cache;
            // otherwise the default avatar is returned. A zero error time puts the gap far past
            // ten minutes, so the normal branches below run.
            boolean result = false;
            if (!TextUtils.isEmpty(picUrl)) {
                int dimension = AvatarManager.getInstance().getAvatarSize();
                result = ImageCacheManager.getInstance().isInMemoryCache(picUrl, dimension, dimension);
                if (result) {
                    return picUrl;
                }
            }
            return "http://files.service.example/DefaultAvatar.jpg";
        } else if (!TextUtils.isEmpty(picUrl)) {
            return picUrl;
        } else if (isRegistered) {
            return "http://files.service.example/DefaultAvatar.jpg";
        } else {
            return picUrl;
        }
    }

    /**
     * Tri-state cache for isAppUser: -1 means not yet decided, 1 yes, 0 no.
     */
    private int mCacheIsAppUser = -1;

    public boolean isAppUser() {
        // The answer is fixed only once both ids are non-empty; until then it stays -1 and is
        // recomputed on the next call. A decided value is not reset by setGlideId.
        if (mCacheIsAppUser == -1) {
            if (!TextUtils.isEmpty(getGlideId()) && !TextUtils.isEmpty(GlideApplication.getMyGlideId())) {
                if (getGlideId().equals(GlideApplication.getMyGlideId())) {
                    mCacheIsAppUser = 1;
                } else {
                    mCacheIsAppUser = 0;
                }
            }
        }
        return mCacheIsAppUser == 1;
    }

    /**
     * Applies a relation update and reports whether any field changed. isRemoved selects REMOVED
     * and anything else selects FRIEND. A non-empty threadId that differs from the stored one
     * replaces it, which requires threadIdOneToOne to be non-null.
     */
    public boolean updateRelationFromJson(JSONObject data) {
        boolean result;
        //update relation
        if (data.optBoolean("isRemoved")) {
            result = setRelation(RELATION_IS_REMOVED);
        } else {
            result = setRelation(RELATION_IS_FRIEND);
        }
        //update threadId
        String newThreadIdOneToOne = data.optString("threadId");
        if (!threadIdOneToOne.equals(newThreadIdOneToOne) && !TextUtils.isEmpty(newThreadIdOneToOne)) {
            threadIdOneToOne = newThreadIdOneToOne;
            result = true;
        }
        //update identifier & identifierType
        if (updateIdentifierType(data.optInt("identifierType", IDENTIFIER_TYPE_UNKOWN))) {
            identifier = data.optString("identifier");
            result = true;
        }
        // With a phone-type identifier, the phone number is made to mirror the identifier whenever
        // it is empty or different.
        if (identifierType.equals(IDENTIFIER_TYPE_PHONE) &&
                (TextUtils.isEmpty(phoneNumber) || !phoneNumber.equals(identifier))) {
            phoneNumber = identifier;
            result = true;
        }
        return result;
    }

    /**
     * Merges a server profile wrapper; only the fields the wrapper carries are applied, so empty
     * names, emails, pins and avatars leave stored values alone.
     */
    public void updateFromProfileWrapper(GsdoProfileUpdateWrapper wrapper) {
        // A null status marks an object that was never initialised. resetToDefaults gives the name
        // and other fields non-null values, which the equals comparison inside setNameFirst needs.
        if (getStatus() == null)
            resetToDefaults();

        setDateLastUpdatedMs(wrapper.getDateLastUpdatedMs());

        // Registration is only ever switched on here, never off, and the contacts database flag is
        // updated to match.
        if (wrapper.isRegistered()) {
            setRegistered(true);
            ContactsDatabaseHelper.getInstance().setGlideUserFlag(getGlideId(), getIsRegistered());
        }

        String nameFirst = wrapper.getFirstName();
        // A name of only spaces trims to "", which setNameFirst ignores but setNameLast stores.
        if (!TextUtils.isEmpty(nameFirst))
            setNameFirst(nameFirst.trim());
        String nameLast = wrapper.getLastName();
        if (!TextUtils.isEmpty(nameLast))
            setNameLast(nameLast.trim());

        if (wrapper.hasGender()) {
            if (wrapper.isMale()) {
                setGender(GlideUser.GENDER_MALE);
            } else if (wrapper.isFemale()) {
                setGender(GlideUser.GENDER_FEMALE);
            } else {
                setGender(GlideUser.GENDER_UNKNOWN);
            }
        }

        // Computed once here because the email, pin, Firebase and preferences steps below all
        // depend on it.
        boolean isAppUser = isAppUser();

        String email = wrapper.getEmail();
        // Email and pin go to shared preferences only for the signed-in user; the values for other
        // users are dropped.
        if (!TextUtils.isEmpty(email) && isAppUser) {
            SharedPrefsManager.getInstance().setMyEmail(email);
        }

        String pin = wrapper.getPin();
        if (!TextUtils.isEmpty(pin) && isAppUser) {
            SharedPrefsManager.getInstance().setMyPin(pin);
        }

        String avatarUrl = wrapper.getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            setPicUrl(avatarUrl);
            if (isAppUser) {
                // Keeps the Firebase account photo URI in step with picUrl. The existing photo is
                // left alone only when it equals picUrl and ends with the #gldlinked suffix. In
                // every other case, including a null photo, an update is sent with picUrl plus the
                // suffix, e.g. "a/p.jpg" becomes "a/p.jpg#gldlinked".
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    Uri photo = user.getPhotoUrl();
                    String photoStr = null;
                    if (photo != null) {
                        photoStr = photo.toString();
                        if (!TextUtils.isEmpty(photoStr)) {
                            if (!photoStr.equals(getPicUrl())) {
                                photoStr = null;
                            } else if (!photoStr.endsWith("#gldlinked")) {
                                photoStr = null;
                            }
                        }
                    }
                    if (TextUtils.isEmpty(photoStr)) {
                        String uid = getPicUrl();
                        // The suffix is appended only once, so a URL that already carries it is
                        // sent unchanged.
                        if (!uid.endsWith("#gldlinked")) {
                            uid = StringHelper.concatStringPair(uid, "#gldlinked");
                        }
                        UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                                .setPhotoUri(Uri.parse(uid))
                                .build();
                        // updateProfile runs asynchronously; this method returns without waiting
                        // for it.
                        user.updateProfile(request);
                    }
                }
            }
        }

        //check if the user is complete
        updateStatus();
        // setStatusValue, reached through updateStatus, already notifies the helper when glideId
        // is non-null, so a complete profile triggers onUserProfileComplete again here.
        if (status == Diablo1DatabaseHelper.Status.COMPLETE.getValue()) {
            Diablo1DatabaseHelper.getInstance().onUserProfileComplete(getGlideId());
        }

        // Stores the merged JSON from toJson, which starts from the previously saved profile, so
        // keys this class does not write are preserved.
        if (isAppUser) {
            SharedPrefsManager.getInstance().setUserProfileFromServer(toJson());
        }
    }

    /**
     * Merges a JSON profile. Keys are applied only when present, and the update time is stamped
     * with the device clock rather than a server value.
     */
    public void updateFromJson(JSONObject data) {
        if (getStatus() == null)
            resetToDefaults();

        setDateLastUpdatedMs(System.currentTimeMillis());

        if (data.has("picUrls")) {
            // A changed or empty array string drops the cached gallery items.
            setPicUrlArray(data.optString("picUrls"));
        }
        if (data.has("picUrl")) {
            setPicUrl(data.optString("picUrl"));
        }
        if (data.has("bio")) {
            setBio(data.optString("bio"));
        }
        // An existing one-to-one thread id is kept; the JSON only fills an empty one.
        if (TextUtils.isEmpty(getThreadIdOneToOne()) && data.has("threadId")) {
            setThreadIdOneToOne(data.optString("threadId"));
        }
        boolean newIsRegistered = false;
        if (data.has("registered")) {
            newIsRegistered = data.optBoolean("registered");
        } else {
            //without the flag the user counts as registered
            newIsRegistered = true;
        }
        // The contacts database flag is written only when registration actually changes, in either
        // direction.
        if (getIsRegistered() != newIsRegistered) {
            setRegistered(newIsRegistered);
            ContactsDatabaseHelper.getInstance().setGlideUserFlag(getGlideId(), getIsRegistered());
        }

        if (data.has("name")) {
            String name = data.optString("name");
            // Names of one non-space character or less are ignored. A value starting with { is
            // read as a JSON object with first and last fields. Otherwise it is split at the first
            // space, e.g. "Ana Maria Lee" gives "Ana" and "Maria Lee", while "Ana" gives "Ana"
            // with last name " ", which is trimmed to "" below.
            if (name.trim().length() > 1) {
                try {
                    if (name.charAt(0) == '{') {
                        JSONObject nameJson = new JSONObject(name);
                        // setNameFirst ignores an empty or missing first, so the old first name
                        // stays; a missing last becomes "" through optString.
                        setNameFirst(nameJson.optString("first"));
                        setNameLast(nameJson.optString("last"));
                    } else {
                        int firstSpaceIndex = name.indexOf(" ");
                        if (firstSpaceIndex == -1 || firstSpaceIndex < 0) { // meaning there is no space -> one name string
                            setNameFirst(name);
                            setNameLast(" ");
                        } else {
                            setNameFirst(name.substring(0, firstSpaceIndex));
                            setNameLast(name.substring(firstSpaceIndex + 1));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed JSON name is logged and the stored names are kept, but they are
                    // still trimmed below.
                    Utils.log("GlideUser", Log.getStackTraceString(e), 4);
                }

                // Trimming runs on the stored values, so spaces left by any branch above are
                // removed.
                setNameFirst(getNameFirst().trim());
                setNameLast(getNameLast().trim());
            }
        }

        // An existing relation is left untouched; only a missing one becomes RELATION_UNKNOWN.
        if (relation == null) {
            setRelation(RELATION_UNKNOWN);
        }

        if (data.has("gender")) {
            String strGender = data.optString("gender");
            // Only the exact lowercase strings male and female are recognised; anything else,
            // including "", sets GENDER_UNKNOWN.
            if (strGender.equals("male")) {
                setGender(GENDER_MALE);
            } else if (strGender.equals("female")) {
                setGender(GENDER_FEMALE);
            } else {
                setGender(GENDER_UNKNOWN);
            }
        }

        if (data.has("pin")) {
            String pinStr = data.optString("pin");
            if (!TextUtils.isEmpty(pinStr)) {
                // The identifier is always overwritten with the pin, while its type moves to PIN
                // only when PIN is smaller than the stored type, e.g. from UNKOWN or FACEBOOK (4)
                // but not from PHONE (1).
                setIdentifier(pinStr);
                updateIdentifierType(IDENTIFIER_TYPE_PIN);
                if (isAppUser()) {
                    SharedPrefsManager.getInstance().setMyPin(pinStr);
                }
            }
        }

        // optString yields "" for a missing key, so no has check is needed before the emptiness
        // test.
        String phoneStr = data.optString("phone");
        if (!TextUtils.isEmpty(phoneStr)) {
            setPhoneNumber(phoneStr);
        }

        //check if the user is complete
        updateStatus();
        // Same completeness handling as in updateFromProfileWrapper, but nothing is saved to
        // shared preferences afterwards.
        if (status == Diablo1DatabaseHelper.Status.COMPLETE.getValue()) {
            Diablo1DatabaseHelper.getInstance().onUserProfileComplete(getGlideId());
        }
    }

    /**
     * Identifier types rank by value. updateIdentifierType keeps the smallest, so PHONE (1)
     * outranks EMAIL, PIN and the others, and UNKOWN at Integer.MAX_VALUE is replaced by any known
     * type.
     */
    public static final int IDENTIFIER_TYPE_UNKOWN = Integer.MAX_VALUE;
    public static final int IDENTIFIER_TYPE_PHONE = 1;
    public static final int IDENTIFIER_TYPE_EMAIL = 2;
    public static final int IDENTIFIER_TYPE_PIN = 3;
    public static final int IDENTIFIER_TYPE_FACEBOOK = 4;
    public static final int IDENTIFIER_TYPE_DISCOVER = 15;
    public static final int IDENTIFIER_TYPE_GLIDE_SEARCH = 16;

    /**
     * Relation codes stored in the boxed relation field. isFriend treats FRIEND and FAVORITE
     * alike, and updateStatus counts REMOVED users as complete.
     */
    public static final int RELATION_IS_REMOVED = -1;
    public static final int RELATION_UNKNOWN = -2;
    public static final int RELATION_IS_NEW_OFFSET = 2100000000;
    public static final int RELATION_NORMAL = 0;
    public static final int RELATION_IS_FRIEND = 1;
    public static final int RELATION_IS_FAVORITE = 2;
    /**
     * Gender codes stored as a Short. toJson maps them to "male", "female" or "", and
     * buildDiscoverProfile maps them to "m" or "f".
     */
    public static final short GENDER_MALE = 0;
    public static final short GENDER_FEMALE = 1;
    public static final short GENDER_UNKNOWN = 2;
    private static final long serialVersionUID = -4424062749708118491L;
    //-------------------------------------------------------------------------------------------
    private Long userId;
    private String glideId;
    private String nameFirst;
    private String nameLast;
    private String picUrl;
    private String picUrlArray;
    private Boolean isBlocked;
    /**
     * Time of the last avatar load error. getPicUrlForDisplay uses it for a ten-minute window, and
     * setPicUrl resets it to 0 on every accepted URL change.
     */
    private Long dateLastPicUrlErrorMs;
    private Short gender;
    private Long dateLastUpdatedMs;
    /**
     * Completeness status value from Diablo1DatabaseHelper.Status; null also serves as the
     * not-initialised marker that the update methods check.
     */
    private Integer status;
    private String threadIdOneToOne;
    private Long dateLastSeenMs;
    /**
     * One of the RELATION_ codes; may be null until it is set.
     */
    private Integer relation;
    /**
     * Smallest IDENTIFIER_TYPE_ value accepted so far; see updateIdentifierType.
     */
    private Integer identifierType;
    private String identifier;
    private String phoneNumber;
    private Boolean isRegistered;
    private String bio;
    /**
     * Names stored for the contact locally; the display getters prefer them over server names,
     * except for the signed-in user.
     */
    private String localNameFirst;
    private String localNameLast;
    private Boolean dirty;
    /**
     * Parsed gallery items for picUrlArray; setPicUrlArray sets it to null whenever the array
     * string changes or is empty.
     */
    ArrayList<ProfileGalleryItem> mAllProfileItems;

    /**
     * Assigns every field as given, nulls included; unlike resetToDefaults, it fills in no
     * defaults.
     */
    public GlideUser(Long id, String glideId, String nameFirst, String nameLast,
              String picUrl, String picUrlArray, Boolean isBlocked, Long dateLastPicUrlErrorMs,
              Short gender, Long dateLastUpdatedMs, Integer status, String threadIdOneToOne,
              Long dateLastSeenMs, Integer relation, Integer identifierType, String identifier,
              String phoneNumber, Boolean isRegistered, String bio, String localNameFirst,
              String localNameLast, Boolean dirty) {
        this.userId = id;
        this.glideId = glideId;
        this.nameFirst = nameFirst;
        this.nameLast = nameLast;
        this.picUrl = picUrl;
        this.picUrlArray = picUrlArray;
        this.isBlocked = isBlocked;
        this.dateLastPicUrlErrorMs = dateLastPicUrlErrorMs;
        this.gender = gender;
        this.dateLastUpdatedMs = dateLastUpdatedMs;
        this.status = status;
        this.threadIdOneToOne = threadIdOneToOne;
        this.dateLastSeenMs = dateLastSeenMs;
        this.relation = relation;
        this.identifierType = identifierType;
        this.identifier = identifier;
        this.phoneNumber = phoneNumber;
        this.isRegistered = isRegistered;
        this.bio = bio;
        this.localNameFirst = localNameFirst;
        this.localNameLast = localNameLast;
        this.dirty = dirty;
    }

    /**
     * Leaves every field null, so status is null and the first update call runs resetToDefaults.
     */
    public GlideUser() {
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setDateLastPicUrlErrorMs(Long dateLastPicUrlMs) {
        this.dateLastPicUrlErrorMs = dateLastPicUrlMs;
    }

    public void setDateLastSeenMs(Long dateLastSeenMs) {
        this.dateLastSeenMs = dateLastSeenMs;
    }

    public void setDateLastUpdatedMs(Long dateLastUpdatedMs) {
        this.dateLastUpdatedMs = dateLastUpdatedMs;
    }

    /**
     * Gives every field except userId, glideId and bio a non-null default and marks the object
     * dirty and registered. mAllProfileItems and the isAppUser cache are left untouched.
     */
    public void resetToDefaults() {
        nameFirst = "";
        nameLast = "";
        picUrl = "";
        isBlocked = false;
        dateLastPicUrlErrorMs = 0L;
        gender = GENDER_UNKNOWN;
        dateLastUpdatedMs = 0L;
        status = Diablo1DatabaseHelper.Status.INCOMPLETE.getValue();
        threadIdOneToOne = "";
        relation = RELATION_UNKNOWN;
        identifierType = IDENTIFIER_TYPE_UNKOWN;
        identifier = "";
        dirty = true;
        phoneNumber = "";
        dateLastSeenMs = 0L;
        isRegistered = true;
        picUrlArray = "";
        localNameFirst = "";
        localNameLast = "";
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public void setGlideId(String glideId) {
        this.glideId = glideId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Removed users count as complete; other users need first name, last name and picUrl all
     * non-empty. relation must be non-null here because the comparison unboxes it.
     */
    public void updateStatus() {
        if (relation != RELATION_IS_REMOVED) {
            if (!TextUtils.isEmpty(getNameFirst()) && !TextUtils.isEmpty(getNameLast()) && !TextUtils.isEmpty(getPicUrl())) {
                setStatus(Diablo1DatabaseHelper.Status.COMPLETE);
            } else {
                setStatus(Diablo1DatabaseHelper.Status.INCOMPLETE);
            }
        } else {
            setStatus(Diablo1DatabaseHelper.Status.COMPLETE);
        }
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Keeps the smaller type code and returns whether it changed; a null stored type is always
     * replaced. Example: with PIN (3) stored, PHONE (1) returns true, while DISCOVER (15) returns
     * false.
     */
    public boolean updateIdentifierType(Integer newIdentifierType) {
        boolean res = false;
        if (identifierType == null) {
            this.identifierType = newIdentifierType;
            res = true;
        } else if (identifierType > newIdentifierType) {
            this.identifierType = newIdentifierType;
            res = true;
        }
        return res;
    }

    /**
     * Copies every field except userId, which becomes null, and dirty, which becomes false.
     * mAllProfileItems and the isAppUser cache start empty in the copy.
     */
    public GlideUser copy() {
        return new GlideUser(null, this.glideId, this.nameFirst, this.nameLast, this.picUrl,
                picUrlArray, this.isBlocked, this.dateLastPicUrlErrorMs, this.gender,
                this.dateLastUpdatedMs, this.status, this.threadIdOneToOne, this.dateLastSeenMs,
                this.relation, this.identifierType, this.identifier, this.phoneNumber, this.isRegistered,
                this.bio, this.localNameFirst, this.localNameLast, false);
    }

    public void setIsBlocked(Boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    @Override
    public int compareTo(Object o) {
        // Orders users by full display name, ignoring case, using the application context for
        // default names. Two users with the same name compare as 0, and a non-GlideUser argument
        // throws ClassCastException.
        GlideUser user2 = (GlideUser) o;
        String user1Name = getFullName(GlideApplication.appContext);
        String user2Name = user2.getFullName(GlideApplication.appContext);
        return user1Name.compareToIgnoreCase(user2Name);
    }

    public String getBio() {
        return bio;
    }

    public void setRegistered(Boolean registered) {
        isRegistered = registered;
    }

    public Long getDateLastPicUrlErrorMs() {
        return dateLastPicUrlErrorMs;
    }

    public Long getDateLastSeenMs() {
        return dateLastSeenMs;
    }

    public void setLocalNameFirst(String localNameFirst) {
        this.localNameFirst = localNameFirst;
    }

    public Long getDateLastUpdatedMs() {
        return dateLastUpdatedMs;
    }

    public void setLocalNameLast(String localNameLast) {
        this.localNameLast = localNameLast;
    }

    /**
     * Rejects empty names and returns true only on a real change; the stored nameFirst must be
     * non-null for the comparison.
     */
    public boolean setNameFirst(String nameFirst) {
        //NO EMPTY
        if (TextUtils.isEmpty(nameFirst))
            return false;

        if (!this.nameFirst.equals(nameFirst)) {
            this.nameFirst = nameFirst;
            return true;
        } else {
            return false;
        }
    }

    public Boolean getDirty() {
        return dirty;
    }

    //ONLY ALLOW NULL TO OVERRIDE TO BE EMPTY
    public boolean setNameLast(String nameLast) {
        // Null is turned into "", so callers can clear the last name. A stored empty name is
        // always overwritten and reported as a change, even by another empty value; a stored
        // non-empty name reports false only for an equal value.
        if (nameLast == null) {nameLast = "";}

        if (!TextUtils.isEmpty(this.nameLast)) {
            if (this.nameLast.equals(nameLast))
                return false;
        }
        this.nameLast = nameLast;
        return true;
    }

    public Short getGender() {
        return gender;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getGlideId() {
        return glideId;
    }

    /**
     * Ignores empty input and returns whether the URL changed. Each accepted change resets the
     * error time, so getPicUrlForDisplay shows the new URL at once.
     */
    public boolean setPicUrl(String picUrl) {
        if (TextUtils.isEmpty(picUrl))
            return false;

        //blank allowed override
        if (TextUtils.isEmpty(this.picUrl)) {
            dateLastPicUrlErrorMs = 0L; // reset
            this.picUrl = picUrl;
            return true;
        } else {
            if (picUrl.equals(this.picUrl)) {
                return false;
            } else {
                this.picUrl = picUrl;
                dateLastPicUrlErrorMs = 0L; // reset
                return true;
            }
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setPicUrlArray(String picUrlArray) {
        if (TextUtils.isEmpty(picUrlArray)) {
            mAllProfileItems = null;
        } else if (!picUrlArray.equals(this.picUrlArray)) {
            mAllProfileItems = null;
        }
        // The string is stored even when empty or null; only the gallery cache depends on whether
        // it changed.
        this.picUrlArray = picUrlArray;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean setRelation(Integer relation) {
        // Null-safe equality: returns false when the value is unchanged, including null to null,
        // and true after storing a new one.
        if (relation == null ? this.relation == null : relation.equals(this.relation))
            return false;

        this.relation = relation;
        return true;
    }

    public Integer getIdentifierType() {
        return identifierType;
    }

    public void setStatus(Diablo1DatabaseHelper.Status status) {
        setStatusValue(status.getValue());
    }

    public Boolean getIsBlocked() {
        return isBlocked;
    }

    public void setStatusValue(Integer status) {
        // Notifies the database helper before storing whenever the new value is COMPLETE and
        // glideId is set, even if the status was already COMPLETE.
        if ((status != null) && (status == Diablo1DatabaseHelper.Status.COMPLETE.getValue()) && (glideId != null)) {
            Diablo1DatabaseHelper.getInstance().onUserProfileComplete(glideId);
        }
        this.status = status;
    }

    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public void setThreadIdOneToOne(String threadIdOneToOne) {
        this.threadIdOneToOne = threadIdOneToOne;
    }

    public String getLocalNameFirst() {
        return localNameFirst;
    }

    public String getLocalNameLast() {
        return localNameLast;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPicUrlArray() {
        return picUrlArray;
    }

    @Override
    public String toString() {
        // Field-by-field dump that also includes the cached mAllProfileItems and mCacheIsAppUser
        // values.
        final StringBuilder sb = new StringBuilder("GlideUser{");
        sb.append("id=").append(userId);
        sb.append(", glideId='");
        StringHelper.appendWithChar(sb, glideId, '\'', ", nameFirst='");
        StringHelper.appendWithChar(sb, nameFirst, '\'', ", nameLast='");
        StringHelper.appendWithChar(sb, nameLast, '\'', ", picUrl='");
        StringHelper.appendWithChar(sb, picUrl, '\'', ", picUrlArray='");
        StringHelper.appendWithChar(sb, picUrlArray, '\'', ", isBlocked=");
        sb.append(isBlocked);
        sb.append(", dateLastPicUrlErrorMs=").append(dateLastPicUrlErrorMs);
        sb.append(", gender=").append(gender);
        sb.append(", dateLastUpdatedMs=").append(dateLastUpdatedMs);
        sb.append(", status=").append(status);
        sb.append(", threadIdOneToOne='");
        StringHelper.appendWithChar(sb, threadIdOneToOne, '\'', ", dateLastSeenMs=");
        sb.append(dateLastSeenMs);
        sb.append(", relation=").append(relation);
        sb.append(", identifierType=").append(identifierType);
        sb.append(", identifier='");
        StringHelper.appendWithChar(sb, identifier, '\'', ", phoneNumber='");
        StringHelper.appendWithChar(sb, phoneNumber, '\'', ", isRegistered=");
        sb.append(isRegistered);
        sb.append(", bio='");
        StringHelper.appendWithChar(sb, bio, '\'', ", localNameFirst='");
        StringHelper.appendWithChar(sb, localNameFirst, '\'', ", localNameLast='");
        StringHelper.appendWithChar(sb, localNameLast, '\'', ", dirty=");
        sb.append(dirty);
        sb.append(", mAllProfileItems=").append(mAllProfileItems);
        sb.append(", mCacheIsAppUser=").append(mCacheIsAppUser);
        sb.append('}');
        return sb.toString();
    }

    public JSONObject toJson() {
        JSONObject newJsonObj;
        // Starts from the profile JSON last saved in shared preferences, or from an empty object
        // when none is saved or it fails to parse. Only the fields this class owns are
        // overwritten, and other saved keys pass through.
        String currentInfo = SharedPrefsManager.getInstance().getUserProfileFromServer();
        if (!TextUtils.isEmpty(currentInfo)) {
            try {
                newJsonObj = new JSONObject(currentInfo);
            } catch (Exception e) {
                newJsonObj = new JSONObject();
            }
        } else {
            newJsonObj = new JSONObject();
        }

        try {
            newJsonObj.put("firstName", getNameFirst());
            newJsonObj.put("lastName", getNameLast());
            // The name key is rewritten as a nested object with first and last only when the saved
            // JSON already has one, keeping it in step with firstName and lastName.
            if (newJsonObj.has("name")) {
                JSONObject jsonName = new JSONObject();
                jsonName.put("first", getNameFirst());
                jsonName.put("last", getNameLast());
                if (jsonName.length() > 0) {
                    try {
                        newJsonObj.put("name", jsonName);
                    } catch (JSONException e) {
                        Utils.log("GlideUser", Log.getStackTraceString(e), 5);
                    }
                }
            }
            // The switch unboxes gender, so it must be non-null here; GENDER_UNKNOWN and any other
            // code become "".
            switch (getGender()) {
                case GlideUser.GENDER_FEMALE:
                    newJsonObj.put("gender", "female");
                    break;
                case GlideUser.GENDER_MALE:
                    newJsonObj.put("gender", "male");
                    break;
                default:
                    newJsonObj.put("gender", "");
                    break;
            }
            newJsonObj.put("picUrl", getPicUrl());
            // Email is written only when the identifier is of email type and non-empty; otherwise
            // any saved email key is kept.
            if (identifierType == IDENTIFIER_TYPE_EMAIL && !TextUtils.isEmpty(identifier)) {
                newJsonObj.put("email", identifier);
            }
        } catch (JSONException e) {
            // A JSON error stops the remaining puts, but the partly updated object is still
            // returned.
            e.printStackTrace();
        }

        return newJsonObj;
    }
}
