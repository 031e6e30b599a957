/*
 * Maps GlideUser objects to rows of the SQLite table GLIDE_USER through greenDAO's AbstractDao,
 * keyed by a Long row id. createTable and dropTable manage the schema and its indexes, bindValues
 * writes an entity's 22 fields into an insert or update statement, and the two readEntity methods
 * build or refill an entity from a cursor row. All of them rely on one column order, id at 0
 * through dirty at 21, which also sets the ordinals in Properties. Statement parameters sit at
 * that ordinal plus one, and cursor reads at the ordinal plus an offset. After an insert,
 * updateKeyAfterInsert copies the new row id back into the entity.
 */
package com.ixbeto.glideapp.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.GlideUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table GLIDE_USER.
*/
public class GlideUserDao extends AbstractDao<GlideUser, Long> {

    /**
     * Table name used by greenDAO for generated SQL; createTable and dropTable spell the same name
     * out literally, so a rename must touch all three.
     */
    public static final String TABLENAME = "GLIDE_USER";

    /**
     * Properties of entity GlideUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, field name, a primary-key flag and the
         * column name; only Id is flagged as key, and it maps to the column "_id" rather than a
         * field-named column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GlideId = new Property(1, String.class, "glideId", false, "GLIDE_ID");
        public final static Property NameFirst = new Property(2, String.class, "nameFirst", false, "NAME_FIRST");
        public final static Property NameLast = new Property(3, String.class, "nameLast", false, "NAME_LAST");
        public final static Property PicUrl = new Property(4, String.class, "picUrl", false, "PIC_URL");
        public final static Property PicUrlArray = new Property(5, String.class, "picUrlArray", false, "PIC_URL_ARRAY");
        /**
         * Boolean properties are stored as INTEGER columns holding 1 or 0, or NULL when the field
         * is null.
         */
        public final static Property IsBlocked = new Property(6, Boolean.class, "isBlocked", false, "IS_BLOCKED");
        public final static Property DateLastPicUrlErrorMs = new Property(7, Long.class, "dateLastPicUrlErrorMs", false, "DATE_LAST_PIC_URL_ERROR_MS");
        /**
         * Gender is a Short in Java but is written with bindLong and read back with getShort, so
         * stored values outside the short range would be truncated on read.
         */
        public final static Property Gender = new Property(8, Short.class, "gender", false, "GENDER");
        public final static Property DateLastUpdatedMs = new Property(9, Long.class, "dateLastUpdatedMs", false, "DATE_LAST_UPDATED_MS");
        public final static Property Status = new Property(10, Integer.class, "status", false, "STATUS");
        public final static Property ThreadIdOneToOne = new Property(11, String.class, "threadIdOneToOne", false, "THREAD_ID_ONE_TO_ONE");
        public final static Property DateLastSeenMs = new Property(12, Long.class, "dateLastSeenMs", false, "DATE_LAST_SEEN_MS");
        public final static Property Relation = new Property(13, Integer.class, "relation", false, "RELATION");
        public final static Property IdentifierType = new Property(14, Integer.class, "identifierType", false, "IDENTIFIER_TYPE");
        public final static Property Identifier = new Property(15, String.class, "identifier", false, "IDENTIFIER");
        public final static Property PhoneNumber = new Property(16, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property IsRegistered = new Property(17, Boolean.class, "isRegistered", false, "IS_REGISTERED");
        public final static Property Bio = new Property(18, String.class, "bio", false, "BIO");
        public final static Property LocalNameFirst = new Property(19, String.class, "localNameFirst", false, "LOCAL_NAME_FIRST");
        public final static Property LocalNameLast = new Property(20, String.class, "localNameLast", false, "LOCAL_NAME_LAST");
        public final static Property Dirty = new Property(21, Boolean.class, "dirty", false, "DIRTY");
    };


