/*
 * Ties the five address-book DAOs to one SQLite schema at version 19. createAllTables and
 * dropAllTables run each DAO's static DDL in turn, OpenHelper creates the tables on a fresh
 * database, and the constructor registers each DAO class so that every DaoSession can clone that
 * DAO's configuration. A DAO added to the schema must be added in all three places and in
 * DaoSession, or the session's config lookup fails.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 19) of the address book database: knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version; raising it makes Android call onUpgrade
     * on devices holding an older file.
     */
    public static final int SCHEMA_VERSION = 19;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        GlideAddressbookContactDao.createTable(db, ifNotExists);
        AddressbookContactPhoneDao.createTable(db, ifNotExists);
        AddressbookContactEmailDao.createTable(db, ifNotExists);
        AddressbookContactFacebookDao.createTable(db, ifNotExists);
        InviteObjectDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        GlideAddressbookContactDao.dropTable(db, ifExists);
        AddressbookContactPhoneDao.dropTable(db, ifExists);
        AddressbookContactEmailDao.dropTable(db, ifExists);
        AddressbookContactFacebookDao.dropTable(db, ifExists);
        InviteObjectDao.dropTable(db, ifExists);
    }

    /**
     * Implements only onCreate, so concrete subclasses must supply onUpgrade, which
     * SQLiteOpenHelper leaves abstract.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only on an empty database; a table
            // already present here makes execSQL throw.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(GlideAddressbookContactDao.class);
        registerDaoClass(AddressbookContactPhoneDao.class);
        registerDaoClass(AddressbookContactEmailDao.class);
        registerDaoClass(AddressbookContactFacebookDao.class);
        registerDaoClass(InviteObjectDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
