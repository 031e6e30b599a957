/*
 * Maps GlideThread entities to rows of the GLIDE_THREAD SQLite table for the greenDAO AbstractDao
 * base class, which owns the statements and cursors and calls the hooks here. createTable builds
 * the table and its six indexes, and dropTable removes them. Writes go through bindValues, which
 * puts the 28 fields into 1-based statement slots; after an insert, updateKeyAfterInsert copies
 * the new row id back into the entity. Reads go through readKey and the two readEntity methods,
 * which take cursor column offset+n for Property ordinal n. Properties, the CREATE TABLE column
 * order, the bind slots and the constructor argument order must therefore stay in step.
 */
package com.ixbeto.glideapp.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.GlideThread;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GLIDE_THREAD".
 */
public class GlideThreadDao extends AbstractDao<GlideThread, Long> {

    /**
     * Used unquoted in the CREATE INDEX statements, while createTable and dropTable spell the name
     * as a quoted literal, so renaming the table means changing all of these together.
     */
    public static final String TABLENAME = "GLIDE_THREAD";

    /**
     * Properties of entity GlideThread.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only property flagged as primary key, and it maps to the Android-style
         * _id column that readKey, getKey and updateKeyAfterInsert handle. Each ordinal n below is
         * read from cursor column offset+n and bound to statement slot n+1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * THREAD_ID is declared UNIQUE, so inserting a second row with the same non-null threadId
         * fails with a constraint error, while SQLite still allows any number of rows whose
         * THREAD_ID is NULL.
         */
        public final static Property ThreadId = new Property(1, String.class, "threadId", false, "THREAD_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property TitleCustomized = new Property(3, String.class, "titleCustomized", false, "TITLE_CUSTOMIZED");
        public final static Property DateLastUpdatedMs = new Property(4, Long.class, "dateLastUpdatedMs", false, "DATE_LAST_UPDATED_MS");
        public final static Property DateSortByMs = new Property(5, Long.class, "dateSortByMs", false, "DATE_SORT_BY_MS");
        /**
         * Boolean properties such as this one are stored as INTEGER 1 or 0, or as NULL when the
         * entity field is null.
         */
        public final static Property IsHidden = new Property(6, Boolean.class, "isHidden", false, "IS_HIDDEN");
        public final static Property DateSilentUntilMs = new Property(7, Long.class, "dateSilentUntilMs", false, "DATE_SILENT_UNTIL_MS");
        public final static Property GlideIdOfInvitor = new Property(8, String.class, "glideIdOfInvitor", false, "GLIDE_ID_OF_INVITOR");
        public final static Property DateLastClearedAllMessagesMs = new Property(9, Long.class, "dateLastClearedAllMessagesMs", false, "DATE_LAST_CLEARED_ALL_MESSAGES_MS");
        public final static Property DidFetchAllMessagesFromServer = new Property(10, Boolean.class, "didFetchAllMessagesFromServer", false, "DID_FETCH_ALL_MESSAGES_FROM_SERVER");
        public final static Property Status = new Property(11, Integer.class, "status", false, "STATUS");
        public final static Property LastUnsentText = new Property(12, String.class, "lastUnsentText", false, "LAST_UNSENT_TEXT");
        public final static Property SyncToken = new Property(13, String.class, "syncToken", false, "SYNC_TOKEN");
        public final static Property IsNotificationsEnabled = new Property(14, Boolean.class, "isNotificationsEnabled", false, "IS_NOTIFICATIONS_ENABLED");
        public final static Property TitleGenerated = new Property(15, String.class, "titleGenerated", false, "TITLE_GENERATED");
        public final static Property DateLastTitleChangMs = new Property(16, Long.class, "dateLastTitleChangMs", false, "DATE_LAST_TITLE_CHANG_MS");
        public final static Property DateLastVisitMs = new Property(17, Long.class, "dateLastVisitMs", false, "DATE_LAST_VISIT_MS");
        public final static Property Tag = new Property(18, Integer.class, "tag", false, "TAG");
        public final static Property Dirty = new Property(19, Boolean.class, "dirty", false, "DIRTY");
        /**
         * Ordinals 20 to 25 carry sync and message names, but bindValues and the in-place
         * readEntity fill these columns from, and back into, the entity's title-source, last-read,
         * last-sender, last-message-text and last-invite accessors. Queries built on these
         * properties therefore filter the values those accessors hold.
         */
        public final static Property ForwardSyncToken = new Property(20, String.class, "forwardSyncToken", false, "FORWARD_SYNC_TOKEN");
        public final static Property ForwardSyncTimestampMs = new Property(21, Long.class, "forwardSyncTimestampMs", false, "FORWARD_SYNC_TIMESTAMP_MS");
        public final static Property BackwardSyncToken = new Property(22, String.class, "backwardSyncToken", false, "BACKWARD_SYNC_TOKEN");
        public final static Property BackwardSyncTimestampMS = new Property(23, Long.class, "backwardSyncTimestampMS", false, "BACKWARD_SYNC_TIMESTAMP_MS");
        public final static Property LastUpdatedMessageId = new Property(24, String.class, "lastUpdatedMessageId", false, "LAST_UPDATED_MESSAGE_ID");
        public final static Property LastUpdatedMessageMs = new Property(25, Long.class, "lastUpdatedMessageMs", false, "LAST_UPDATED_MESSAGE_MS");
        public final static Property IsAdminInviteOnly = new Property(26, Boolean.class, "isAdminInviteOnly", false, "IS_ADMIN_INVITE_ONLY");
        public final static Property IsAdmin = new Property(27, Boolean.class, "isAdmin", false, "IS_ADMIN");
    }

