package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

/**
 * Loads address-book rows from the contacts database: either the contacts with the given ids, or
 * those whose name matches a search term. The content id tags the cursor with the screen mode it
 * was built for.
 */
public class NABCursorLoader extends CursorLoader {

    private final String contactIds;
    private final String match;
    private final boolean onlyFavorites;
    private final int limit;
    private final boolean search;
    private int contentId;

    /**
     * The contacts with these ids ("1,2,3"; all contacts when empty), at most limit (no limit when
     * 0 or less).
     */
    public NABCursorLoader(Context context, String contactIds, int limit) {
        super(context);
        this.contactIds = contactIds;
        this.limit = limit;
        this.match = null;
        this.onlyFavorites = false;
        this.search = false;
    }

    /**
     * The contacts whose name matches, leaving out the given ids.
     */
    public NABCursorLoader(Context context, String excludedContactIds, String match, boolean onlyFavorites) {
        super(context);
        this.contactIds = excludedContactIds;
        this.match = match;
        this.onlyFavorites = onlyFavorites;
        this.limit = 0;
        this.search = true;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getContentId() {
        return contentId;
    }

    @Override
    public Cursor loadInBackground() {
        ContactsDatabaseHelper helper = ContactsDatabaseHelper.getInstance();
        Cursor cursor = search
                ? helper.queryContactsForSearch(onlyFavorites, contactIds, match, false)
                : helper.queryContactCursor(contactIds, limit);
        if (cursor != null) {
            // fills the window now, on this thread
            cursor.getCount();
        }
        return cursor;
    }
}
