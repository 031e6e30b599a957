/*
 * Exercises the two database helpers directly, without a server. The main test sets the current
 * user, parses a peer and a one-to-one thread from JSON, and inserts a pushed message. It then
 * checks duplicate pushes, unread counts, blocking, the order of cached files after one is
 * touched, and that clearing a thread removes its messages. The invite test creates an invite for
 * a number once, refuses a second one for the same number, and checks that marking the next invite
 * sent raises the sent count and lists it among the invites to report.
 */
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

import java.util.List;

/**
 * The rules of the two databases, in the app as it starts (GlideApplication from the manifest): users and threads
 * from the server's JSON, a pushed message and its read state, blocking, the cache cleanup order; invites in the
 * address book database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelpersTest {

    @Test
    public void mainDatabase() throws Exception {
        Diablo1DatabaseHelper db = Diablo1DatabaseHelper.getInstance();
        // The current user is set first; the thread below lists it beside the peer, and the
        // thread's title must be the peer's name.
        GlideApplication.setMyUser(db.parseUser(new JSONObject().put("glideId", "me1").put("name", "Me Myself")));

        // a user from the server is complete; an id nobody described yet is a placeholder the backlog completes
        GlideUser bob = db.parseUser(new JSONObject().put("glideId", "bob1").put("name", "Bob Builder")
                .put("picUrl", "http://img.example/bob").put("threadId", "t1").put("relation", 1));
        assertEquals(Integer.valueOf(Diablo1DatabaseHelper.Status.COMPLETE.getValue()), bob.getStatus());
        assertTrue(bob.isFriend());
        // getUser on an unknown id returns a placeholder with INCOMPLETE status rather than null.
        assertEquals(Integer.valueOf(Diablo1DatabaseHelper.Status.INCOMPLETE.getValue()), db.getUser("unknown1").getStatus());

        // a one-to-one thread is named after the other member and found by that member
        JSONObject thread = new JSONObject().put("threadId", "t1").put("type", "oneToOne").put("updatedAtMs", 1000L)
                .put("users", new JSONArray().put("me1").put("bob1"));
        db.parseThreadSyncResponse(new JSONObject().put("threads", new JSONArray().put(thread)));
        GlideThread t = db.getThread("t1");
        assertEquals("Bob Builder", t.getDisplayTitle());
        // Both listed users count as participants.
        assertEquals(2, db.getThreadParticipantCount("t1"));
        assertEquals(t, db.getThreadByGlideId("bob1"));

        // a pushed message arrives unread once; reading it clears the thread's unread count
        JSONObject push = new JSONObject().put("context", "message").put("senderId", "bob1").put("threadId", "t1").put("messageId", "m1")
                .put("message", new JSONObject().put("messageId", "m1").put("threadId", "t1").put("senderId", "bob1")
                        .put("type", "text").put("content", "hello").put("createdAt", 5000L));
        // The message is nested under message, with the same ids as the outer fields.
        GlideMessage m = db.insertMessageFromPush(push, Diablo1DatabaseHelper.PushSource.GCM_SOURCE);
        // A newly pushed message has status -1, unread.
        assertEquals(Integer.valueOf(-1), m.getStatus());
        // Inserting the same messageId again returns null, so a repeated push adds nothing.
        assertNull(db.insertMessageFromPush(push, Diablo1DatabaseHelper.PushSource.GCM_SOURCE));
        assertEquals(Integer.valueOf(1), db.getUnreadCount("t1"));
        // Setting status 1 returns true and drops the thread's unread count from 1 to 0.
        assertTrue(db.setMessageStatus(m, 1));
        assertEquals(Integer.valueOf(0), db.getUnreadCount("t1"));

        // blocking a user blocks the conversation with them
        db.setUserBlocked("bob1", true);
        assertTrue(db.getBlockedUsers().stream().anyMatch(u -> "bob1".equals(u.getGlideId())));
        assertTrue(db.getThread("t1").isBlocked());

        // the cache cleanup takes the least recently used clip first
        db.addCachedFiles("/tmp/first.fvm");
        db.addCachedFiles("/tmp/second.fvm");
        // Touching first makes it the most recently used, so the untouched second must come
        // earlier in the order cleanup follows.
        db.touchCachedFiles(db.getCachedFiles("/tmp/first.fvm"));
        List<CachedVideoMessagesFiles> files = db.getAllCachedFiles();
        assertTrue(indexOf(files, "/tmp/second.fvm") < indexOf(files, "/tmp/first.fvm"));

        db.clearThreadData("t1");
        assertNull(db.getMessage("m1"));
    }

    /**
     * Returns the position of the first file with this path, or -1 if none has it.
     */
    private static int indexOf(List<CachedVideoMessagesFiles> files, String path) {
        for (int i = 0; i < files.size(); i++) {
            if (path.equals(files.get(i).getFilePath())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void invitesAreMadeOncePerNumberAndSentOnce() throws Exception {
        ContactsDatabaseHelper c = ContactsDatabaseHelper.getInstance();
        // Taken first so that the check below measures a rise of one, whatever was already
        // counted.
        long sentBefore = c.countInvitesSentSince(0);
        ArrayMap<String, AddressbookContactPhone> phones = new ArrayMap<>();
        // A null contact is accepted; the number is the key the invite is made for.
        phones.put("+15551234567", null);
        assertEquals(1, c.createInviteObjects(phones, "hi ${link}", 47, InviteObject.INVITE_CATEGORY_PSEUDO_SMS, 0, 0L).size());
        // A second call for the same number creates nothing, even with different text.
        assertEquals(0, c.createInviteObjects(phones, "hi", 47, InviteObject.INVITE_CATEGORY_PSEUDO_SMS, 0, 0L).size());

        InviteObject next = c.getNextInviteToSend(false);
        assertNotNull(next);
        next.setStatus(InviteObject.STATUS_SENT);
        next.setDateTimeLastAttempt(System.currentTimeMillis());
        // Status and last-attempt time are set on the object, then written back through the DAO.
        c.getInviteObjectDao().update(next);
        assertEquals(sentBefore + 1, c.countInvitesSentSince(0));
        // The sent invite must be among those returned for the argument 10.
        assertTrue(c.getInvitesToReport(10).stream().anyMatch(i -> i.getId().equals(next.getId())));
    }
}
