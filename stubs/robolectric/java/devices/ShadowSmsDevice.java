// Stand-in for the phone's SMS radio (a device): Robolectric's SmsManager shadow, which records what is sent, with the phone's message splitting and its "sent" reports.
package devices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's SMS: divideMessage splits a text as the radio sends it (160 characters in one 7-bit message, 153 a
 * part when it needs several; 70 and 67 for other text), and each text sent goes out at once: it is kept (sent(),
 * "number: text") and its sent intents are fired with RESULT_OK, as the radio reports a sent part.
 */
@Implements(SmsManager.class)
public class ShadowSmsDevice extends ShadowSmsManager {
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    /** The texts sent so far, oldest first, each as "number: text". */
    public static List<String> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** A new phone: nothing sent yet (Devices.install). */
    static void clear() {
        SENT.clear();
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean sevenBit = true;
        for (int i = 0; i < text.length(); i++) {
            // Any char below 128 counts as 7-bit here, whereas the radio uses the GSM 7-bit
            // alphabet, in which some ASCII characters take two septets and others have no code at
            // all, so a split can differ from a phone's.
            sevenBit &= text.charAt(i) < 128;
        }
        int single = sevenBit ? 160 : 70;
        int part = sevenBit ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= single) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += part) {
            parts.add(text.substring(start, Math.min(text.length(), start + part)));
        }
        return parts;
    }

    @Override
    @Implementation
    protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        sent(destinationAddress, text, Collections.singletonList(sentIntent));
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        StringBuilder text = new StringBuilder();
        for (String p : parts) {
            text.append(p);
        }
        sent(destinationAddress, text.toString(), sentIntents);
    }

    /** The text is out: kept, and each sent intent reported as the radio reports a part sent. */
    private static void sent(String number, String text, List<PendingIntent> sentIntents) {
        SENT.add(number + ": " + text);
        Context context = RuntimeEnvironment.getApplication();
        // Delivery intents are never fired here, whereas a phone fires them when the network
        // reports that the text was delivered.
        for (PendingIntent pi : sentIntents == null ? Collections.<PendingIntent>emptyList() : sentIntents) {
            if (pi != null) {
                context.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
            }
        }
    }
}
