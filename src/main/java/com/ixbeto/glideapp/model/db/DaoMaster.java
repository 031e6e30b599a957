/*
 * Creates and drops the six tables of schema version 42 and registers one DAO class for each, so
 * that every DaoSession built from this master gets a config for each DAO. OpenHelper builds the
 * tables the first time a database is opened. DevOpenHelper handles any version change by dropping
 * every table and recreating it, which discards all stored rows. The newSession methods pass the
 * shared database and the registered config map on to DaoSession.
 */
package com.ixbeto.glideapp.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 42): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file, and
	 * calls onUpgrade when they differ.
	 */
	public static final int SCHEMA_VERSION = 42;
	
	/** Creates underlying database table using DAOs. */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		// Each DAO builds its own table and indices. The ifNotExists flag is passed through to
		// every CREATE statement.
		GlideUserDao.createTable(db, ifNotExists);
		GlideThreadDao.createTable(db, ifNotExists);
		GlideMessageDao.createTable(db, ifNotExists);
		UsersThreadDao.createTable(db, ifNotExists);
		CachedVideoMessagesFilesDao.createTable(db, ifNotExists);
		NonRelevantGlideIdsDao.createTable(db,ifNotExists);
	}
	
	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		GlideUserDao.dropTable(db, ifExists);
		GlideThreadDao.dropTable(db, ifExists);
		GlideMessageDao.dropTable(db, ifExists);
    	UsersThreadDao.dropTable(db, ifExists);
    	CachedVideoMessagesFilesDao.dropTable(db, ifExists);
		NonRelevantGlideIdsDao.dropTable(db,ifExists);
	}
	
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			// Passing SCHEMA_VERSION here is what causes onCreate or onUpgrade to run when the
			// database is opened.
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			// The false flag means that any table which already exists makes this throw, so this
			// call only suits an empty database.
			createAllTables(db, false);
		}
	}
	
	/** Drops all tables on upgrade. */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// With ifExists true, a table that is missing does not abort the drop, so a partly
			// built old schema still gets wiped. onCreate then rebuilds the tables empty.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		// Each registerDaoClass call adds a DaoConfig keyed by that DAO class to daoConfigMap.
		// DaoSession looks each one up by class, so the two lists must match.
		super(db, SCHEMA_VERSION);
		registerDaoClass(GlideUserDao.class);
		registerDaoClass(GlideThreadDao.class);
		registerDaoClass(GlideMessageDao.class);
		registerDaoClass(UsersThreadDao.class);
		registerDaoClass(CachedVideoMessagesFilesDao.class);
		registerDaoClass(NonRelevantGlideIdsDao.class);
	}
	
	@Override
	public DaoSession newSession() {
		// Session scope caches loaded entities, so loading the same key twice in one session
		// returns the same object.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}
	
	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
	
}
