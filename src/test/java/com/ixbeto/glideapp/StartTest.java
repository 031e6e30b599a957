package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixbeto.glideapp.auth.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as a new user starts it: the manifest's launcher hands over to registration's phone number step. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserLandsOnPhoneNumberEntry() {
        AppDriver driver = new AppDriver().launch();

        assertEquals(RegistrationActivity.class, driver.current().getClass());
        String screen = driver.screenText();
        assertTrue(screen, screen.contains("Enter your phone number"));
        assertTrue(driver.find("registration_phone_input") instanceof EditText);
        assertTrue(driver.find("Next").isShown());
    }
}
