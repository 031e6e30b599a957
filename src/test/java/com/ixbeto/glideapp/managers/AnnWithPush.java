/*
 * Shared setup for the push tests. Before each test it starts the local server, registers the
 * logged-in user on it, logs in through the launcher, and adds a peer whose client the subclasses
 * use to create threads and send messages. The server is stopped afterwards only if the field is
 * still set, because a subclass may stop it itself and null the field.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.AppDriver;
import com.ixbeto.glideapp.ConversationsTest;
import com.ixbeto.glideapp.PhoneAppStart;

import org.junit.After;
import org.junit.Before;

import java.util.HashMap;
import java.util.Map;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * The start of the push tests, as a user gets there: the server replacement runs, Ann (known to it) logs in on this
 * phone from the launcher (her phone's push token reaches the server) and Bob registers from another phone. One
 * test a class: each starts in its own process.
 */
abstract class AnnWithPush {
    /**
     * The peer's phone number, also used by subclasses in step strings such as peer-send.
     */
    static final String BOB = "+12015550188";

    GlideServer server;
    AppDriver driver;
    GlideClient bob;

    @Before
    public void login() throws Exception {
        server = PhoneAppStart.startServer();
        server.newClient().register(ConversationsTest.PHONE, "Ann", "Lee");
        driver = new AppDriver().launch();
        driver.steps(ConversationsTest.LOGIN, server);
        bob = driver.peer(server, BOB, "Bob Smith");
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** A push's data with this JSON body ("j"), as the server sends it. */
    static Map<String, String> data(String j) {
        Map<String, String> data = new HashMap<>();
        // Only the j key is set; callers add glideId themselves when a push type needs it.
        data.put("j", j);
        return data;
    }
}
