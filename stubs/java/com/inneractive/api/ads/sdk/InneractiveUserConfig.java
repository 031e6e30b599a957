// Stand-in for the Inneractive ad SDK (ads, not served): targeting data handed to an ad request.
package com.inneractive.api.ads.sdk;

public class InneractiveUserConfig {

    public enum Gender {
        MALE,
        FEMALE
    }

    private Gender gender;
    private int age;

    public InneractiveUserConfig setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public InneractiveUserConfig setAge(int age) {
        this.age = age;
        return this;
    }
}
