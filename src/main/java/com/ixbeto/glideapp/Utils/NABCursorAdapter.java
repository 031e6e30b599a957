package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.ixbeto.glideapp.model.contacts.dao.GlideAddressbookContactDao;

/**
 * Base of the address-book lists: a CursorAdapter over contact rows sorted by name, with a section
 * index. A row that starts a section (the first row when not sorted by name) is of view type 1 and
 * shows a header.
 */
public abstract class NABCursorAdapter extends CursorAdapter {

    /** 2: sorted by name, with letter sections. */
    public static final int SORT_BY_NAME = 2;

    public int sortOrder = SORT_BY_NAME;
    public NABAlphabetIndexer sectionIndexer;

    public NABCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        buildIndexer(c);
    }

    private void buildIndexer(Cursor cursor) {
        if (sectionIndexer != null) {
            // stop watching the old cursor
            sectionIndexer.setCursor(null);
            sectionIndexer = null;
        }
        if (cursor != null) {
            int nameColumn = cursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactName.columnName);
            if (nameColumn >= 0) {
                sectionIndexer = new NABAlphabetIndexer(cursor, nameColumn);
            }
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildIndexer(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (sortOrder != SORT_BY_NAME || sectionIndexer == null) {
            return position == 0 ? 1 : 0;
        }
        int section = sectionIndexer.getSectionForPosition(position);
        return sectionIndexer.getPositionForSection(section) == position ? 1 : 0;
    }
}
