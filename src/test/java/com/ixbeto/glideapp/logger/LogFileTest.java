/*
 * Registers a user on the local server, logs in through the UI, and advances the app clock so that
 * the logger's scheduled upload job runs. A peer's message then arrives and is opened and closed,
 * which produces user activity to log. The test reads the unique work entry for the upload job
 * from WorkManager and requires its state to be anything but FAILED. Finally it reads the
 * last-listed .log file in the app's external log folder and checks that it holds the logged-in
 * user's id as a JSON string field.
 */
package com.ixbeto.glideapp.logger;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.ixbeto.glideapp.AppDriver;
import com.ixbeto.glideapp.ConversationsTest;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.PhoneAppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import glideserver.GlideServer;

/**
 * GlideLogger from the README's start: with the Kinesis settings of the server's config the log upload job runs
 * (GlideLoggerUploadService no longer ends FAILED), and what the user does is written to a log file in the app's log
 * folder (external files, ".GlideLogs").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogFileTest {
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theUserSessionIsWrittenToALogFileAndTheUploadRuns() throws Exception {
        server = PhoneAppStart.startServer();
        server.newClient().register(ConversationsTest.PHONE, "Ann", "Lee");
        AppDriver driver = new AppDriver().launch();
        driver.steps(ConversationsTest.LOGIN, server);
        // The peer is added before the clock jump, so its later message arrives in a conversation
        // the app already knows.
        driver.peer(server, "+12015550188", "Bob Smith");
        // the upload job runs 10 s after the logger started
        driver.passClock(15000);
        driver.steps("peer-send:+12015550188=Hi Ann;wait:1500;click:Bob Smith;back", server);
        // Gives the click and the back navigation time to be logged before the checks.
        driver.passClock(2000);

        WorkInfo upload = null;
        // The loop keeps the last WorkInfo listed under the unique name, so upload holds the
        // latest entry, or stays null if the job was never enqueued.
        for (WorkInfo info : WorkManagerImpl.getInstance(GlideApplication.appContext)
                .getWorkInfosForUniqueWork("LOGUPLOADER_JOB_TAG").get()) {
            upload = info;
        }
        assertNotNull(upload);
        assertNotEquals(WorkInfo.State.FAILED, upload.getState());

        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".GlideLogs");
        // listFiles returns null when the folder doesn't exist, and the next assertion reports
        // that separately from an empty folder.
        File[] logs = folder.listFiles((dir, name) -> name.endsWith(".log"));
        assertNotNull(folder + " holds no files", logs);
        assertTrue(folder + " holds no log file", logs.length > 0);
        String written = new String(Files.readAllBytes(logs[logs.length - 1].toPath()), StandardCharsets.UTF_8);
        // Matches the exact fragment, quotes included, so the id must appear as the string value
        // of glideId.
        assertTrue(written, written.contains("\"glideId\":\"" + GlideApplication.getMyGlideId() + "\""));
    }
}