    /**
     * Builds the DAO from its configuration alone, with no DaoSession passed to the base class.
     */
    public GlideThreadDao(DaoConfig config) {
        super(config);
    }

    /**
     * Same as the other constructor, but also hands the session to the base class.
     */
    public GlideThreadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into every CREATE INDEX, so with ifNotExists true the whole method
        // can be rerun on an existing schema. With false, a second call throws because the table
        // already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are listed in Property ordinal order, which matters because readEntity reads by
        // position. AUTOINCREMENT makes SQLite hand out ever-increasing _id values that are not
        // reused after deletes, and _id is taken from the entity only when the entity already has
        // one.
        db.execSQL(
                "CREATE TABLE " + constraint + "'GLIDE_THREAD' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'THREAD_ID' TEXT UNIQUE ," +
                "'TYPE' TEXT,"+
                "'TITLE_CUSTOMIZED' TEXT,"+
                "'DATE_LAST_UPDATED_MS' INTEGER,"+
                "'DATE_SORT_BY_MS' INTEGER,"+
                "'IS_HIDDEN' INTEGER,"+
                "'DATE_SILENT_UNTIL_MS' INTEGER,"+
                "'GLIDE_ID_OF_INVITOR' TEXT,"+
                "'DATE_LAST_CLEARED_ALL_MESSAGES_MS' INTEGER,"+
                "'DID_FETCH_ALL_MESSAGES_FROM_SERVER' INTEGER,"+
                "'STATUS' INTEGER,"+
                "'LAST_UNSENT_TEXT' TEXT,"+
                "'SYNC_TOKEN' TEXT,"+
                "'IS_NOTIFICATIONS_ENABLED' INTEGER,"+
                "'TITLE_GENERATED' TEXT,"+
                "'DATE_LAST_TITLE_CHANG_MS' INTEGER,"+
                "'DATE_LAST_VISIT_MS' INTEGER,"+
                "'TAG' INTEGER,"+
                "'DIRTY' INTEGER,"+
                "'FORWARD_SYNC_TOKEN' TEXT,"+
                "'FORWARD_SYNC_TIMESTAMP_MS' INTEGER,"+
                "'BACKWARD_SYNC_TOKEN' TEXT,"+
                "'BACKWARD_SYNC_TIMESTAMP_MS' INTEGER,"+
                "'LAST_UPDATED_MESSAGE_ID' TEXT,"+
                "'LAST_UPDATED_MESSAGE_MS' INTEGER,"+
                "'IS_ADMIN_INVITE_ONLY' INTEGER,"+
                "'IS_ADMIN' INTEGER"+
                ");");
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_THREAD_THREAD_ID" +
                " ON " + TABLENAME + " (" +
                Properties.ThreadId.columnName + ");");
        // Single-column indexes on TYPE, STATUS, TAG and BACKWARD_SYNC_TIMESTAMP_MS speed up WHERE
        // and ORDER BY on those columns, at the cost of extra work on each insert and update.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_THREAD_TYPE" +
                " ON " + TABLENAME + " (" +
                Properties.Type.columnName + ");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_THREAD_STATUS" +
                " ON " + TABLENAME + " (" +
                Properties.Status.columnName + ");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_THREAD_TAG" +
                " ON " + TABLENAME + " (" +
                Properties.Tag.columnName + ");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_THREAD_BACKWARD_SYNC_TIMESTAMP_MS" +
                " ON " + TABLENAME + " (" +
                Properties.BackwardSyncTimestampMS.columnName + ");");
        // This composite index serves filters on IS_HIDDEN alone or on IS_HIDDEN together with
        // TITLE_CUSTOMIZED, but not on TITLE_CUSTOMIZED alone, because SQLite uses a multi-column
        // index starting from its leftmost column.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_THREAD_IS_HIDDEN_TITLE_CUSTOMIZED" +
                " ON " + TABLENAME + " (" +
                Properties.IsHidden.columnName + "," +
                Properties.TitleCustomized.columnName + ");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes along with it, so no separate DROP INDEX is needed.
        // Without ifExists, dropping a table that does not exist throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GLIDE_THREAD'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, GlideThread entity) {
        // Each field below is bound only when it is non-null; an unbound slot goes to SQLite as
        // NULL. Clearing first keeps a value bound for an earlier entity from staying in a slot
        // when the statement is reused for this one.
        stmt.clearBindings();

        Long threadRowId = entity.getThreadRowId();
        if (threadRowId != null) {
            // When the row id is null, the _id slot stays NULL and SQLite assigns a new id on
            // insert, which updateKeyAfterInsert then stores back into the entity.
            stmt.bindLong(1, threadRowId);
        }

        String threadId = entity.getThreadId();
        if (threadId != null) {
            stmt.bindString(2, threadId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        // getTitle is what fills TITLE_CUSTOMIZED, and the in-place readEntity writes the same
        // column back through setTitle.
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        Long dateLastUpdatedMs = entity.getDateLastUpdatedMs();
        if (dateLastUpdatedMs != null) {
            stmt.bindLong(5, dateLastUpdatedMs);
        }

        Long dateSortByMs = entity.getDateSortByMs();
        if (dateSortByMs != null) {
            stmt.bindLong(6, dateSortByMs);
        }

        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            // Booleans become 1 or 0. For example, a hidden thread binds 1 into slot 7, the
            // IS_HIDDEN column.
            stmt.bindLong(7, hidden ? 1L: 0L);
        }

        Long dateSilentUntilMs = entity.getDateSilentUntilMs();
        if (dateSilentUntilMs != null) {
            stmt.bindLong(8, dateSilentUntilMs);
        }

        String glideIdOfInvitor = entity.getGlideIdOfInvitor();
        if (glideIdOfInvitor != null) {
            stmt.bindString(9, glideIdOfInvitor);
        }

        Long dateLastClearedAllMessagesMs = entity.getDateLastClearedAllMessagesMs();
        if (dateLastClearedAllMessagesMs != null) {
            stmt.bindLong(10, dateLastClearedAllMessagesMs);
        }

        Boolean didFetchAllMessagesFromServer = entity.getDidFetchAllMessagesFromServer();
        if (didFetchAllMessagesFromServer != null) {
            stmt.bindLong(11, didFetchAllMessagesFromServer ? 1L: 0L);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            // The Integer is widened to long for binding, so any int value fits the INTEGER
            // column.
            stmt.bindLong(12, status);
        }

        String lastUnsentText = entity.getLastUnsentText();
        if (lastUnsentText != null) {
            stmt.bindString(13, lastUnsentText);
        }

        String syncToken = entity.getSyncToken();
        if (syncToken != null) {
            stmt.bindString(14, syncToken);
        }

        // The notifications flag comes from isNotifying and is written as 1 or 0 into
        // IS_NOTIFICATIONS_ENABLED.
        Boolean isNotificationsEnabled = entity.isNotifying();
        if (isNotificationsEnabled != null) {
            stmt.bindLong(15, isNotificationsEnabled ? 1L: 0L);
        }

        String titleGenerated = entity.getTitleGenerated();
        if (titleGenerated != null) {
            stmt.bindString(16, titleGenerated);
        }

        Long dateLastTitleChangMs = entity.getDateLastTitleChangeMs();
        if (dateLastTitleChangMs != null) {
            stmt.bindLong(17, dateLastTitleChangMs);
        }

        Long dateLastVisitMs = entity.getDateLastVisitMs();
        if (dateLastVisitMs != null) {
            stmt.bindLong(18, dateLastVisitMs);
        }

        Integer tag = entity.getTag();
        if (tag != null) {
            stmt.bindLong(19, tag);
        }

        Boolean dirty = entity.getDirty();
        if (dirty != null) {
            stmt.bindLong(20, dirty ? 1L: 0L);
        }

        // From slot 21 on, the local names follow the columns while the values come from other
        // getters. Here getTitleSource fills FORWARD_SYNC_TOKEN, and the in-place readEntity reads
        // it back through setTitleSource, so the pair round-trips.
        String forwardSyncToken = entity.getTitleSource();
        if (forwardSyncToken != null) {
            stmt.bindString(21, forwardSyncToken);
        }

        Long forwardSyncTimestampMs = entity.getDateLastReadMs();
        if (forwardSyncTimestampMs != null) {
            stmt.bindLong(22, forwardSyncTimestampMs);
        }

        String backwardSyncToken = entity.getLastSenderName();
        if (backwardSyncToken != null) {
            stmt.bindString(23, backwardSyncToken);
        }

        // getDateLastMessageMs lands in BACKWARD_SYNC_TIMESTAMP_MS, so the index on that column
        // orders rows by this value.
        Long backwardSyncTimestampMS = entity.getDateLastMessageMs();
        if (backwardSyncTimestampMS != null) {
            stmt.bindLong(24, backwardSyncTimestampMS);
        }

        String lastUpdatedMessageId = entity.getLastMessageText();
        if (lastUpdatedMessageId != null) {
            stmt.bindString(25, lastUpdatedMessageId);
        }

        // getDateLastInviteMs fills LAST_UPDATED_MESSAGE_MS and is read back through
        // setDateLastInviteMs.
        Long lastUpdatedMessageMs = entity.getDateLastInviteMs();
        if (lastUpdatedMessageMs != null) {
            stmt.bindLong(26, lastUpdatedMessageMs);
        }

        Boolean isAdminInviteOnly = entity.getAdminInviteOnly();
        if (isAdminInviteOnly != null) {
            stmt.bindLong(27, isAdminInviteOnly ? 1L: 0L);
        }

        Boolean isAdmin = entity.getAdmin();
        if (isAdmin != null) {
            // Slot 28 is the last one, matching ordinal 27 plus one.
            stmt.bindLong(28, isAdmin ? 1l: 0l);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, so a NULL there yields a null key rather than a
        // number from getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public GlideThread readEntity(Cursor cursor, int offset) {
        // Builds a new entity through its full constructor, so the arguments must stay in Property
        // ordinal order. The offset lets the entity's columns start partway through a row; with
        // offset 3, for instance, isHidden comes from cursor column 9. Stored booleans are read
        // back as getShort != 0, so any non-zero value means true and NULL means null.
        GlideThread entity = new GlideThread( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // threadId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // titleCustomized
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // dateLastUpdatedMs
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // dateSortByMs
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isHidden
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // dateSilentUntilMs
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // glideIdOfInvitor
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // dateLastClearedAllMessagesMs
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // didFetchAllMessagesFromServer
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // status
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // lastUnsentText
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // syncToken
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // isNotificationsEnabled
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // titleGenerated
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // dateLastTitleChangMs
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // dateLastVisitMs
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // tag
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // dirty
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // forwardSyncToken
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // forwardSyncTimestampMs
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // backwardSyncToken
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // backwardSyncTimestampMS
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // lastUpdatedMessageId
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // lastUpdatedMessageMs
            cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // isAdminInviteOnly
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0 // isAdmin
        );
        // The caller owns the cursor: this method neither moves it nor closes it.
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, GlideThread entity, int offset) {
        // Overwrites every field of an existing entity in place from the same column layout, so a
        // refresh leaves no stale values, and a NULL column sets its field to null.
        entity.setThreadRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setThreadId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDateLastUpdatedMs(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDateSortByMs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setHidden(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDateSilentUntilMs(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setGlideIdOfInvitor(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDateLastClearedAllMessagesMs(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setDidFetchAllMessagesFromServer(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setLastUnsentText(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSyncToken(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setNotificationsEnabled(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        // The generated title is set through updateGeneratedTitle, the counterpart of
        // getTitleGenerated used in bindValues.
        entity.updateGeneratedTitle(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDateLastTitleChangeMs(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setDateLastVisitMs(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setTag(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setDirty(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        // Columns 20 to 25 go back into the same accessors bindValues reads them from, so writing
        // an entity and reading it back returns the same values.
        entity.setTitleSource(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setDateLastReadMs(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setLastSenderName(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDateLastMessageMs(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setLastMessageText(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setDateLastInviteMs(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setAdminInviteOnly(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setAdmin(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(GlideThread entity, long rowId) {
        // rowId is the id SQLite assigned on insert. Storing it makes getKey return it, so later
        // update and delete calls on this entity address the new row.
        entity.setThreadRowId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(GlideThread entity) {
        // A null entity, or one not yet inserted, yields a null key.
        if(entity != null) {
            return entity.getThreadRowId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that this entity's fields can be changed after
        // construction, which the in-place readEntity and updateKeyAfterInsert depend on.
        return true;
    }
}