    /**
     * Creates a DAO without a session, so nothing is attached to a DaoSession.
     */
    public GlideUserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Creates a DAO tied to a DaoSession, which the base class keeps for session-level work.
     */
    public GlideUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on every index below, so calling with true on an
        // existing schema does nothing, while false makes execSQL throw as soon as the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, bindValues indices and readEntity
        // offsets; _id is INTEGER PRIMARY KEY AUTOINCREMENT, so inserting with a null id lets
        // SQLite assign the next row id, and GLIDE_ID is UNIQUE, so two rows may not share a
        // non-null GLIDE_ID, though SQLite allows several NULLs.
        db.execSQL("CREATE TABLE " + constraint + "'GLIDE_USER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'GLIDE_ID' TEXT UNIQUE ," + // 1: glideId
                "'NAME_FIRST' TEXT," + // 2: nameFirst
                "'NAME_LAST' TEXT," + // 3: nameLast
                "'PIC_URL' TEXT," + // 4: picUrl
                "'PIC_URL_ARRAY' TEXT," + // 5: picUrlArray
                "'IS_BLOCKED' INTEGER," + // 6: isBlocked
                "'DATE_LAST_PIC_URL_ERROR_MS' INTEGER," + // 7: dateLastPicUrlErrorMs
                "'GENDER' INTEGER," + // 8: gender
                "'DATE_LAST_UPDATED_MS' INTEGER," + // 9: dateLastUpdatedMs
                "'STATUS' INTEGER," + // 10: status
                "'THREAD_ID_ONE_TO_ONE' TEXT," + // 11: threadIdOneToOne
                "'DATE_LAST_SEEN_MS' INTEGER," + // 12: dateLastSeenMs
                "'RELATION' INTEGER," + // 13: relation
                "'IDENTIFIER_TYPE' INTEGER," + // 14: identifierType
                "'IDENTIFIER' TEXT," + // 15: identifier
                "'PHONE_NUMBER' TEXT," + // 16: phoneNumber
                "'IS_REGISTERED' INTEGER," + // 17: isRegistered
                "'BIO' TEXT," + // 18: bio
                "'LOCAL_NAME_FIRST' TEXT," + // 19: localNameFirst
                "'LOCAL_NAME_LAST' TEXT," + // 20: localNameLast
                "'DIRTY' INTEGER);"); // 21: dirty
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_USER_GLIDE_ID ON GLIDE_USER" +
                " (GLIDE_ID);");
        // Single-column indexes on STATUS, RELATION and IDENTIFIER_TYPE speed up lookups filtered
        // by those values.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_USER_STATUS ON GLIDE_USER" +
                " (STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_USER_RELATION ON GLIDE_USER" +
                " (RELATION);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_USER_IDENTIFIER_TYPE ON GLIDE_USER" +
                " (IDENTIFIER_TYPE);");
        // A composite index ordered last name then first name; SQLite can use it for queries or
        // sorts starting with NAME_LAST, but not for NAME_FIRST alone.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GLIDE_USER_NAME_LAST_NAME_FIRST ON GLIDE_USER" +
                " (NAME_LAST,NAME_FIRST);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes along with it; without ifExists, execSQL throws when
        // the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GLIDE_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GlideUser entity) {
        // Clearing first matters because statements are reused: a field skipped below for being
        // null would otherwise keep the value bound for the previous entity, whereas an unbound
        // parameter is NULL in SQLite.
        stmt.clearBindings();
 
        // Parameter indices are 1-based, so column ordinal 0 (_id) binds at 1 and ordinal 21
        // (DIRTY) binds at 22.
        Long id = entity.getUserId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String glideId = entity.getGlideId();
        if (glideId != null) {
            stmt.bindString(2, glideId);
        }
 
        String nameFirst = entity.getNameFirst();
        if (nameFirst != null) {
            stmt.bindString(3, nameFirst);
        }
 
        String nameLast = entity.getNameLast();
        if (nameLast != null) {
            stmt.bindString(4, nameLast);
        }
 
        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(5, picUrl);
        }
 
        String picUrlArray = entity.getPicUrlArray();
        if (picUrlArray != null) {
            stmt.bindString(6, picUrlArray);
        }
 
        Boolean isBlocked = entity.getIsBlocked();
        if (isBlocked != null) {
            // Booleans become 1L for true and 0L for false, matching the != 0 test used when
            // reading.
            stmt.bindLong(7, isBlocked ? 1L: 0L);
        }
 
        Long dateLastPicUrlErrorMs = entity.getDateLastPicUrlErrorMs();
        if (dateLastPicUrlErrorMs != null) {
            stmt.bindLong(8, dateLastPicUrlErrorMs);
        }
 
        Short gender = entity.getGender();
        if (gender != null) {
            // The Short is widened to long for binding; for example gender 2 is stored as the
            // integer 2.
            stmt.bindLong(9, gender);
        }
 
        Long dateLastUpdatedMs = entity.getDateLastUpdatedMs();
        if (dateLastUpdatedMs != null) {
            stmt.bindLong(10, dateLastUpdatedMs);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(11, status);
        }
 
        String threadIdOneToOne = entity.getThreadIdOneToOne();
        if (threadIdOneToOne != null) {
            stmt.bindString(12, threadIdOneToOne);
        }
 
        Long dateLastSeenMs = entity.getDateLastSeenMs();
        if (dateLastSeenMs != null) {
            stmt.bindLong(13, dateLastSeenMs);
        }
 
        Integer relation = entity.getRelation();
        if (relation != null) {
            stmt.bindLong(14, relation);
        }
 
        Integer identifierType = entity.getIdentifierType();
        if (identifierType != null) {
            stmt.bindLong(15, identifierType);
        }
 
        String identifier = entity.getIdentifier();
        if (identifier != null) {
            stmt.bindString(16, identifier);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(17, phoneNumber);
        }
 
        Boolean isRegistered = entity.getIsRegistered();
        if (isRegistered != null) {
            stmt.bindLong(18, isRegistered ? 1L: 0L);
        }
 
        String bio = entity.getBio();
        if (bio != null) {
            stmt.bindString(19, bio);
        }
 
        String localNameFirst = entity.getLocalNameFirst();
        if (localNameFirst != null) {
            stmt.bindString(20, localNameFirst);
        }
 
        String localNameLast = entity.getLocalNameLast();
        if (localNameLast != null) {
            stmt.bindString(21, localNameLast);
        }
 
        Boolean dirty = entity.getDirty();
        if (dirty != null) {
            // Last parameter, index 22; the statement must have exactly 22 placeholders in column
            // order for these indices to line up.
            stmt.bindLong(22, dirty ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GlideUser entity, long rowId) {
        // Stores the SQLite row id from the insert on the entity, so an entity inserted with a
        // null id holds its new key afterwards.
        entity.setUserId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GlideUser entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that GlideUser rows may be updated in place.
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset, giving null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public GlideUser readEntity(Cursor cursor, int offset) {
        // Builds a new entity by passing all 22 columns to the GlideUser constructor in column
        // order; offset is the index of this entity's first column, so with offset 0 DIRTY is read
        // at index 21, and with offset 5 it is read at index 26. Boolean columns become true for
        // any non-zero value, and NULL columns become null.
        GlideUser entity = new GlideUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // glideId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nameFirst
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nameLast
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // picUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // picUrlArray
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isBlocked
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // dateLastPicUrlErrorMs
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8), // gender
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // dateLastUpdatedMs
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // status
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // threadIdOneToOne
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // dateLastSeenMs
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // relation
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // identifierType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // identifier
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // phoneNumber
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // isRegistered
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // bio
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // localNameFirst
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // localNameLast
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0 // dirty
        );
        // The entity is returned as built; no key or session state is set here.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GlideUser entity, int offset) {
        // Refills an existing entity from the row with the same column order and null handling as
        // the constructor path, so both readEntity methods must change together.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGlideId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNameFirst(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNameLast(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPicUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPicUrlArray(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // The != 0 test means a stored 1 becomes true and 0 becomes false, while NULL stays null
        // rather than false.
        entity.setIsBlocked(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDateLastPicUrlErrorMs(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setGender(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8));
        entity.setDateLastUpdatedMs(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        // Status, identifier type and registered are written through setStatusValue,
        // updateIdentifierType and setRegistered rather than plain field setters; whatever those
        // methods do beyond storing the value also happens on every refresh.
        entity.setStatusValue(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setThreadIdOneToOne(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDateLastSeenMs(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setRelation(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.updateIdentifierType(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setIdentifier(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPhoneNumber(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRegistered(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setBio(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLocalNameFirst(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setLocalNameLast(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        // Last column, offset 21; if a column is added, its ordinal, the CREATE TABLE list,
        // bindValues and both readers all need the same new position.
        entity.setDirty(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
     }
    
}
