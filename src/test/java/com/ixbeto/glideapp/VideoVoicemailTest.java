/*
 * Covers two ways into a chat from the address book. The first adds a contact who is not a user,
 * opens a chat for that number from the friend search and records a video. It then registers that
 * number as a peer and polls the peer's sync for the video. The second registers the peer before
 * the app user and opens the chat from the Contacts app entry, checking that the thread includes
 * the peer and has a server thread id.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * A video voicemail: the friend search's address-book contact who isn't a user opens a chat for the number
 * (BroadcastActivity.openChatWithContact); the server makes the thread with a user for that number, the video goes
 * there, and the contact finds it once they register with that number.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVoicemailTest {
    /**
     * Not a user while the video is recorded; driver.peer registers this number only afterwards.
     */
    static final String CARL = "+12015550177";
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aVideoRecordedForAContactReachesThemWhenTheyJoin() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // The contact step puts the number in the address book before contact access is allowed,
        // so the friend search can list it. The final 3000 ms wait gives the recording time to
        // upload.
        driver.steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
                + "contact:Carl Diaz=" + CARL + ";type:edit_profile_first_name=Ann;click:Save;click:OK;"
                + "click:Allow access;allow;wait:2000;click:Friends;click:friends_search;type:search_src_text=Carl;"
                + "click:Carl Diaz;wait:1500;record:2000;wait:3000", server);
        assertEquals(BroadcastActivity.class, driver.current().getClass());
        // the thread the server made for the number is titled with the contact's name
        assertTrue(driver.screenText(), driver.screenText().contains("To Carl Diaz"));

        GlideClient carl = driver.peer(server, CARL, "Carl Diaz");
        // Polls for up to 40 × 250 ms = 10 s and returns at the first video message; messages of
        // other types are passed over.
        for (int i = 0; i < 40; i++) {
            JSONArray messages = carl.userSync().getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                if ("video".equals(message.optString("type"))) {
                    // The sender must be the app user, looked up by the number that user
                    // registered with above.
                    assertEquals(server.glideIdOfPhone("+12015550123"), message.getString("senderId"));
                    assertTrue(server.storedClip(message.getString("videoUrl")) != null);
                    return;
                }
            }
            driver.waitFor(250);
        }
        throw new AssertionError("Carl got no video message");
    }

    /** The Contacts app's video voicemail entry of a contact who is a user opens the chat with that user. */
    @Test
    public void theContactsAppOpensTheChatWithTheContact() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // The peer registers before the app user, so the contact is already a user when the
        // address book is read.
        GlideClient bob = driver.peer(server, "+12015550188", "Bob Smith");
        driver.steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
                + "contact:Bobby=+12015550188;type:edit_profile_first_name=Ann;click:Save;click:OK;"
                + "click:Allow access;allow;wait:2000;contacts-app:Bobby;wait:1500", server);
        // The cast fails the test if the Contacts app entry opened any other screen.
        BroadcastActivity chat = (BroadcastActivity) driver.current();
        assertTrue(chat.getThreadInfo().getUserGlideIds().contains(bob.glideId()));
        // the server made their one-to-one thread, which the chat shows
        assertNotNull(chat.getThreadInfo().threadId);
    }
}
