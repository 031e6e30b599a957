/*
 * A fun fact about how often the user talks to one contact, keyed by the stored text. The database
 * supplies the contact's frequency rank and thread, and describe fills a localized sentence with
 * the thread title and the rank.
 */
package com.ixbeto.glideapp.model;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;

import java.util.Locale;

public class ContactFrequencyFact extends FunFact {

    public ContactFrequencyFact(String text) {
        super(text);
    }

    /**
     * Returns an empty string when the rank is 0 or less. It runs database lookups, which is why
     * the base method is marked for worker threads.
     */
    @Override public String describe() {
        long total = Diablo1DatabaseHelper.getInstance().getFrequencyRank(text);
        GlideThread glideThread = Diablo1DatabaseHelper.getInstance().getThread(text);
        String fact = "";

        if (total > 0) {
            // English passes an ordinal suffix as a separate format argument: 1 gives st, 2 gives
            // nd, 3 gives rd, and any other rank, such as 11 or 22, gives th. Other languages use
            // a string without a suffix.
            if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                String ith = "th";
                if (total < 4) {
                    switch ((int) total) {
                        case 3:
                            ith = "rd";
                            break;
                        case 2:
                            ith = "nd";
                            break;
                        case 1:
                            ith = "st";
                            break;
                    }
                }
                fact = GlideApplication.appContext.getString(R.string.fun_fact_contact_frequency_en, glideThread.getDisplayTitle(), total, ith);
            } else
                fact = GlideApplication.appContext.getString(R.string.fun_fact_contact_frequency, glideThread.getDisplayTitle(), total);
        }
        return fact;
    }
}
