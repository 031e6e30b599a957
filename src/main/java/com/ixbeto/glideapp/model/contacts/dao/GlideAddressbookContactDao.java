/*
 * Maps GlideAddressbookContact objects to rows of an eight-column table keyed by an
 * autoincrementing _id. createTable and dropTable hold the DDL, bindValues writes an entity into
 * an insert or update statement, and readKey and readEntity turn a cursor row back into a key or
 * an entity. A Property's ordinal, its bind index minus one and its cursor offset all name the
 * same column, so adding or moving a column means changing all four places together. Entities
 * handled by a DAO built with a session receive that session through attachEntity.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table GLIDE_ADDRESSBOOK_CONTACT.
*/
public class GlideAddressbookContactDao extends AbstractDao<GlideAddressbookContact, Long> {

    public static final String TABLENAME = "GLIDE_ADDRESSBOOK_CONTACT";

    /**
     * Properties of entity GlideAddressbookContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; its column _id is INTEGER PRIMARY KEY, so it
         * holds the SQLite rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public final static Property GlideId = new Property(2, String.class, "glideId", false, "GLIDE_ID");
        /**
         * Stored as INTEGER 1 or 0 and read back as true for any nonzero value.
         */
        public final static Property IsFavorite = new Property(3, Boolean.class, "isFavorite", false, "IS_FAVORITE");
        public final static Property ContactName = new Property(4, String.class, "contactName", false, "CONTACT_NAME");
        public final static Property PhotoUri = new Property(5, String.class, "photoUri", false, "PHOTO_URI");
        /**
         * Unlike IsFavorite this is an Integer, stored and read without conversion to boolean.
         */
        public final static Property IsGlideUser = new Property(6, Integer.class, "isGlideUser", false, "IS_GLIDE_USER");
        public final static Property InviteTimestamp = new Property(7, Long.class, "inviteTimestamp", false, "INVITE_TIMESTAMP");
    };

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands entities a
     * null session.
     */
    private DaoSession daoSession;

    public GlideAddressbookContactDao(DaoConfig config) {
        super(config);
    }
    
    public GlideAddressbookContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into both CREATE INDEX statements, so a repeated call with
        // ifNotExists true fails on neither the table nor the indexes.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is UNIQUE: a second row with the same non-null CONTACT_ID fails the insert,
        // while SQLite lets any number of rows keep it NULL.
        db.execSQL("CREATE TABLE " + constraint + "'GLIDE_ADDRESSBOOK_CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CONTACT_ID' TEXT UNIQUE ," + // 1: contactId
                "'GLIDE_ID' TEXT," + // 2: glideId
                "'IS_FAVORITE' INTEGER," + // 3: isFavorite
                "'CONTACT_NAME' TEXT," + // 4: contactName
                "'PHOTO_URI' TEXT," + // 5: photoUri
                "'IS_GLIDE_USER' INTEGER," + // 6: isGlideUser
                "'INVITE_TIMESTAMP' INTEGER);"); // 7: inviteTimestamp
        // Create additional indices
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_ADDRESSBOOK_CONTACT_IS_GLIDE_USER ON GLIDE_ADDRESSBOOK_CONTACT (IS_GLIDE_USER);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_ADDRESSBOOK_CONTACT_GLIDE_ID ON GLIDE_ADDRESSBOOK_CONTACT (GLIDE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GLIDE_ADDRESSBOOK_CONTACT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GlideAddressbookContact entity) {
        // The statement is reused across entities; without clearing, a null field would keep the
        // previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next AUTOINCREMENT value,
        // which updateKeyAfterInsert then writes back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            // Parameters are 1-based: property ordinal n binds at n + 1, so contactId, ordinal 1,
            // goes to parameter 2.
            stmt.bindString(2, contactId);
        }
 
        String glideId = entity.getGlideId();
        if (glideId != null) {
            stmt.bindString(3, glideId);
        }
 
        Boolean isFavorite = entity.getIsFavorite();
        if (isFavorite != null) {
            stmt.bindLong(4, isFavorite ? 1L: 0L);
        }
 
        String contactName = entity.getContactName();
        if (contactName != null) {
            stmt.bindString(5, contactName);
        }
 
        String photoUri = entity.getPhotoUri();
        if (photoUri != null) {
            stmt.bindString(6, photoUri);
        }
 
        Integer isGlideUser = entity.getIsGlideUser();
        if (isGlideUser != null) {
            stmt.bindLong(7, isGlideUser);
        }
 
        Long inviteTimestamp = entity.getInviteTimestamp();
        if (inviteTimestamp != null) {
            stmt.bindLong(8, inviteTimestamp);
        }
    }

    @Override
    protected void attachEntity(GlideAddressbookContact entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor; at offset 0, column 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GlideAddressbookContact readEntity(Cursor cursor, int offset) {
        // Column offset + n feeds constructor argument n; for a join placing this table's columns
        // at offset 4, contactName is read from column 8.
        GlideAddressbookContact entity = new GlideAddressbookContact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0,
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) //
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GlideAddressbookContact entity, int offset) {
        // Overwrites every field of an existing entity from the row, id included, instead of
        // building a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGlideId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsFavorite(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setContactName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhotoUri(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsGlideUser(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setInviteTimestamp(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }

    @Override
    protected Long updateKeyAfterInsert(GlideAddressbookContact entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the rowid returned by the insert equals _id, so the
        // entity receives its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GlideAddressbookContact entity) {
        // A null entity gives a null key instead of an exception.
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
