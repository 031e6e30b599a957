/*
 * Maps CachedVideoMessagesFiles entities to a five-column table keyed by MESSAGE_ID, each row
 * holding a file path, a size, a pinned flag and a delete state. createTable adds an index on
 * FILE_PATH, bindValues writes an entity at parameters 1 to 5, and readEntity reads the same
 * columns back from a cursor, with ordinal n, parameter n + 1 and column offset + n naming one
 * column. The entity's key field is messageId itself rather than a separate _id.
 */
package com.ixbeto.glideapp.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.CachedVideoMessagesFiles;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CACHED_VIDEO_MESSAGES_FILES.
*/
public class CachedVideoMessagesFilesDao extends AbstractDao<CachedVideoMessagesFiles, Long> {

    public static final String TABLENAME = "CACHED_VIDEO_MESSAGES_FILES";

    /**
     * Properties of entity CachedVideoMessagesFiles.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * MESSAGE_ID is INTEGER PRIMARY KEY, so it is the rowid; a value given by the caller is
         * stored as is.
         */
        public final static Property MessageId = new Property(0, Long.class, "messageId", true, "MESSAGE_ID");
        public final static Property FilePath = new Property(1, String.class, "filePath", false, "FILE_PATH");
        public final static Property FileSize = new Property(2, Long.class, "fileSize", false, "FILE_SIZE");
        /**
         * Read through isPinned rather than a get-prefixed getter; stored as 1 or 0.
         */
        public final static Property Pinned = new Property(3, Boolean.class, "pinned", false, "PINNED");
        public final static Property DeleteState = new Property(4, Integer.class, "deleteState", false, "DELETE_STATE");
    };


    public CachedVideoMessagesFilesDao(DaoConfig config) {
        super(config);
    }
    
    public CachedVideoMessagesFilesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without AUTOINCREMENT, a null MESSAGE_ID gets one more than the largest current rowid,
        // so the key of a deleted highest row can be handed out again.
        db.execSQL("CREATE TABLE " + constraint + "'CACHED_VIDEO_MESSAGES_FILES' (" + //
                "'MESSAGE_ID' INTEGER PRIMARY KEY ," + // 0: messageId
                "'FILE_PATH' TEXT," + // 1: filePath
                "'FILE_SIZE' INTEGER," + // 2: fileSize
                "'PINNED' INTEGER," + // 3: pinned
                "'DELETE_STATE' INTEGER);"); // 4: deleteState
        // Index on FILE_PATH so rows can be found by path without a scan; it takes the same IF NOT
        // EXISTS prefix as the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CACHED_VIDEO_MESSAGES_FILES_FILE_PATH ON CACHED_VIDEO_MESSAGES_FILES (FILE_PATH);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CACHED_VIDEO_MESSAGES_FILES'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CachedVideoMessagesFiles entity) {
        // Clears bindings left by the previous entity on this reused statement, so null fields
        // bind NULL.
        stmt.clearBindings();
 
        Long messageId = entity.getMessageId();
        if (messageId != null) {
            // A message id of 42 binds as 42 at parameter 1 and becomes the rowid; a null id lets
            // SQLite choose one.
            stmt.bindLong(1, messageId);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
 
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(3, fileSize);
        }
 
        Boolean pinned = entity.isPinned();
        if (pinned != null) {
            // true binds 1 and false 0; a null pinned leaves the column NULL.
            stmt.bindLong(4, pinned ? 1L: 0L);
        }
 
        Integer deleteState = entity.getDeleteState();
        if (deleteState != null) {
            stmt.bindLong(5, deleteState);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CachedVideoMessagesFiles readEntity(Cursor cursor, int offset) {
        // Columns offset to offset + 4 fill the five constructor arguments in property order.
        CachedVideoMessagesFiles entity = new CachedVideoMessagesFiles( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // messageId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filePath
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // fileSize
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // pinned
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // deleteState
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CachedVideoMessagesFiles entity, int offset) {
        entity.setMessageId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilePath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileSize(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setPinned(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setDeleteState(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    @Override
    protected Long updateKeyAfterInsert(CachedVideoMessagesFiles entity, long rowId) {
        // Writes the rowid back as messageId, which equals MESSAGE_ID since that column is the
        // rowid; for a caller-supplied id the value is unchanged.
        entity.setMessageId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CachedVideoMessagesFiles entity) {
        if(entity != null) {
            return entity.getMessageId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
