/*
 * Checks the push path end to end. Play services must be available, a non-empty token must be
 * stored and marked registered, a /push/token report must carry the user's id and that token, and
 * four notification channels must exist. After the app goes home, a new message makes the server
 * queue exactly one push to that token. Only once the push is delivered is the message stored and
 * shown on the one-to-one channel. Marking it read from the notification clears all notifications
 * and sets read status 1 both locally and in the peer's sync. Last, a push for an unstored group
 * thread must neither crash nor notify, and later pushes must still show.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.GlideMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import glideserver.GlideServer;

/**
 * Push from the README's start: with Play services on the phone Ann's push token reaches the server; Bob writes to
 * her while the app is open, she goes to the home screen (the app's live channels close), Bob writes again and the
 * server's push arrives as Firebase delivers it: stored, notified, and marked read from the notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AnnWithPush {
    @Test
    public void theTokenReachesTheServerAndAPushedMessageIsStoredNotifiedAndMarkedRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app));
        String token = SharedPrefsManager.getInstance().getGcmRegistrationId();
        assertFalse(token.isEmpty());
        assertTrue(SharedPrefsManager.getInstance().isGcmRegistered());
        JSONObject registered = null;
        // Keeps the last /push/token report, so the latest registration is the one checked.
        for (JSONObject report : server.reports()) {
            if (report.getString("path").equals("/push/token")) {
                registered = report;
            }
        }
        assertNotNull("the token reached /push/token", registered);
        assertEquals(GlideApplication.getMyGlideId(), registered.getString("glideId"));
        assertEquals(token, registered.getJSONObject("body").getString("token"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each channel id is the app package followed by the channel name.
        for (String channel : new String[]{"ChannelOneToOne", "ChannelGroup", "ChannelSystem", "ChannelSilent"}) {
            assertNotNull(channel, nm.getNotificationChannel("com.ixbeto.glideapp." + channel));
        }
        // The first message arrives while the app is open, so the conversation exists; home then
        // closes the live channels.
        driver.steps("peer-send:" + BOB + "=Hi Ann;home", server);
        // Counted before the new message so that exactly one new push can be required.
        int pushesBefore = server.pushOutbox().size();
        String threadId = bob.createThread(null, GlideApplication.getMyGlideId());
        bob.sendText(threadId, "Are you there?");
        // no live channel: the server pushes the message to her phone's token
        List<GlideServer.Push> pushes = server.pushOutbox();
        assertEquals(pushesBefore + 1, pushes.size());
        GlideServer.Push push = pushes.get(pushes.size() - 1);
        assertEquals(SharedPrefsManager.getInstance().getGcmRegistrationId(), push.token);
        String messageId = new JSONObject(push.data.get("j")).getString("messageId");
        // Shows that the message can only come from the push delivered next.
        assertNull("not synced otherwise", Diablo1DatabaseHelper.getInstance().getMessage(messageId));

        driver.steps("push", server);

        GlideMessage stored = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
        assertNotNull(stored);
        assertEquals("Are you there?", stored.getContent());
        // The first listed notification must be on the one-to-one channel.
        StatusBarNotification shown = driver.notifications().get(0);
        assertEquals("com.ixbeto.glideapp.ChannelOneToOne", shown.getNotification().getChannelId());
        assertTrue(driver.notificationsText(), driver.notificationsText().contains("Bob Smith: Are you there?"));

        driver.steps("notification-action:Are you there?>Mark as read", server);

        // The summary counts among the active notifications, so zero means both the message and
        // the summary are gone.
        assertEquals("no notification and no summary left", 0, nm.getActiveNotifications().length);
        // 1 is the status setMessageStatus uses to mark a message read in DatabaseHelpersTest,
        // where an unread pushed message has -1.
        assertEquals(Integer.valueOf(1), Diablo1DatabaseHelper.getInstance().getMessage(messageId).getStatus());
        JSONArray bobsMessages = bob.userSync().getJSONArray("messages");
        boolean readOnServer = false;
        // Scans the peer's user sync for this message; the last matching entry decides.
        for (int i = 0; i < bobsMessages.length(); i++) {
            JSONObject m = bobsMessages.getJSONObject(i);
            if (m.getString("messageId").equals(messageId)) {
                readOnServer = m.getInt("readStatus") == 1;
            }
        }
        assertTrue("Bob sees it read", readOnServer);

        // Bob watches in a group whose invitation hasn't reached the phone: the push, for a thread the app hasn't
        // stored, shows nothing and kills no thread of the app, and his next message still shows
        List<Throwable> crashes = new ArrayList<>();
        // Collects uncaught exceptions from any thread, so a crash inside push handling fails the
        // test instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        String groupId = bob.createThread("Weekend", GlideApplication.getMyGlideId());
        // The push names a thread id the phone has never stored.
        driver.receivePush(data("{\"env\":\"p\",\"apnType\":5,\"pushType\":\"isWatching\",\"threadId\":\"" + groupId
                + "\",\"title\":\"Bob Smith\",\"message\":\"is watching\"}"));
        assertTrue(crashes.toString(), crashes.isEmpty());
        // Zero is expected because mark-as-read already cleared the earlier notifications.
        assertEquals(driver.notificationsText(), 0, nm.getActiveNotifications().length);
        bob.sendText(threadId, "Still there?");
        // A second message on the known thread must still be pushed and shown after the group
        // push.
        driver.steps("push", server);
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertTrue(driver.notificationsText(), driver.notificationsText().contains("Bob Smith: Still there?"));
    }

}
