/*
 * Feeds hand-made pushes to the app through the driver. Malformed JSON, a push with no j body and
 * a push whose env is not p must all show nothing. A p push with an unknown apnType and a title
 * and message is shown as title: message. apnType 11 sent with the user's own glideId opens the
 * change-number screen and sets the limbo flag.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.ixbeto.glideapp.ChangeNumberActivity;
import com.ixbeto.glideapp.GlideApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/** How GcmIntentService routes the push types, and drops a malformed push or one it doesn't act on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTypesTest extends AnnWithPush {
    @Test
    public void pushTypesAreRoutedAndMalformedPushesDropped() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // a body that is no JSON, a push without a body, and one of another environment: nothing is stored or shown
        driver.receivePush(data("{\"apnType\":1,\"context\":\"message\""));
        Map<String, String> noBody = new HashMap<>();
        noBody.put("glideId", GlideApplication.getMyGlideId());
        driver.receivePush(noBody);
        // env d is dropped even with a title and message, unlike the same push with env p below.
        driver.receivePush(data("{\"env\":\"d\",\"apnType\":7,\"title\":\"Staging\",\"message\":\"not shown\"}"));
        assertEquals(driver.notificationsText(), 0, nm.getActiveNotifications().length);

        // a type the app has no screen for is shown as a plain notification
        driver.receivePush(data("{\"env\":\"p\",\"apnType\":7,\"title\":\"News\",\"message\":\"Something new\"}"));
        assertTrue(driver.notificationsText(), driver.notificationsText().contains("News: Something new"));

        // the user's number went to another account (11): the change-number page opens over the app
        Map<String, String> limbo = data("{\"env\":\"p\",\"apnType\":11}");
        // The push carries the user's own glideId beside its body.
        limbo.put("glideId", GlideApplication.getMyGlideId());
        driver.receivePush(limbo);
        assertEquals(ChangeNumberActivity.class, driver.current().getClass());
        assertTrue(SharedPrefsManager.getInstance().isLimbo());
    }
}
