/*
 * Maps NonRelevantGlideIds entities, each a numeric glide id with a name, to a two-column table
 * whose key is GLIDE_ID. bindValues writes the id at parameter 1 and the name at 2, and the
 * readEntity methods read them back from columns offset and offset + 1. The table has no index
 * beyond its primary key.
 */
package com.ixbeto.glideapp.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixbeto.glideapp.model.NonRelevantGlideIds;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table NON_RELEVANT_GLIDE_IDS.
*/
public class NonRelevantGlideIdsDao extends AbstractDao<NonRelevantGlideIds, Long> {

    public static final String TABLENAME = "NON_RELEVANT_GLIDE_IDS";

    /**
     * Properties of entity NonRelevantGlideIds.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * GLIDE_ID is INTEGER PRIMARY KEY, so it is the rowid: inserting a second row with an id
         * already present fails on the key constraint.
         */
        public final static Property GlideId = new Property(0, Long.class, "glideId", true, "GLIDE_ID");
        public final static Property GlideName = new Property(1, String.class, "glideName", false, "GLIDE_NAME");
    };


    public NonRelevantGlideIdsDao(DaoConfig config) {
        super(config);
    }
    
    public NonRelevantGlideIdsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false, execSQL throws when the table already exists.
        db.execSQL("CREATE TABLE " + constraint + "'NON_RELEVANT_GLIDE_IDS' (" + //
                "'GLIDE_ID' INTEGER PRIMARY KEY ," + // 0: glideId
                "'GLIDE_NAME' TEXT);"); // 1: glideName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NON_RELEVANT_GLIDE_IDS'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NonRelevantGlideIds entity) {
        // Resets the reused statement so a null glideName binds NULL instead of the previous row's
        // name.
        stmt.clearBindings();
 
        Long glideId = entity.getGlideId();
        // A null glideId leaves the key NULL, so SQLite picks a rowid and updateKeyAfterInsert
        // stores it in the entity.
        if (glideId != null) {
            stmt.bindLong(1, glideId);
        }
 
        String glideName = entity.getGlideName();
        if (glideName != null) {
            stmt.bindString(2, glideName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public NonRelevantGlideIds readEntity(Cursor cursor, int offset) {
        // Column offset holds the id and offset + 1 the name; with offset 2 in a join they are
        // columns 2 and 3.
        NonRelevantGlideIds entity = new NonRelevantGlideIds( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // glideId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // glideName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, NonRelevantGlideIds entity, int offset) {
        entity.setGlideId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGlideName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected Long updateKeyAfterInsert(NonRelevantGlideIds entity, long rowId) {
        // Because GLIDE_ID is the rowid, the returned rowid is the key just stored.
        entity.setGlideId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NonRelevantGlideIds entity) {
        if(entity != null) {
            return entity.getGlideId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
