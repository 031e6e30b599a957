/*
 * Builds the scenario from one step string: peers are created, one of them sends a message to the
 * user before she registers, then registration runs and the app reopens. The test polls up to 60
 * times at 250 ms, about 15 s, until the thread sync has stored at least one message waiting to be
 * indexed. It then fires the index update and waits 12 s. The pending queue must end empty, and an
 * indexed item named after the message text must have a URL starting with the message prefix that
 * AppIndexService builds.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.ixbeto.glideapp.AppDriver;
import com.ixbeto.glideapp.PhoneAppStart;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideServer;

/**
 * AppIndexService runs from Play services' UPDATE_INDEX (its manifest receiver; PostLogin's schedule after the login
 * starts it too): the messages the thread sync brought go into the phone's on-device index, Bob's text under its
 * message URL and its text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIndexTest {
    private GlideServer server;

    @Test
    public void receivedMessagesAreIndexed() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        driver.steps("peer:+12015550123=Ann Lee;peer:+12015550188=Bob Smith;peer-send:+12015550188>+12015550123=Hi Ann;"
                + "type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;click:Continue;"
                + "click:Skip;reopen", server);
        // Stops early once a message is waiting to be indexed; if 15 s pass without one, the
        // assertions below fail instead.
        for (int i = 0; i < 60 && Diablo1DatabaseHelper.getInstance().getMessagesToIndexQuery().count() == 0; i++) {
            driver.waitFor(250);
        }
        driver.steps("appindex-update;wait:12000", server);

        assertEquals("nothing left to index", 0, Diablo1DatabaseHelper.getInstance().getMessagesToIndexQuery().count());
        Indexable found = null;
        for (Indexable item : FirebaseAppIndex.getInstance().indexed()) {
            // There is no break, so the last matching item is kept.
            if ("Hi Ann".equals(item.getProperties().get("name"))) {
                found = item;
            }
        }
        assertTrue("Bob's message is in the index", found != null);
        // buildIndexUrl with an empty id gives the prefix shared by all message URLs.
        assertTrue(found.getUrl(), found.getUrl().startsWith(AppIndexService.buildIndexUrl("message", "")));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
