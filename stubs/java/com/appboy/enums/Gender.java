// Stand-in for the Appboy Android SDK (analytics, not served): the user gender values.
package com.appboy.enums;

public enum Gender {
    MALE,
    FEMALE
}
