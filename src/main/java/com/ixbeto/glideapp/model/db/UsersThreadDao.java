/*
 * Maps UsersThread objects to rows of the USERS_THREAD SQLite table through greenDAO's
 * AbstractDao, which calls these hooks when it inserts, loads and updates rows. The column order
 * is shared by several places and they must all agree: the Properties ordinals, the CREATE TABLE
 * column list, the 1-based bind indexes in bindValues and the 0-based cursor offsets in both
 * readEntity methods. The server thread id is the primary key, and after an insert the SQLite row
 * id is written back into it.
 */
package com.ixbeto.glideapp.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.UsersThread;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table USERS_THREAD.
*/
public class UsersThreadDao extends AbstractDao<UsersThread, Long> {

    public static final String TABLENAME = "USERS_THREAD";

    /**
     * Properties of entity UsersThread.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 carries the primary-key flag. The ordinals are the column positions the read
         * methods use, so reordering these needs the same change in createTable, bindValues and
         * readEntity.
         */
        public final static Property ServerThreadId = new Property(0, Long.class, "serverThreadId", true, "SERVER_THREAD_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ThreadKey = new Property(2, String.class, "threadKey", false, "THREAD_KEY");
        /**
         * Stored as an SQLite INTEGER holding 1 or 0, or NULL when unset.
         */
        public final static Property Active = new Property(3, Boolean.class, "active", false, "ACTIVE");
    };


    public UsersThreadDao(DaoConfig config) {
        super(config);
    }
    
    public UsersThreadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without IF NOT EXISTS, creating over an existing table makes execSQL throw. An INTEGER
        // PRIMARY KEY column is SQLite's alias for the row id, so an insert without an id gets one
        // assigned.
        db.execSQL("CREATE TABLE " + constraint + "'USERS_THREAD' (" + //
                "'SERVER_THREAD_ID' INTEGER PRIMARY KEY ," + // 0: serverThreadId
                "'NAME' TEXT," + // 1: name
                "'THREAD_KEY' TEXT," + // 2: threadKey
                "'ACTIVE' INTEGER);"); // 3: active
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USERS_THREAD'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UsersThread entity) {
        // The compiled statement is reused between entities, so clearing comes first: a null field
        // skips its bind and its slot then holds SQL NULL, not the previous entity's value.
        stmt.clearBindings();
 
        Long serverThreadId = entity.getServerThreadId();
        if (serverThreadId != null) {
            // Bind indexes are 1-based, so property 0 binds at index 1, and so on up to ACTIVE at
            // 4.
            stmt.bindLong(1, serverThreadId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String threadKey = entity.getThreadKey();
        if (threadKey != null) {
            stmt.bindString(3, threadKey);
        }
 
        Boolean active = entity.getActive();
        if (active != null) {
            // true binds 1 and false binds 0; a null Boolean leaves the column NULL.
            stmt.bindLong(4, active ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UsersThread readEntity(Cursor cursor, int offset) {
        // Any nonzero ACTIVE reads as true. A NULL column gives null in every field, and for
        // active that is null, not false.
        UsersThread entity = new UsersThread( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // serverThreadId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // threadKey
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // active
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UsersThread entity, int offset) {
        // Fills an existing entity in place, with the same column mapping as the constructing form
        // above.
        entity.setServerThreadId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setThreadKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setActive(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
     }
    
    @Override
    protected Long updateKeyAfterInsert(UsersThread entity, long rowId) {
        // The row id becomes the key, which matches SERVER_THREAD_ID because that column is the
        // row id alias.
        entity.setServerThreadId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UsersThread entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getServerThreadId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update existing rows by their key.
        return true;
    }
    
}
