/*
 * Maps AddressbookContactPhone entities to the ADDRESSBOOK_CONTACT_PHONE table through greenDAO's
 * AbstractDao, keyed by the Long _id. bindValues fills statement positions 1 to 10 in the order of
 * the Properties ordinals and the CREATE TABLE columns, and readEntity reads that same order from
 * a cursor offset, so the three must change together. Each row belongs to a contact through the
 * NOT NULL CONTACT column, and queryByContactId lists one contact's numbers through a lazily built
 * query shared by all threads. attachEntity gives loaded entities this DAO's session.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table ADDRESSBOOK_CONTACT_PHONE.
*/
public class AddressbookContactPhoneDao extends AbstractDao<AddressbookContactPhone, Long> {

    /**
     * The SQL strings below spell the table name out rather than reading this constant, so a
     * rename must change both.
     */
    public static final String TABLENAME = "ADDRESSBOOK_CONTACT_PHONE";

    /**
     * Properties of entity AddressbookContactPhone.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument of each Property is its column index: bindValues binds at index + 1,
         * and readEntity reads at offset + index. Only Id is the primary key, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PhoneNumber = new Property(1, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property GlideId = new Property(3, String.class, "glideId", false, "GLIDE_ID");
        public final static Property NormalizedPhoneNumber = new Property(4, String.class, "normalizedPhoneNumber", false, "NORMALIZED_PHONE_NUMBER");
        public final static Property DidInvite = new Property(5, Integer.class, "didInvite", false, "DID_INVITE");
        public final static Property DidSendToServer = new Property(6, Boolean.class, "didSendToServer", false, "DID_SEND_TO_SERVER");
        public final static Property ServerSyncTimestamp = new Property(7, Long.class, "serverSyncTimestamp", false, "SERVER_SYNC_TIMESTAMP");
        public final static Property IsGlideUser = new Property(8, Integer.class, "isGlideUser", false, "IS_GLIDE_USER");
        /**
         * A primitive long, so it can never be null, unlike the boxed fields above. Its Java name
         * is contactId and its column is CONTACT.
         */
        public final static Property Contact = new Property(9, long.class, "contactId", false, "CONTACT");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity then hands null to entities.
     */
    private DaoSession daoSession;

    public AddressbookContactPhoneDao(DaoConfig config) {
        super(config);
    }
    
    public AddressbookContactPhoneDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the table and all three indices are created only when missing, so
        // the method can run on every open. With false, a second run fails on the existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite pick the key whenever bindValues leaves position 1
        // unbound.
        db.execSQL("CREATE TABLE " + constraint + "'ADDRESSBOOK_CONTACT_PHONE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PHONE_NUMBER' TEXT," + // 1: phoneNumber
                "'TYPE' TEXT," + // 2: type
                "'GLIDE_ID' TEXT," + // 3: glideId
                "'NORMALIZED_PHONE_NUMBER' TEXT," + // 4: normalizedPhoneNumber
                "'DID_INVITE' INTEGER," + // 5: didInvite
                "'DID_SEND_TO_SERVER' INTEGER," + // 6: didSendToServer
                "'SERVER_SYNC_TIMESTAMP' INTEGER," + // 7: serverSyncTimestamp
                "'IS_GLIDE_USER' INTEGER," + // 8: isGlideUser
                "'CONTACT' INTEGER NOT NULL );"); // 9: contactId
        // Create additional indices
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_PHONE_NORMALIZED_PHONE_NUMBER ON ADDRESSBOOK_CONTACT_PHONE (NORMALIZED_PHONE_NUMBER);");
        // Ordered IS_GLIDE_USER then DID_SEND_TO_SERVER, this index can serve filters on the first
        // column alone or on both, but not on DID_SEND_TO_SERVER alone.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_PHONE_IS_GLIDE_USER_DID_SEND_TO_SERVER ON ADDRESSBOOK_CONTACT_PHONE (IS_GLIDE_USER,DID_SEND_TO_SERVER);");
        // Serves the CONTACT = ? filter built in queryByContactId.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_PHONE_CONTACT ON ADDRESSBOOK_CONTACT_PHONE (CONTACT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Drops the table by name; SQLite removes its three indices with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ADDRESSBOOK_CONTACT_PHONE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AddressbookContactPhone entity) {
        // Clearing first makes every null field below go in as NULL, instead of keeping a value
        // bound for an earlier entity when greenDAO reuses the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so an insert gets a fresh row id that updateKeyAfterInsert
            // writes back.
            stmt.bindLong(1, id);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(2, phoneNumber);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String glideId = entity.getGlideId();
        if (glideId != null) {
            stmt.bindString(4, glideId);
        }
 
