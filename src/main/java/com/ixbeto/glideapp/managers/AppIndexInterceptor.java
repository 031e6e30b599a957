/*
 * Routes a search-result uri to the matching screen. It reads the last two path segments as a type
 * and an id, and looks up the id in local storage through Diablo1DatabaseHelper. A stored user
 * opens a chat, and a stored message or thread opens that thread in BroadcastActivity. Every other
 * outcome, including a null uri, falls through to the landing page, so the caller always gets a
 * screen started.
 */
package com.ixbeto.glideapp.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.List;

/**
 * Opens what an on-device search result points at. Results carry the URLs that
 * AppIndexService.buildIndexUrl makes: .../message/{messageId}, .../user/{glideId} and
 * .../thread/{threadId}. Anything else, or an item no longer stored, opens the landing page.
 */
public class AppIndexInterceptor {

    private AppIndexInterceptor() {
    }

    public static void intercept(Uri uri, Activity activity) {
        List<String> segments = uri == null ? null : uri.getPathSegments();
        // Needs at least a type segment and an id segment. A null uri gives null segments and
        // takes this path too.
        if (segments == null || segments.size() < 2) {
            Utils.log("AppIndexInterceptor", "intercept() not an index url: " + uri, Log.WARN);
            openLandingPage(activity);
            return;
        }
        // Only the last two segments count, so any prefix before the type is ignored. For example,
        // /app/message/m1 gives type "message" and id "m1".
        String type = segments.get(segments.size() - 2);
        String id = segments.get(segments.size() - 1);
        if ("user".equals(type)) {
            GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(id);
            if (user != null) {
                // The chat and thread paths both pass 15 as the intent source.
                BroadcastActivity.openChatWithUser(activity, user, 15);
                return;
            }
        } else if ("message".equals(type)) {
            GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(id);
            if (message != null) {
                // A message opens its own thread, and its id goes along as message_to_open.
                openThread(activity, message.getThreadId(), message.getMessageId());
                return;
            }
        } else if ("thread".equals(type)) {
            if (Diablo1DatabaseHelper.getInstance().getThread(id) != null) {
                openThread(activity, id, null);
                return;
            }
        }
        // Reached for an unknown type, or for a known type whose id is no longer stored.
        Utils.log("AppIndexInterceptor", "intercept() nothing stored for " + uri, Log.INFO);
        openLandingPage(activity);
    }

    private static void openThread(Activity activity, String threadId, String messageId) {
        Intent intent = new Intent(activity, BroadcastActivity.class);
        intent.putExtra("activity_mode", 71);
        intent.putExtra("INTENT_SOURCE", 15);
        intent.putExtra("selected_thread_id", threadId);
        if (messageId != null) {
            intent.putExtra("message_to_open", messageId);
        }
        activity.startActivity(intent);
    }

    private static void openLandingPage(Activity activity) {
        Intent intent = new Intent(activity, LandingPageActivity.class);
        // With CLEAR_TOP, a landing page already in the task is brought forward and the activities
        // above it are finished, instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
