/*
 * Each test launches the phone app against a fresh server replacement and drives registration with
 * AppDriver step strings. The new-user test goes from number and SMS code through picture and name
 * to the landing page, then checks the account, auth token, saved markers and the profile as
 * another user sees it. The known-number test registers the number on the server first and expects
 * the app to offer that profile. The last test tries an empty number and a wrong code before the
 * right one.
 */
package com.ixbeto.glideapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import com.ixbeto.glideapp.AppDriver;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.PhoneAppStart;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * Registration from the launcher against the server replacement: a new number makes a profile, a known number
 * logs in to its profile, and the checks on the way (empty number, wrong code).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
    private static final String PHONE = "+12015550123";
    /**
     * Steps from the launcher up to the SMS code screen: the number without its +1, Next, then the
     * confirmation.
     */
    private static final String TO_CODE = "type:registration_phone_input=2015550123;click:Next;click:Yes, that's right";

    private final Application app = RuntimeEnvironment.getApplication();
    private GlideServer server;
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        // A new server for each test, stopped after it.
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newUserRegistersWithPictureAndLandsOnLandingPage() throws Exception {
        assertEquals(RegistrationActivity.class, driver.current().getClass());
        // Continues past the code to the picture, the name Ann Lee, saving, and the access
        // prompts.
        driver.steps(TO_CODE + ";sms;click:edit_profile_image;photo;click:Use photo"
                + ";type:edit_profile_first_name=Ann;type:edit_profile_last_name=Lee;click:Save;click:OK"
                + ";click:Allow access;allow", server);

        assertTrue(driver.screenText(), driver.awaitScreen(LandingPageActivity.class, 10000));
        // the account, of the type the app's authenticator declares, holds the server's glide id
        Account[] accounts = AccountManager.get(app).getAccountsByType(authenticatorAccountType());
        assertEquals(1, accounts.length);
        // The account is named by the full number, with its +1.
        assertEquals(PHONE, accounts[0].name);
        String glideId = server.glideIdOfPhone(PHONE);
        // The app's auth token is the glide id the server gave the number.
        assertEquals(glideId, SharedVariables.getAuthToken(app));
        // PostLogin ran: the contact list was synced, the registration markers are cleared
        assertTrue(SharedPrefsManager.getInstance().getContactListDateLastSync() > 0);
        assertEquals(0L, SharedPrefsManager.getInstance().getValidateNumberTimestamp());

        // the profile and the picture reached the server
        GlideClient other = server.newClient();
        // A second registered user reads Ann's profile, as any other user would.
        other.register("+12015550999", "Bob", "Other");
        JSONObject profile = other.post("/user/profile", new JSONObject().put("glideIds", new JSONArray().put(glideId)))
                .getJSONArray("users").getJSONObject(0);
        assertEquals("Ann Lee", profile.getString("name"));
        HttpURLConnection picture = (HttpURLConnection) new URL(profile.getString("picUrl")).openConnection();
        // The picture url must serve the image.
        assertEquals(200, picture.getResponseCode());
        try (InputStream in = picture.getInputStream()) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the uploaded picture is a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void knownNumberContinuesAsItsProfile() throws Exception {
        GlideClient earlier = server.newClient();
        // The number is registered on the server before the app sees it, under the name Old
        // Profile.
        String glideId = earlier.register(PHONE, "Old", "Profile");

        driver.steps(TO_CODE + ";sms", server);
        assertTrue(driver.screenText(), driver.screenText().contains("Old Profile"));
        driver.steps("click:login_as_continue;click:Skip", server);

        assertTrue(driver.screenText(), driver.awaitScreen(LandingPageActivity.class, 10000));
        assertEquals(glideId, SharedVariables.getAuthToken(app));
        // No new glide id was made: the number still maps to the earlier one.
        assertEquals(glideId, server.glideIdOfPhone(PHONE));
    }

    @Test
    public void emptyNumberAndWrongCodeAreRejected() throws Exception {
        driver.steps("type:registration_phone_input=;click:Next", server);
        assertTrue(driver.screenText().contains(app.getString(R.string.registration_phone_missing)));
        // An empty number sends no SMS at all.
        assertTrue(server.smsOutbox().isEmpty());

        driver.steps(TO_CODE, server);
        // The code the server really sent, waited for up to 5000 ms.
        String code = server.awaitSmsTo(PHONE, 5000).code();
        // A code sure to differ: one more, wrapped at 10000 and zero-padded to four digits, so
        // 9999 becomes 0000 and 0412 becomes 0413.
        String wrong = String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000);
        driver.steps("type:sms_code_input=" + wrong + ";click:Verify", server);
        // A rejected code keeps the user on the registration screen.
        assertEquals(RegistrationActivity.class, driver.current().getClass());
        assertTrue(driver.screenText().contains(app.getString(R.string.sms_code_rejected)));

        // The right code still works after a wrong one.
        driver.steps("type:sms_code_input=" + code + ";click:Verify", server);
        assertTrue(driver.screenText(), driver.awaitScreen(EditProfileActivity.class, 10000));
    }

    /** The account type in the authenticator xml that the manifest names for the app's authenticator service. */
    private String authenticatorAccountType() throws Exception {
        // Finds the app's own services that answer the authenticator intent; there must be exactly
        // one, and it must be AccountAuthenticatorService.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(AccountAuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        // The metadata entry holds the resource id of the authenticator xml.
        int xml = services.get(0).serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME);
        XmlResourceParser parser = app.getResources().getXml(xml);
        // Skips to the first start tag, failing if the document ends first.
        while (parser.next() != XmlPullParser.START_TAG) {
            assertFalse(parser.getEventType() == XmlPullParser.END_DOCUMENT);
        }
        // accountType must be a string resource reference; 0 means it is missing or not a
        // reference, which fails the next line.
        int type = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0);
        assertTrue(type != 0);
        return app.getString(type);
    }
}
