package com.ixbeto.glideapp.Utils;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Comparator;

/**
 * Section index of the address-book lists, over a cursor sorted by contact name. Names that start
 * with no letter of the alphabet fall in the "#" section, which comes first in the cursor's order
 * and last in section lists.
 */
public class NABAlphabetIndexer extends AlphabetIndexer {

    public static final String OTHER_SECTION = "#";
    public static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static final Comparator<String> SECTION_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean aOther = OTHER_SECTION.equals(a);
            boolean bOther = OTHER_SECTION.equals(b);
            if (aOther || bOther) {
                return aOther == bOther ? 0 : (aOther ? 1 : -1);
            }
            return a.compareToIgnoreCase(b);
        }
    };

    public NABAlphabetIndexer(Cursor cursor, int sortedColumnIndex) {
        super(cursor, sortedColumnIndex, ALPHABET);
    }

    /**
     * The section letters, in section order (a blank for the "#" section).
     */
    public String getSectionLetters() {
        return mAlphabet.toString();
    }
}