        String normalizedPhoneNumber = entity.getNormalizedPhoneNumber();
        if (normalizedPhoneNumber != null) {
            stmt.bindString(5, normalizedPhoneNumber);
        }
 
        Integer didInvite = entity.getDidInvite();
        if (didInvite != null) {
            stmt.bindLong(6, didInvite);
        }
 
        Boolean didSendToServer = entity.getDidSendToServer();
        if (didSendToServer != null) {
            // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(7, didSendToServer ? 1L: 0L);
        }
 
        Long serverSyncTimestamp = entity.getServerSyncTimestamp();
        if (serverSyncTimestamp != null) {
            stmt.bindLong(8, serverSyncTimestamp);
        }
 
        Integer isGlideUser = entity.getIsGlideUser();
        if (isGlideUser != null) {
            stmt.bindLong(9, isGlideUser);
        }
        // Always bound, because getContactId returns a primitive; this keeps the NOT NULL CONTACT
        // column filled, with 0 if the entity was never given a contact.
        stmt.bindLong(10, entity.getContactId());
    }

    @Override
    protected void attachEntity(AddressbookContactPhone entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so the entity holds the session this DAO was created with.
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, so the key is at offset + 0; a
        // NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AddressbookContactPhone readEntity(Cursor cursor, int offset) {
        // Creates an entity from ten consecutive columns in Properties order. Each nullable column
        // maps NULL to null, and CONTACT at offset + 9 is read without a null check. Example: with
        // offset 0, NORMALIZED_PHONE_NUMBER comes from index 4 and CONTACT from index 9.
        AddressbookContactPhone entity = new AddressbookContactPhone( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0,
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8),
            cursor.getLong(offset + 9) //
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AddressbookContactPhone entity, int offset) {
        // Overwrites every field of an existing instance from the same ten columns, so a NULL
        // column resets that field to null rather than leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPhoneNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGlideId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNormalizedPhoneNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDidInvite(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDidSendToServer(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setServerSyncTimestamp(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setIsGlideUser(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setContactId(cursor.getLong(offset + 9));
     }

    @Override
    protected Long updateKeyAfterInsert(AddressbookContactPhone entity, long rowId) {
        // Stores SQLite's row id in the entity so that later updates and deletes can find the
        // inserted row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AddressbookContactPhone entity) {
        // Gives null for a null entity as well as for one whose id was never assigned.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO read a row back into an existing instance through the
        // three-argument readEntity.
        return true;
    }

    /**
     * Built once under this DAO's lock and then shared; callers never set parameters on it
     * directly but take a per-thread copy.
     */
    private Query<AddressbookContactPhone> contactQuery;

    /** Rows that belong to the given GlideAddressbookContact row id. */
    public List<AddressbookContactPhone> queryByContactId(Long contactId) {
        // Guards the lazy build so that two threads arriving together create the query only once.
        synchronized (this) {
            if (contactQuery == null) {
                QueryBuilder<AddressbookContactPhone> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call replaces it with the requested
                // contact id.
                queryBuilder.where(Properties.Contact.eq(null));
                contactQuery = queryBuilder.build();
            }
        }
        // greenDAO query instances are bound to one thread, so each call gets its own thread's
        // copy before changing a parameter.
        Query<AddressbookContactPhone> query = contactQuery.forCurrentThread();
        // A null contactId binds NULL, and because CONTACT = NULL never matches in SQL, the call
        // then returns an empty list.
        query.setParameter(0, contactId);
        // Returns all rows for the contact, or an empty list when it has no phone rows.
        return query.list();
    }
    
}
