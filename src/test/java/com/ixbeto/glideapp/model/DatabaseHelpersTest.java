package com.ixbeto.glideapp.model;

import static org.junit.Assert.*;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.InviteObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The two databases on their own (no server): users, threads and members from the sync JSON, a pushed
 * message and its read state, multicast and cached files; invites in the address book database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DatabaseHelpersTest.TestApp.class, sdk = 35)
public class DatabaseHelpersTest {

    /** The application without its start-up work (SDK, analytics); only what the databases use. */
    public static class TestApp extends GlideApplication {
        @Override
        public void onCreate() {
            GlideApplication.instance = this;
            GlideApplication.appContext = this;
            GlideApplication.applicationContext = this;
            GlideApplication.context = this;
        }
    }

    @Test
    public void mainDatabase() throws Exception {
        GlideApplication.appContext = RuntimeEnvironment.getApplication();
        Diablo1DatabaseHelper db = Diablo1DatabaseHelper.getInstance();

        JSONObject me = new JSONObject().put("glideId", "me1").put("name", "Me Myself").put("picUrl", "http://img.example/me");
        GlideUser meUser = db.parseUser(me);
        GlideApplication.setMyUser(meUser);

        JSONObject bob = new JSONObject().put("glideId", "bob1").put("name", "Bob Builder").put("picUrl", "http://img.example/bob")
                .put("threadId", "t1").put("relation", 1);
        GlideUser bobUser = db.parseUser(bob);
        assertEquals(Integer.valueOf(Diablo1DatabaseHelper.Status.COMPLETE.getValue()), bobUser.getStatus());
        assertTrue(bobUser.isFriend());

        JSONObject thread = new JSONObject().put("threadId", "t1").put("type", "oneToOne").put("updatedAtMs", 1000L)
                .put("users", new JSONArray().put("me1").put("bob1"));
        List<GlideThread> threads = db.parseThreadSyncResponse(new JSONObject().put("threads", new JSONArray().put(thread)));
        assertEquals(1, threads.size());
        GlideThread t = db.getThread("t1");
        assertNotNull(t);
        assertEquals("Bob Builder", t.getDisplayTitle());
        assertEquals(2, db.getThreadParticipantCount("t1"));
        assertEquals(t, db.getThreadByGlideId("bob1"));

        JSONObject push = new JSONObject().put("context", "message").put("senderId", "bob1").put("threadId", "t1").put("messageId", "m1")
                .put("message", new JSONObject().put("messageId", "m1").put("threadId", "t1").put("senderId", "bob1")
                        .put("type", "text").put("content", "hello").put("createdAt", 5000L));
        GlideMessage m = db.insertMessageFromPush(push, Diablo1DatabaseHelper.PushSource.GCM_SOURCE);
        assertNotNull(m);
        assertEquals(Integer.valueOf(-1), m.getStatus());
        assertNull(db.insertMessageFromPush(push, Diablo1DatabaseHelper.PushSource.GCM_SOURCE));
        assertEquals(Integer.valueOf(1), db.getUnreadCount("t1"));
        assertTrue(db.setMessageStatus(m, 1));
        assertEquals(Integer.valueOf(0), db.getUnreadCount("t1"));
        assertEquals("m1", db.getLastMessageId(t));
        assertEquals(1, db.getThreads(10, Diablo1DatabaseHelper.Status.COMPLETE.getValue(), false).size());
        assertEquals(1, db.queryMessages("t1", 0, Long.MAX_VALUE, Integer.MAX_VALUE, false, false).size());
        assertEquals(1, db.getMessagesToIndexQuery().count());

        GlideMessage shout = db.createShoutoutMessage("data;1;2", "http://thumb.example/a.jpg", 640, 480);
        assertEquals(480, shout.getVideoSize().x);
        shout.setContent("bob1");
        db.updateMessage(shout);
        assertEquals(1, db.getPendingMulticastMessages().size());

        db.setUserBlocked("bob1", true);
        assertEquals(1, db.getBlockedUsers().size());
        assertTrue(db.getThread("t1").isBlocked());

        GlideUser placeholder = db.getUser("unknown1");
        assertEquals(Integer.valueOf(Diablo1DatabaseHelper.Status.INCOMPLETE.getValue()), placeholder.getStatus());

        db.addCachedFiles("/tmp/nothing.fvm");
        db.addCachedFiles("/tmp/other.fvm");
        CachedVideoMessagesFiles first = db.getCachedFiles("/tmp/nothing.fvm");
        db.touchCachedFiles(first);
        assertEquals("/tmp/other.fvm", db.getAllCachedFiles().get(0).getFilePath());
        assertEquals(2, db.getCachedFilesCount());

        db.updateVideoUrl("data;1;2", "data;3;4");
        assertEquals("data;3;4", db.getMessage(shout.getMessageId()).getVideoUrl());
        db.markAllMessagesForIndexing();
        assertEquals(2, db.getMessagesToIndexQuery().count());
        db.clearThreadData("t1");
        assertNull(db.getMessage("m1"));
    }

    @Test
    public void contactsDatabase() throws Exception {
        GlideApplication.appContext = RuntimeEnvironment.getApplication();
        ContactsDatabaseHelper c = ContactsDatabaseHelper.getInstance();
        ArrayMap<String, AddressbookContactPhone> phones = new ArrayMap<>();
        phones.put("+15551234567", null);
        List<InviteObject> created = c.createInviteObjects(phones, "hi ${link}", 47, InviteObject.INVITE_CATEGORY_PSEUDO_SMS, 0, 0L);
        assertEquals(1, created.size());
        assertEquals(0, c.createInviteObjects(phones, "hi", 47, InviteObject.INVITE_CATEGORY_PSEUDO_SMS, 0, 0L).size());
        InviteObject next = c.getNextInviteToSend(false);
        assertNotNull(next);
        next.setStatus(InviteObject.STATUS_SENT);
        next.setDateTimeLastAttempt(System.currentTimeMillis());
        c.getInviteObjectDao().update(next);
        assertEquals(1, c.countInvitesSentSince(0));
        assertEquals(1, c.getInvitesToReport(10).size());
        assertNull(c.getNextInviteToSend(true));
        c.resetInviteObjectsInFlightToBaseEarlierState();
        assertEquals(0, c.countNonGlideUsers());
        assertEquals("()", ContactsDatabaseHelper.toSqlInList(java.util.Arrays.asList("", "")));
        assertNull(c.findContactPhone("5551234567"));
    }
}
