/*
 * Carries the data for one discover card: a user's id, name, gender, age, location and last-seen
 * time, plus the kind of card to show. The only constructor sets every field, and after that the
 * class offers getters alone. The constructor normalizes gender to one of two letters.
 */
package com.ixbeto.glideapp.model.contacts;

import android.location.Location;

import java.util.Calendar;

/**
 * Data encapsulation class which holds all the necessary information for a discover card
 */
public class DiscoverCardObject {

    public static final String TAG = "DiscoverCardObject";

    /**
     * The card kinds are intro 0, discover 1, empty 2 and ad 3, declared out of numeric order.
     */
    public static final int CARD_TYPE_INTRO_TO_DISCOVER = 0;
    public static final int CARD_TYPE_AD = 3;
    public static final int CARD_TYPE_EMPTY_CARD = 2;
    public static final int CARD_TYPE_DISCOVER_CARD = 1;
    public static final int IMAGE_SIZE = 200;

    public static final char GENDER_FEMALE = 'f';
    public static final char GENDER_MALE = 'm';

    private String glideId;
    private String userName;
    private char gender;
    private int age;
    private Location location;
    private Calendar lastSeen;

    /**
     * This default never survives, because the only constructor overwrites it with its argument.
     */
    private int cardType = CARD_TYPE_DISCOVER_CARD;

    public DiscoverCardObject(String glideId, String userName, char gender, int age,
        Location location, Calendar lastSeen, int cardType) {
        this.glideId = glideId;

        this.userName = userName;
        // Any value other than 'm' becomes 'f'. For example, 'M' or an unset '\0' yields
        // GENDER_FEMALE.
        this.gender = gender == GENDER_MALE ? GENDER_MALE : GENDER_FEMALE;
        this.age = age;
        this.location = location;
        // The Location and Calendar are stored by reference and returned as-is, so changing them
        // elsewhere changes this card.
        this.lastSeen = lastSeen;

        this.cardType = cardType;
    }

    public int getAge() {
        return age;
    }

    public int getCardType() {
        return cardType;
    }

    public char getGender() {
        return gender;
    }

    public String getGlideId() {
        return glideId;
    }

    public Calendar getLastSeen() {
        return lastSeen;
    }

    public Location getLocation() {
        return location;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();

        lBuilder.append("DiscoverCardObject [mGlideId=");
        lBuilder.append(this.glideId);
        lBuilder.append(", mUserName=");
        lBuilder.append(this.userName);
        lBuilder.append(", mGender=");
        lBuilder.append(this.gender);
        lBuilder.append(", mAge=");
        lBuilder.append(this.age);
        lBuilder.append(", mLocation=");
        lBuilder.append(this.location);
        lBuilder.append(", mLastSeen=");
        lBuilder.append(this.lastSeen);
        lBuilder.append(", mImageUrl=");
        // No image URL field exists, so the entry always prints as "null". The cast selects the
        // append(String) overload.
        lBuilder.append((String) null);
        lBuilder.append(", mCardType=");
        lBuilder.append(this.cardType);
        lBuilder.append("]");

        return lBuilder.toString();
    }

}
