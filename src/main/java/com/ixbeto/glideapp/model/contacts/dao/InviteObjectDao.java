/*
 * Maps InviteObject entities to a sixteen-column table keyed by an autoincrementing _id, holding
 * counts, text fields, a flag and Long time values per row. createTable lays out the columns and
 * four indexes, bindValues writes an entity into a statement at parameters 1 to 16, and readEntity
 * reads the same sixteen columns back from a cursor. Property ordinal n, statement parameter n + 1
 * and cursor column offset + n always name the same column, so a new field means changing the
 * Properties list, the DDL and all three mapping methods in step. Unlike the contact DAO it keeps
 * no session and does not override attachEntity.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.contacts.InviteObject;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table INVITE_OBJECT.
*/
public class InviteObjectDao extends AbstractDao<InviteObject, Long> {

    public static final String TABLENAME = "INVITE_OBJECT";

    /**
     * Properties of entity InviteObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key at ordinal 0; the other fifteen properties follow the column order of
         * createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Integer values such as this, Type, Status and ServerReportStatus are stored as SQLite
         * INTEGER without conversion.
         */
        public final static Property TimesAttempted = new Property(1, Integer.class, "timesAttempted", false, "TIMES_ATTEMPTED");
        /**
         * Has its own index, IDX_INVITE_OBJECT_ISO_COUNTRY, so equality filters on it avoid a full
         * scan.
         */
        public final static Property IsoCountry = new Property(2, String.class, "isoCountry", false, "ISO_COUNTRY");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        /**
         * TEXT column that is the second key of the composite index with SERVER_REPORT_STATUS.
         */
        public final static Property Data = new Property(4, String.class, "data", false, "DATA");
        public final static Property MessageBody = new Property(5, String.class, "messageBody", false, "MESSAGE_BODY");
        public final static Property Link = new Property(6, String.class, "link", false, "LINK");
        /**
         * The only Boolean field: written as 1 or 0 and read back as true for any nonzero value.
         */
        public final static Property IsMessageBodyCustom = new Property(7, Boolean.class, "isMessageBodyCustom", false, "IS_MESSAGE_BODY_CUSTOM");
        /**
         * The DateTime properties are Long values kept in INTEGER columns; the code here applies
         * no unit or time zone to them.
         */
        public final static Property DateTimeLastAttempt = new Property(8, Long.class, "dateTimeLastAttempt", false, "DATE_TIME_LAST_ATTEMPT");
        public final static Property DateTimeFirstSendAttempt = new Property(9, Long.class, "dateTimeFirstSendAttempt", false, "DATE_TIME_FIRST_SEND_ATTEMPT");
        public final static Property DateTimeCreatedAt = new Property(10, Long.class, "dateTimeCreatedAt", false, "DATE_TIME_CREATED_AT");
        public final static Property Status = new Property(11, Integer.class, "status", false, "STATUS");
        public final static Property ServerReportStatus = new Property(12, Integer.class, "serverReportStatus", false, "SERVER_REPORT_STATUS");
        public final static Property MetaData = new Property(13, String.class, "metaData", false, "META_DATA");
        /**
         * Indexed alone in createTable for lookups by this value.
         */
        public final static Property LinkedGlideMessageId = new Property(14, String.class, "linkedGlideMessageId", false, "LINKED_GLIDE_MESSAGE_ID");
        public final static Property DateTimeEarliestAllowedSend = new Property(15, Long.class, "dateTimeEarliestAllowedSend", false, "DATE_TIME_EARLIEST_ALLOWED_SEND");
    };

    public InviteObjectDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is passed to the base class but not kept, since no entity here is given a
     * session.
     */
    public InviteObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Shared by the table and all four index statements, so with ifNotExists true a repeated
        // call leaves existing objects alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No UNIQUE constraint besides the key, so several rows may share any other value, such as
        // the same DATA.
        db.execSQL("CREATE TABLE " + constraint + "'INVITE_OBJECT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TIMES_ATTEMPTED' INTEGER," + // 1: timesAttempted
                "'ISO_COUNTRY' TEXT," + // 2: isoCountry
                "'TYPE' INTEGER," + // 3: type
                "'DATA' TEXT," + // 4: data
                "'MESSAGE_BODY' TEXT," + // 5: messageBody
                "'LINK' TEXT," + // 6: link
                "'IS_MESSAGE_BODY_CUSTOM' INTEGER," + // 7: isMessageBodyCustom
                "'DATE_TIME_LAST_ATTEMPT' INTEGER," + // 8: dateTimeLastAttempt
                "'DATE_TIME_FIRST_SEND_ATTEMPT' INTEGER," + // 9: dateTimeFirstSendAttempt
                "'DATE_TIME_CREATED_AT' INTEGER," + // 10: dateTimeCreatedAt
                "'STATUS' INTEGER," + // 11: status
                "'SERVER_REPORT_STATUS' INTEGER," + // 12: serverReportStatus
                "'META_DATA' TEXT," + // 13: metaData
                "'LINKED_GLIDE_MESSAGE_ID' TEXT," + // 14: linkedGlideMessageId
                "'DATE_TIME_EARLIEST_ALLOWED_SEND' INTEGER);"); // 15: dateTimeEarliestAllowedSend
        // Create additional indices
        db.execSQL("CREATE INDEX " + constraint + "IDX_INVITE_OBJECT_ISO_COUNTRY ON INVITE_OBJECT (ISO_COUNTRY);");
        // Index on STATUS alone, for queries that filter rows by that value.
        db.execSQL("CREATE INDEX " + constraint + "IDX_INVITE_OBJECT_STATUS ON INVITE_OBJECT (STATUS);");
        // Composite index: SQLite can use it for filters on SERVER_REPORT_STATUS, or on
        // SERVER_REPORT_STATUS and DATA together, but not on DATA alone.
        db.execSQL("CREATE INDEX " + constraint + "IDX_INVITE_OBJECT_SERVER_REPORT_STATUS_DATA ON INVITE_OBJECT (SERVER_REPORT_STATUS,DATA);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_INVITE_OBJECT_LINKED_GLIDE_MESSAGE_ID ON INVITE_OBJECT (LINKED_GLIDE_MESSAGE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw; SQLite drops the
        // table's four indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INVITE_OBJECT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, InviteObject entity) {
        // Cached statements are reused, so clearing first makes every null field below bind as
        // NULL rather than keep the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite then picks the next AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer timesAttempted = entity.getTimesAttempted();
        if (timesAttempted != null) {
            // The Integer is widened to long for binding, so 3 attempts binds as 3L at parameter
            // 2.
            stmt.bindLong(2, timesAttempted);
        }
 
        String isoCountry = entity.getIsoCountry();
        if (isoCountry != null) {
            stmt.bindString(3, isoCountry);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(4, type);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(5, data);
        }
 
        String messageBody = entity.getMessageBody();
        if (messageBody != null) {
            stmt.bindString(6, messageBody);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(7, link);
        }
 
        Boolean isMessageBodyCustom = entity.getIsMessageBodyCustom();
        if (isMessageBodyCustom != null) {
            // true binds 1L and false 0L; null skips the bind so the column stays NULL, a third
            // state readEntity restores as null.
            stmt.bindLong(8, isMessageBodyCustom ? 1L: 0L);
        }
 
        Long dateTimeLastAttempt = entity.getDateTimeLastAttempt();
        if (dateTimeLastAttempt != null) {
            stmt.bindLong(9, dateTimeLastAttempt);
        }
 
        Long dateTimeFirstSendAttempt = entity.getDateTimeFirstSendAttempt();
        if (dateTimeFirstSendAttempt != null) {
            stmt.bindLong(10, dateTimeFirstSendAttempt);
        }
 
        Long dateTimeCreatedAt = entity.getDateTimeCreatedAt();
        if (dateTimeCreatedAt != null) {
            stmt.bindLong(11, dateTimeCreatedAt);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(12, status);
        }
 
        Integer serverReportStatus = entity.getServerReportStatus();
        if (serverReportStatus != null) {
            stmt.bindLong(13, serverReportStatus);
        }
 
        String metaData = entity.getMetaData();
        if (metaData != null) {
            stmt.bindString(14, metaData);
        }
 
        String linkedGlideMessageId = entity.getLinkedGlideMessageId();
        if (linkedGlideMessageId != null) {
            stmt.bindString(15, linkedGlideMessageId);
        }
 
        Long dateTimeEarliestAllowedSend = entity.getDateTimeEarliestAllowedSend();
        if (dateTimeEarliestAllowedSend != null) {
            // Parameter 16 is ordinal 15 plus one, the last of the sixteen columns.
            stmt.bindLong(16, dateTimeEarliestAllowedSend);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the first of this table's columns; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public InviteObject readEntity(Cursor cursor, int offset) {
        // Argument n comes from column offset + n; with offset 0, DATE_TIME_EARLIEST_ALLOWED_SEND
        // is read from column 15 into the last argument.
        InviteObject entity = new InviteObject( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0,
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11),
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12),
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13),
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14),
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15) //
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, InviteObject entity, int offset) {
        // Refreshes an existing entity in place from the row, setting all sixteen fields including
        // the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimesAttempted(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setIsoCountry(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setData(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessageBody(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLink(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // getShort(...) != 0 turns the stored 1 or 0 back into a Boolean, while NULL stays null.
        entity.setIsMessageBodyCustom(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setDateTimeLastAttempt(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setDateTimeFirstSendAttempt(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setDateTimeCreatedAt(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setServerReportStatus(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setMetaData(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLinkedGlideMessageId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDateTimeEarliestAllowedSend(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
     }

    @Override
    protected Long updateKeyAfterInsert(InviteObject entity, long rowId) {
        // Copies the insert's rowid into id, which matches _id because _id is INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(InviteObject entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base class refresh and update entities through the setters used in
        // readEntity above.
        return true;
    }
    
}
