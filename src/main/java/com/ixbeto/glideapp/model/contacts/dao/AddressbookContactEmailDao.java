/*
 * Maps AddressbookContactEmail entities to the ADDRESSBOOK_CONTACT_EMAIL table through greenDAO's
 * AbstractDao, keyed by the Long _id. bindValues fills statement positions 1 to 8 in the same
 * order as the Properties ordinals and the CREATE TABLE columns, and readEntity walks that order
 * from a cursor offset, so all three must change together. Each row points at its owning contact
 * through the NOT NULL CONTACT column, and queryByContactId lists a contact's rows through one
 * lazily built query that every thread reuses. Entities handled here receive this DAO's session
 * through attachEntity.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.contacts.AddressbookContactEmail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table ADDRESSBOOK_CONTACT_EMAIL.
*/
public class AddressbookContactEmailDao extends AbstractDao<AddressbookContactEmail, Long> {

    /**
     * The SQL strings below spell the table name out rather than reading this constant, so a
     * rename must change both.
     */
    public static final String TABLENAME = "ADDRESSBOOK_CONTACT_EMAIL";

    /**
     * Properties of entity AddressbookContactEmail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column index: bindValues binds at that index plus
         * one, and readEntity reads at the cursor offset plus that index. Only Id is marked as the
         * primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Email = new Property(1, String.class, "email", false, "EMAIL");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property DidInvite = new Property(3, Integer.class, "didInvite", false, "DID_INVITE");
        public final static Property DidSendToServer = new Property(4, Boolean.class, "didSendToServer", false, "DID_SEND_TO_SERVER");
        public final static Property ServerSyncTimestamp = new Property(5, Long.class, "serverSyncTimestamp", false, "SERVER_SYNC_TIMESTAMP");
        public final static Property IsGlideUser = new Property(6, Integer.class, "isGlideUser", false, "IS_GLIDE_USER");
        /**
         * Contact is typed as a primitive long, so unlike the boxed fields above it can never be
         * null. Its Java name is contactId but its column is CONTACT.
         */
        public final static Property Contact = new Property(7, long.class, "contactId", false, "CONTACT");
    };

    /**
     * Set only by the two-argument constructor and stays null with the one-argument one;
     * attachEntity passes it on either way.
     */
    private DaoSession daoSession;

    public AddressbookContactEmailDao(DaoConfig config) {
        super(config);
    }
    
    public AddressbookContactEmailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the table and both indices are created only when missing, so the
        // method can run on every open. With false, a second run fails on the existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite choose the key when bindValues leaves position 1
        // unbound for a null id.
        db.execSQL("CREATE TABLE " + constraint + "'ADDRESSBOOK_CONTACT_EMAIL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'EMAIL' TEXT," + // 1: email
                "'TYPE' TEXT," + // 2: type
                "'DID_INVITE' INTEGER," + // 3: didInvite
                "'DID_SEND_TO_SERVER' INTEGER," + // 4: didSendToServer
                "'SERVER_SYNC_TIMESTAMP' INTEGER," + // 5: serverSyncTimestamp
                "'IS_GLIDE_USER' INTEGER," + // 6: isGlideUser
                "'CONTACT' INTEGER NOT NULL );"); // 7: contactId
        // Create additional indices
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_EMAIL_EMAIL ON ADDRESSBOOK_CONTACT_EMAIL (EMAIL);");
        // The CONTACT index serves queryByContactId's equality filter on that column.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ADDRESSBOOK_CONTACT_EMAIL_CONTACT ON ADDRESSBOOK_CONTACT_EMAIL (CONTACT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Drops the table by name only; SQLite removes its two indices along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ADDRESSBOOK_CONTACT_EMAIL'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AddressbookContactEmail entity) {
        // Clearing first means a null field below stays unbound and is written as NULL, instead of
        // keeping a value bound for an earlier entity when the statement is reused.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so an insert gets a new row id that updateKeyAfterInsert
            // copies back into the entity.
            stmt.bindLong(1, id);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(2, email);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        Integer didInvite = entity.getDidInvite();
        if (didInvite != null) {
            stmt.bindLong(4, didInvite);
        }
 
        Boolean didSendToServer = entity.getDidSendToServer();
        if (didSendToServer != null) {
            // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(5, didSendToServer ? 1L: 0L);
        }
 
        Long serverSyncTimestamp = entity.getServerSyncTimestamp();
        if (serverSyncTimestamp != null) {
            stmt.bindLong(6, serverSyncTimestamp);
        }
 
        Integer isGlideUser = entity.getIsGlideUser();
        if (isGlideUser != null) {
            stmt.bindLong(7, isGlideUser);
        }
        // Bound with no null check because getContactId returns a primitive, which keeps the NOT
        // NULL CONTACT column satisfied.
        stmt.bindLong(8, entity.getContactId());
    }

    @Override
    protected void attachEntity(AddressbookContactEmail entity) {
        super.attachEntity(entity);
        // Runs after the base attach so the entity ends up holding the session this DAO was
        // created with.
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the key sits at offset
        // + 0; a NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AddressbookContactEmail readEntity(Cursor cursor, int offset) {
        // Builds a new entity from eight consecutive columns in Properties order. Every nullable
        // column maps NULL to null, while CONTACT is read with no null check. Example: with offset
        // 3, EMAIL is read at index 4 and CONTACT at index 10.
        AddressbookContactEmail entity = new AddressbookContactEmail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0,
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6),
            cursor.getLong(offset + 7) //
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AddressbookContactEmail entity, int offset) {
        // Fills an existing instance from the same eight columns instead of creating one,
        // overwriting every field, so a NULL column sets that field back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDidInvite(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDidSendToServer(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setServerSyncTimestamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setIsGlideUser(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setContactId(cursor.getLong(offset + 7));
     }

    @Override
    protected Long updateKeyAfterInsert(AddressbookContactEmail entity, long rowId) {
        // Writes SQLite's new row id into the entity, so later updates and deletes find the
        // inserted row by its key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null both for a null entity and for one whose id is still unset because it was never
     * inserted.
     */
    @Override
    public Long getKey(AddressbookContactEmail entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returning true tells greenDAO the entity has setters, so a row can be read back into an
     * existing instance through the three-argument readEntity.
     */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Built once and shared by all callers, who each take a per-thread copy; it is only created
     * while this DAO's lock is held.
     */
    private Query<AddressbookContactEmail> contactQuery;

    /** Rows that belong to the given GlideAddressbookContact row id. */
    public List<AddressbookContactEmail> queryByContactId(Long contactId) {
        // The lock stops two threads that call at once from each building the query.
        synchronized (this) {
            if (contactQuery == null) {
                QueryBuilder<AddressbookContactEmail> queryBuilder = queryBuilder();
                // eq(null) is a placeholder for parameter 0, which setParameter replaces with the
                // real contact id on each call.
                queryBuilder.where(Properties.Contact.eq(null));
                contactQuery = queryBuilder.build();
            }
        }
        // greenDAO query objects belong to one thread, so each call works on its own thread's
        // instance rather than changing the shared one.
        Query<AddressbookContactEmail> query = contactQuery.forCurrentThread();
        // A null contactId binds NULL, and since CONTACT = NULL is never true in SQL, the result
        // is then an empty list.
        query.setParameter(0, contactId);
        // Returns every matching row; a contact with no email rows gives an empty list.
        return query.list();
    }
    
}
