// Stand-in for Facebook's login page (test scope): the page the Facebook SDK's login dialog loads, where the user signs in.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import glideserver.GlideServer;

/**
 * The user signs in on the login page the SDK's web dialog (com.facebook.internal.WebDialog) shows and allows the
 * permissions it asks for (its "scope"): the page sends the dialog to its redirect_uri with a new access token, the
 * granted scopes and a signed request naming the user, as Facebook's page does, so the SDK's own dialog code
 * takes the login from there. The user and the token are Facebook's (the server replacement's Facebook stand-in),
 * so Graph knows them.
 */
public final class FacebookLoginPage {
    private FacebookLoginPage() {
    }

    /** Signs in on the login dialog that is showing; false when none shows. */
    public static boolean signIn(GlideServer facebook) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            WebView page = dialog.isShowing() && dialog.getClass().getName().equals("com.facebook.internal.WebDialog")
                    ? find(dialog.getWindow().getDecorView()) : null;
            String asked = page == null ? null : shadowOf(page).getLastLoadedUrl();
            if (asked == null) {
                continue;
            }
            Uri request = Uri.parse(asked);
            String[] account = facebook.facebookSignIn();
            String userId = account[0];
            String payload = "{\"user_id\":\"" + userId + "\",\"issued_at\":" + System.currentTimeMillis() / 1000 + "}";
            // The signature part is the fixed text "sig" rather than an HMAC-SHA256 of the
            // payload. The payload is standard Base64 with padding, while Facebook's signed
            // request uses URL-safe Base64 without padding and names its algorithm in the payload,
            // so only code that skips verification accepts it.
            String signedRequest = "sig." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            Uri.Builder answer = new Uri.Builder()
                    .appendQueryParameter("access_token", account[1])
                    .appendQueryParameter("expires_in", "5183999")
                    .appendQueryParameter("granted_scopes", request.getQueryParameter("scope"))
                    .appendQueryParameter("denied_scopes", "")
                    .appendQueryParameter("signed_request", signedRequest);
            if (request.getQueryParameter("e2e") != null) {
                answer.appendQueryParameter("e2e", request.getQueryParameter("e2e"));
            }
            String redirect = request.getQueryParameter("redirect_uri") + "#" + answer.build().getEncodedQuery();
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
            return true;
        }
        return false;
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
