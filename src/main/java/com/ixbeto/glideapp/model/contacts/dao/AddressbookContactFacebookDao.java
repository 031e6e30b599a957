/*
 * Maps AddressbookContactFacebook entities to the ADDRESSBOOK_CONTACT_FACEBOOK table through
 * greenDAO's AbstractDao, keyed by the Long _id. bindValues writes statement positions 1 to 5 in
 * Properties order, and readEntity reads the same five columns from a cursor offset, so the column
 * list, the ordinals and both methods must change together. Unlike the email and phone tables, a
 * row here has no contact column, the DAO has no custom query, and no session is handed to its
 * entities.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.contacts.AddressbookContactFacebook;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table ADDRESSBOOK_CONTACT_FACEBOOK.
*/
public class AddressbookContactFacebookDao extends AbstractDao<AddressbookContactFacebook, Long> {

    /**
     * The SQL strings below spell the table name out rather than reading this constant.
     */
    public static final String TABLENAME = "ADDRESSBOOK_CONTACT_FACEBOOK";

    /**
     * Properties of entity AddressbookContactFacebook.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals double as column indices: bindValues binds at ordinal + 1, and readEntity reads
         * at offset + ordinal. Only Id is the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FbId = new Property(1, String.class, "fbId", false, "FB_ID");
        public final static Property DidSendToServer = new Property(2, Boolean.class, "didSendToServer", false, "DID_SEND_TO_SERVER");
        public final static Property ServerSyncTimestamp = new Property(3, Long.class, "serverSyncTimestamp", false, "SERVER_SYNC_TIMESTAMP");
        public final static Property IsGlideUser = new Property(4, Integer.class, "isGlideUser", false, "IS_GLIDE_USER");
    };

    public AddressbookContactFacebookDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; this DAO keeps no field for it and does not
     * override attachEntity.
     */
    public AddressbookContactFacebookDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the table and both indices are created only when missing; with
        // false, running twice fails on the existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite choose the key when the id is left unbound.
        db.execSQL("CREATE TABLE " + constraint + "'ADDRESSBOOK_CONTACT_FACEBOOK' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FB_ID' TEXT," + // 1: fbId
                "'DID_SEND_TO_SERVER' INTEGER," + // 2: didSendToServer
                "'SERVER_SYNC_TIMESTAMP' INTEGER," + // 3: serverSyncTimestamp
                "'IS_GLIDE_USER' INTEGER);"); // 4: isGlideUser
        // Create additional indices
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_FACEBOOK_FB_ID ON ADDRESSBOOK_CONTACT_FACEBOOK (FB_ID);");
        // The composite index is ordered IS_GLIDE_USER then DID_SEND_TO_SERVER, so it can serve
        // filters on IS_GLIDE_USER alone or on both, but not on DID_SEND_TO_SERVER alone.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_FACEBOOK_IS_GLIDE_USER_DID_SEND_TO_SERVER ON ADDRESSBOOK_CONTACT_FACEBOOK (IS_GLIDE_USER,DID_SEND_TO_SERVER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the two indices together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ADDRESSBOOK_CONTACT_FACEBOOK'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AddressbookContactFacebook entity) {
        // Clearing first means a null field below is written as NULL rather than a value left
        // bound from an earlier entity on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so an insert gets a new row id that updateKeyAfterInsert
            // writes back.
            stmt.bindLong(1, id);
        }
 
        String fbId = entity.getFbId();
        if (fbId != null) {
            stmt.bindString(2, fbId);
        }
 
        Boolean didSendToServer = entity.getDidSendToServer();
        if (didSendToServer != null) {
            // Stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(3, didSendToServer ? 1L: 0L);
        }
 
        Long serverSyncTimestamp = entity.getServerSyncTimestamp();
        if (serverSyncTimestamp != null) {
            stmt.bindLong(4, serverSyncTimestamp);
        }
 
        Integer isGlideUser = entity.getIsGlideUser();
        if (isGlideUser != null) {
            // Position 5 is the last one. Every field here is boxed, so any of them, the key
            // included, may stay unbound and be written as NULL.
            stmt.bindLong(5, isGlideUser);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at the start of this entity's columns in the cursor row; a NULL key gives
        // null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AddressbookContactFacebook readEntity(Cursor cursor, int offset) {
        // Reads five consecutive columns from offset in Properties order, mapping NULL to null in
        // each. Example: with offset 2, FB_ID is read at index 3 and IS_GLIDE_USER at index 6.
        AddressbookContactFacebook entity = new AddressbookContactFacebook( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0,
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) //
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AddressbookContactFacebook entity, int offset) {
        // Fills an existing instance from the same five columns, overwriting every field, so a
        // NULL column sets that field back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFbId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDidSendToServer(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setServerSyncTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setIsGlideUser(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }

    @Override
    protected Long updateKeyAfterInsert(AddressbookContactFacebook entity, long rowId) {
        // Copies SQLite's new row id into the entity so that later updates and deletes find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AddressbookContactFacebook entity) {
        // Returns null both for a null entity and for one never inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
