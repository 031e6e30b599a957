/*
 * Maps GlideMessage objects to rows of the GLIDE_MESSAGE table, which has 25 columns. Each
 * Property ordinal n is also the column's place in CREATE TABLE, its bind position n+1 in
 * bindValues, and its cursor offset+n in readKey and readEntity. Because of this, adding or moving
 * a column means changing all four places together. bindValues writes an entity into a prepared
 * statement, and readEntity builds an entity from a row or refills an existing one.
 * updateKeyAfterInsert copies the new row id back into the entity.
 */
package com.ixbeto.glideapp.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.GlideMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table GLIDE_MESSAGE.
*/
public class GlideMessageDao extends AbstractDao<GlideMessage, Long> {

    /**
     * The CREATE, DROP and index statements below spell out this name literally, so renaming the
     * table means editing those strings as well.
     */
    public static final String TABLENAME = "GLIDE_MESSAGE";

    /**
     * Properties of entity GlideMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * This is the only property flagged as primary key. Its column is _id, which createTable
         * declares as INTEGER PRIMARY KEY and so acts as SQLite's rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * MESSAGE_ID is declared UNIQUE, so inserting a second row with the same non-null
         * messageId fails. Several rows with NULL messageId are still allowed.
         */
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property ThumbUrl = new Property(4, String.class, "thumbUrl", false, "THUMB_URL");
        public final static Property VideoUrl = new Property(5, String.class, "videoUrl", false, "VIDEO_URL");
        /**
         * Time values are Long milliseconds stored in INTEGER columns.
         */
        public final static Property DateRecordedMs = new Property(6, Long.class, "dateRecordedMs", false, "DATE_RECORDED_MS");
        public final static Property DateCreatedMs = new Property(7, Long.class, "dateCreatedMs", false, "DATE_CREATED_MS");
        public final static Property DateUpdatedMs = new Property(8, Long.class, "dateUpdatedMs", false, "DATE_UPDATED_MS");
        /**
         * Integer properties are stored in INTEGER columns and bound through bindLong by widening.
         */
        public final static Property ReadStatus = new Property(9, Integer.class, "readStatus", false, "READ_STATUS");
        public final static Property DurationMs = new Property(10, Long.class, "durationMs", false, "DURATION_MS");
        public final static Property HiddenType = new Property(11, Integer.class, "hiddenType", false, "HIDDEN_TYPE");
        public final static Property GlideIdOfAuthor = new Property(12, String.class, "glideIdOfAuthor", false, "GLIDE_ID_OF_AUTHOR");
        public final static Property ThreadIdOfParent = new Property(13, String.class, "threadIdOfParent", false, "THREAD_ID_OF_PARENT");
        public final static Property ParentThreadType = new Property(14, String.class, "parentThreadType", false, "PARENT_THREAD_TYPE");
        public final static Property FlixUUID = new Property(15, String.class, "flixUUID", false, "FLIX_UUID");
        public final static Property McType = new Property(16, Integer.class, "mcType", false, "MC_TYPE");
        public final static Property FlixStatus = new Property(17, Integer.class, "flixStatus", false, "FLIX_STATUS");
        /**
         * Boolean properties are stored as INTEGER 1 or 0, and NULL when unset.
         */
        public final static Property Dirty = new Property(18, Boolean.class, "dirty", false, "DIRTY");
        public final static Property CanSend = new Property(19, Boolean.class, "canSend", false, "CAN_SEND");
        public final static Property MediaType = new Property(20, Integer.class, "mediaType", false, "MEDIA_TYPE");
        public final static Property FavoriteId = new Property(21, String.class, "favoriteId", false, "FAVORITE_ID");
        public final static Property LastArchiveFetchMs = new Property(22, Long.class, "lastArchiveFetchMs", false, "LAST_ARCHIVE_FETCH_MS");
        public final static Property Status = new Property(23, Integer.class, "status", false, "STATUS");
        public final static Property McId = new Property(24, String.class, "mcId", false, "MC_ID");
    };


    /**
     * This builds the DAO without a session. Only the constructor below links the DAO to a
     * DaoSession.
     */
    public GlideMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this form, passing the config clone whose identity scope it has already set
     * up.
     */
    public GlideMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into the table statement and every index statement. With
        // ifNotExists true, running this on an already built database changes nothing. With false,
        // any existing table or index makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted row for a new row.
        db.execSQL("CREATE TABLE " + constraint + "'GLIDE_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MESSAGE_ID' TEXT UNIQUE ," + // 1: messageId
                "'TYPE' TEXT," + // 2: type
                "'CONTENT' TEXT," + // 3: content
                "'THUMB_URL' TEXT," + // 4: thumbUrl
                "'VIDEO_URL' TEXT," + // 5: videoUrl
                "'DATE_RECORDED_MS' INTEGER," + // 6: dateRecordedMs
                "'DATE_CREATED_MS' INTEGER," + // 7: dateCreatedMs
                "'DATE_UPDATED_MS' INTEGER," + // 8: dateUpdatedMs
                "'READ_STATUS' INTEGER," + // 9: readStatus
                "'DURATION_MS' INTEGER," + // 10: durationMs
                "'HIDDEN_TYPE' INTEGER," + // 11: hiddenType
                "'GLIDE_ID_OF_AUTHOR' TEXT," + // 12: glideIdOfAuthor
                "'THREAD_ID_OF_PARENT' TEXT," + // 13: threadIdOfParent
                "'PARENT_THREAD_TYPE' TEXT," + // 14: parentThreadType
                "'FLIX_UUID' TEXT," + // 15: flixUUID
                "'MC_TYPE' INTEGER," + // 16: mcType
                "'FLIX_STATUS' INTEGER," + // 17: flixStatus
                "'DIRTY' INTEGER," + // 18: dirty
                "'CAN_SEND' INTEGER," + // 19: canSend
                "'MEDIA_TYPE' INTEGER," + // 20: mediaType
                "'FAVORITE_ID' TEXT," + // 21: favoriteId
                "'LAST_ARCHIVE_FETCH_MS' INTEGER," + // 22: lastArchiveFetchMs
                "'STATUS' INTEGER," + // 23: status
                "'MC_ID' TEXT);"); // 24: mcId
        // Create additional indices
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_MESSAGE_ID ON GLIDE_MESSAGE (MESSAGE_ID);");
        // These single-column indices speed up equality lookups on each column they name.
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_VIDEO_URL ON GLIDE_MESSAGE (VIDEO_URL);");
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_READ_STATUS ON GLIDE_MESSAGE (READ_STATUS);");
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_FLIX_UUID ON GLIDE_MESSAGE (FLIX_UUID);");
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_FAVORITE_ID ON GLIDE_MESSAGE (FAVORITE_ID);");
        // The column is indexed in default ascending order. SQLite can walk the index backward for
        // a descending ORDER BY on DATE_CREATED_MS.
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_DATE_CREATED_MS_DESC ON GLIDE_MESSAGE (DATE_CREATED_MS);");
        // This composite index serves filters on GLIDE_ID_OF_AUTHOR alone or on both columns. It
        // cannot serve a filter on THREAD_ID_OF_PARENT alone, because that is not the leading
        // column.
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_GLIDE_ID_OF_AUTHOR_THREAD_ID_OF_PARENT ON GLIDE_MESSAGE (GLIDE_ID_OF_AUTHOR,THREAD_ID_OF_PARENT);");
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_STATUS ON GLIDE_MESSAGE (STATUS);");
        db.execSQL( "CREATE INDEX " + constraint + "IDX_GLIDE_MESSAGE_MC_ID ON GLIDE_MESSAGE (MC_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also drops all its indices, so no index needs a separate
        // DROP.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GLIDE_MESSAGE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GlideMessage entity) {
        // The statement is reused for many entities, and a null field simply skips its bind.
        // Clearing first makes a skipped field NULL. Without it, if one entity had content "hi"
        // and the next had null content, the next row would also get "hi".
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 NULL, so on insert SQLite picks a new rowid.
        // updateKeyAfterInsert then writes that rowid back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
 
        String thumbUrl = entity.getThumbUrl();
        if (thumbUrl != null) {
            stmt.bindString(5, thumbUrl);
        }
 
        String videoUrl = entity.getVideoUrl();
        if (videoUrl != null) {
            stmt.bindString(6, videoUrl);
        }
 
        Long dateRecordedMs = entity.getDateRecordedMs();
        if (dateRecordedMs != null) {
            stmt.bindLong(7, dateRecordedMs);
        }
 
        Long dateCreatedMs = entity.getDateCreatedMs();
        if (dateCreatedMs != null) {
            stmt.bindLong(8, dateCreatedMs);
        }
 
        Long dateUpdatedMs = entity.getDateUpdatedMs();
        if (dateUpdatedMs != null) {
            stmt.bindLong(9, dateUpdatedMs);
        }
 
        Integer readStatus = entity.getReadStatus();
        if (readStatus != null) {
            // An Integer is widened to long for binding. For example, readStatus 3 is stored as
            // INTEGER 3 and read back with getInt.
            stmt.bindLong(10, readStatus);
        }
 
        Long durationMs = entity.getDurationMs();
        if (durationMs != null) {
            stmt.bindLong(11, durationMs);
        }
 
        Integer hiddenType = entity.getHiddenType();
        if (hiddenType != null) {
            stmt.bindLong(12, hiddenType);
        }
 
        String glideIdOfAuthor = entity.getGlideIdOfAuthor();
        if (glideIdOfAuthor != null) {
            stmt.bindString(13, glideIdOfAuthor);
        }
 
        String threadIdOfParent = entity.getThreadIdOfParent();
        if (threadIdOfParent != null) {
            stmt.bindString(14, threadIdOfParent);
        }
 
        String parentThreadType = entity.getParentThreadType();
        if (parentThreadType != null) {
            stmt.bindString(15, parentThreadType);
        }
 
        String flixUUID = entity.getFlixUUID();
        if (flixUUID != null) {
            stmt.bindString(16, flixUUID);
        }
 
        Integer mcType = entity.getMcType();
        if (mcType != null) {
            stmt.bindLong(17, mcType);
        }
 
        Integer flixStatus = entity.getFlixStatus();
        if (flixStatus != null) {
            stmt.bindLong(18, flixStatus);
        }
 
        Boolean dirty = entity.getDirty();
        if (dirty != null) {
            // Booleans are bound as 1 for true and 0 for false. readEntity turns any nonzero value
            // back into true.
            stmt.bindLong(19, dirty ? 1L: 0L);
        }
 
        Boolean canSend = entity.getCanSend();
        if (canSend != null) {
            stmt.bindLong(20, canSend ? 1L: 0L);
        }
 
        Integer mediaType = entity.getMediaType();
        if (mediaType != null) {
            stmt.bindLong(21, mediaType);
        }
 
        String favoriteId = entity.getFavoriteId();
        if (favoriteId != null) {
            stmt.bindString(22, favoriteId);
        }
 
        Long lastArchiveFetchMs = entity.getLastArchiveFetchMs();
        if (lastArchiveFetchMs != null) {
            stmt.bindLong(23, lastArchiveFetchMs);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(24, status);
        }
 
        String mcId = entity.getMcId();
        if (mcId != null) {
            // The last property has ordinal 24, so it binds at position 25. Bind positions are
            // always ordinal plus one.
            stmt.bindString(25, mcId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start. It is nonzero when other
        // columns come first in the row, so every read adds it to the ordinal.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GlideMessage readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before reading, so a NULL in the table becomes null
        // in the entity instead of 0, "" or false. The arguments must follow the GlideMessage
        // constructor's parameter order, which here follows the ordinals.
        GlideMessage entity = new GlideMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // videoUrl
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // dateRecordedMs
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // dateCreatedMs
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // dateUpdatedMs
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // readStatus
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // durationMs
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // hiddenType
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // glideIdOfAuthor
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // threadIdOfParent
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // parentThreadType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // flixUUID
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // mcType
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // flixStatus
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // dirty
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // canSend
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // mediaType
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // favoriteId
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22), // lastArchiveFetchMs
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // status
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24) // mcId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GlideMessage entity, int offset) {
        // Refills an existing instance in place, field by field. Every field is overwritten,
        // including setting it to null when the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0)); // id
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1)); // messageId
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // type
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // content
        entity.setThumbUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)); // thumbUrl
        entity.setVideoUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)); // videoUrl
        entity.setDateRecordedMs(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6)); // dateRecordedMs
        entity.setDateCreatedMs(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7)); // dateCreatedMs
        entity.setDateUpdatedMs(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8)); // dateUpdatedMs
        entity.setReadStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9)); // readStatus
        entity.setDurationMs(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10)); // durationMs
        entity.setHiddenType(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11)); // hiddenType
        entity.setGlideIdOfAuthor(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12)); // glideIdOfAuthor
        entity.setThreadIdOfParent(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13)); // threadIdOfParent
        entity.setParentThreadType(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14)); // parentThreadType
        entity.setFlixUUID(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15)); // flixUUID
        entity.setMcType(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16)); // mcType
        entity.setFlixStatus(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17)); // flixStatus
        entity.setDirty(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0); // dirty
        entity.setCanSend(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0); // canSend
        entity.setMediaType(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20)); // mediaType
        entity.setFavoriteId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21)); // favoriteId
        entity.setLastArchiveFetchMs(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22)); // lastArchiveFetchMs
        entity.setStatus(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23)); // status
        entity.setMcId(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24)); // mcId
     }
    
    @Override
    protected Long updateKeyAfterInsert(GlideMessage entity, long rowId) {
        // Because _id is the rowid alias, the rowId returned by the insert equals the new _id. It
        // is stored in the entity and also returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GlideMessage entity) {
        // Returns null both for a null entity and for an entity that has not been inserted yet,
        // since its id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // True because GlideMessage has setters, so the in-place readEntity and
        // updateKeyAfterInsert can write into existing objects.
        return true;
    }
    
}
