/*
 * Migrates the contacts and invite SQLite schema in place when the database version rises.
 * onUpgrade picks an entry case from the old version and falls through every later step. Each step
 * is a private static method that issues raw SQL against the same SQLiteDatabase to alter, rebuild
 * or reindex the address-book tables and INVITE_OBJECT. Later steps rely on columns or indexes
 * that earlier ones create. Versions without a case drop all tables through DaoMaster and rebuild
 * them with onCreate.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;

import app.log.StringHelper;

public class GlideContactsOpenHelper extends DaoMaster.OpenHelper {

    /**
     * Log tag passed to Utils.log by onUpgrade and by every migration step.
     */
    public static final String TAG = "GlideContactsOpenHelper";

    public GlideContactsOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, null);
    }

    /**
     * Only oldVersion selects the entry point; newVersion is only logged, so every migrating path
     * ends with case 18's step and stops there. For example, oldVersion 14 runs the SMS fixes,
     * both case 15 steps, the index rework, the delay columns and the invite-timestamp reset, in
     * that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade (from " + oldVersion + " to " + newVersion + ")", 0);
        // Every case falls through so that all later migrations run as well.
        switch (oldVersion)
        {
            // Version 11 enters earliest, so from here all eight migration steps run.
            case 11:
            {
                // migrate
                migrateToBlockedList(db);
            }
            // Versions 12 and 13 share an entry; both need the GLIDE_ID and IS_FAVORITE columns
            // added by migrateToFunkyKong before migrateToFunkyKong2 copies them into the rebuilt
            // table.
            case 12:
            case 13:
            {
                migrateToFunkyKong(db);
            }
            case 14:
            {
                migrateToSMSFixes(db);
            }
            case 15:
            {
                migrateToFunkyKong2(db);
                // Adds the invite timing columns that upgradeToNewIndexSystem indexes in the next
                // case.
                migrateToSmsRetryMechanism(db);
            }
            case 16:
            {
                upgradeToNewIndexSystem(db);
            }
            case 17:
            {
                upgradeToSmsDelayPseudoSms(db);
            }
            case 18:
            {
                resetLastInviteDateOnContacts(db);
                // This break is the only exit from the fall-through chain and keeps the default
                // branch from running after a migration.
                break;
            }
            // Any oldVersion outside 11 to 18, such as 10, lands here and is rebuilt through
            // onCreate rather than migrated.
            default:
            {
                Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade default()", 0);
                // Erase the old databases and create a new one.
                DaoMaster.dropAllTables(db, true);
                onCreate(db);
                break;
            }
        }
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade (from " + oldVersion + " to " + newVersion + ") - DONE!", 0);
    }

    private static void migrateToBlockedList(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade migrateToBlockedList()", 0);
        // Invites at STATUS 0, other than rows tagged VIDEO_COUNTRY_CODE, move to STATUS -2 and
        // take the bulk country tag; a NULL ISO_COUNTRY makes the <> test NULL, so those rows stay
        // unchanged.
        final String updateStatus = "UPDATE INVITE_OBJECT SET STATUS = -2, ISO_COUNTRY = 'INVITE_COUNTRY_CODE_BULK' WHERE STATUS = 0 AND ISO_COUNTRY <> 'VIDEO_COUNTRY_CODE'";
        db.execSQL(updateStatus);
    }

    /**
     * The four tables are emptied before the columns are added, so the new GLIDE_ID and
     * IS_FAVORITE columns start on empty tables.
     */
    private static void migrateToFunkyKong(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade migrateToFunkyKong()", 0);

        // First, lets delete all the Addressbook data.
        db.execSQL("delete from ADDRESSBOOK_CONTACT_EMAIL");
        db.execSQL("delete from ADDRESSBOOK_CONTACT_FACEBOOK");
        db.execSQL("delete from ADDRESSBOOK_CONTACT_PHONE");
        db.execSQL("delete from GLIDE_ADDRESSBOOK_CONTACT");

        // create some new columns and a new index.
        StringHelper.execFourSql(db,
                "alter table GLIDE_ADDRESSBOOK_CONTACT ADD COLUMN 'GLIDE_ID' TEXT DEFAULT ''",
                "alter table GLIDE_ADDRESSBOOK_CONTACT ADD COLUMN 'IS_FAVORITE' INTEGER DEFAULT 0",
                "alter table ADDRESSBOOK_CONTACT_PHONE ADD COLUMN 'GLIDE_ID' TEXT DEFAULT ''",
                "CREATE INDEX IDX_GLIDE_ADDRESSBOOK_CONTACT_IS_FAVORITE ON GLIDE_ADDRESSBOOK_CONTACT (IS_FAVORITE);");

        // reset the glide user and sync flags.
        db.execSQL("UPDATE GLIDE_ADDRESSBOOK_CONTACT SET IS_GLIDE_USER = 0, INVITE_TIMESTAMP = 0");
        db.execSQL("UPDATE ADDRESSBOOK_CONTACT_PHONE SET DID_SEND_TO_SERVER = 0, DID_INVITE = 0, IS_GLIDE_USER = 0, SERVER_SYNC_TIMESTAMP = 0");
    }

    private static void migrateToSMSFixes(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade migrateToSMSFixes()", 0);

        // Status 99 rows are parked at -99, which migrateToSmsRetryMechanism later deletes on
        // every path that reaches it.
        final String sqlStrRemoveOldStatus99 = "UPDATE INVITE_OBJECT SET STATUS = -99 WHERE STATUS == 99";

        db.execSQL(sqlStrRemoveOldStatus99);

        final String sqlStrRemoveOldSMSType = "UPDATE INVITE_OBJECT SET TYPE = 47 WHERE TYPE == 53";

        db.execSQL(sqlStrRemoveOldSMSType);

        // Resets unattempted invites whose message body does not contain exactly one link.
        final String sqlStrResetFollowInviteTextToPseudoValue = "UPDATE INVITE_OBJECT SET STATUS = -2, MESSAGE_BODY = '' WHERE STATUS IN (-2, -1, 0, 1) AND TIMES_ATTEMPTED == 0 AND (length(MESSAGE_BODY) - length(replace(MESSAGE_BODY, 'http','htt'))) != 1";

        // replace shortens the body by one character per 'http', so the length difference counts
        // occurrences. A body with two links gives 2 and an empty body gives 0, and both are
        // reset. A NULL body makes the comparison NULL, so that row is left alone.
        db.execSQL(sqlStrResetFollowInviteTextToPseudoValue);
    }

    private static void migrateToFunkyKong2(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade migrateToFunkyKong2()", 0);

        // So we want to add a unique constraint for the CONTACT_ID field, but necessary is that we recreate the table.
        // That is how SQLite rolls.
        String createNewGlideAddressBookTableStr = "CREATE TABLE IF NOT EXISTS 'NEW_GLIDE_ADDRESSBOOK_CONTACT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'CONTACT_ID' TEXT UNIQUE ,'GLIDE_ID' TEXT,'IS_FAVORITE' INTEGER,'CONTACT_NAME' TEXT,'PHOTO_URI' TEXT,'IS_GLIDE_USER' INTEGER,'INVITE_TIMESTAMP' INTEGER);";

        // Because CONTACT_ID is UNIQUE, the copy below throws from execSQL if the old table holds
        // duplicate CONTACT_ID values.
        db.execSQL(createNewGlideAddressBookTableStr);

        String copyGlideAddressbookData = "INSERT INTO NEW_GLIDE_ADDRESSBOOK_CONTACT (_id, CONTACT_ID, GLIDE_ID, IS_FAVORITE, CONTACT_NAME, PHOTO_URI, IS_GLIDE_USER, INVITE_TIMESTAMP) SELECT _id, CONTACT_ID, GLIDE_ID, IS_FAVORITE, CONTACT_NAME, PHOTO_URI, IS_GLIDE_USER, INVITE_TIMESTAMP FROM GLIDE_ADDRESSBOOK_CONTACT";
        // _id values are copied unchanged, so any row keyed by them keeps its match after the
        // swap.
        db.execSQL(copyGlideAddressbookData);

        db.execSQL("DROP TABLE GLIDE_ADDRESSBOOK_CONTACT");

        db.execSQL("ALTER TABLE NEW_GLIDE_ADDRESSBOOK_CONTACT RENAME TO GLIDE_ADDRESSBOOK_CONTACT");

        // Dropping the old table also dropped its indexes, so they are created again on the
        // renamed table.
        StringHelper.execFourSql(db,
                // Add indexes again...
                "CREATE INDEX IF NOT EXISTS IDX_GLIDE_ADDRESSBOOK_CONTACT_CONTACT_ID ON GLIDE_ADDRESSBOOK_CONTACT (CONTACT_ID);",
                "CREATE INDEX IF NOT EXISTS IDX_GLIDE_ADDRESSBOOK_CONTACT_IS_FAVORITE ON GLIDE_ADDRESSBOOK_CONTACT (IS_FAVORITE);",
                "CREATE INDEX IF NOT EXISTS IDX_GLIDE_ADDRESSBOOK_CONTACT_IS_GLIDE_USER ON GLIDE_ADDRESSBOOK_CONTACT (IS_GLIDE_USER);",
                "CREATE INDEX IF NOT EXISTS IDX_GLIDE_ADDRESSBOOK_CONTACT_INVITE_TIMESTAMP ON GLIDE_ADDRESSBOOK_CONTACT (INVITE_TIMESTAMP);");

        // ============================================================ PHONE ========================================================================

        String createNewPhoneAddressBookTableStr = "CREATE TABLE IF NOT EXISTS 'NEW_ADDRESSBOOK_CONTACT_PHONE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'PHONE_NUMBER' TEXT,'TYPE' TEXT,'GLIDE_ID' TEXT,'NORMALIZED_PHONE_NUMBER' TEXT,'DID_INVITE' INTEGER,'DID_SEND_TO_SERVER' INTEGER,'SERVER_SYNC_TIMESTAMP' INTEGER,'IS_GLIDE_USER' INTEGER,'CONTACT' INTEGER NOT NULL );";

        // This repeats the create, copy, drop and rename sequence for the phone table. CONTACT is
        // NOT NULL in the new table, so an old row with a NULL CONTACT makes the copy fail.
        StringHelper.execFourSql(db,
                // Create the phone table again...
                createNewPhoneAddressBookTableStr,
                // Copy in the old data in...
                "INSERT INTO NEW_ADDRESSBOOK_CONTACT_PHONE (_id, PHONE_NUMBER, TYPE, GLIDE_ID, NORMALIZED_PHONE_NUMBER, DID_INVITE, DID_SEND_TO_SERVER, SERVER_SYNC_TIMESTAMP, IS_GLIDE_USER, CONTACT) SELECT _id, PHONE_NUMBER, TYPE, GLIDE_ID, NORMALIZED_PHONE_NUMBER, DID_INVITE, DID_SEND_TO_SERVER, SERVER_SYNC_TIMESTAMP, IS_GLIDE_USER, CONTACT FROM ADDRESSBOOK_CONTACT_PHONE",
                // Delete the old table...
                "DROP TABLE ADDRESSBOOK_CONTACT_PHONE",
                // Rename the new table.
                "ALTER TABLE NEW_ADDRESSBOOK_CONTACT_PHONE RENAME TO ADDRESSBOOK_CONTACT_PHONE");

        StringHelper.execFourSql(db,
                // Add indexes again...
                "CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_PHONE_NORMALIZED_PHONE_NUMBER ON ADDRESSBOOK_CONTACT_PHONE (NORMALIZED_PHONE_NUMBER);",
                "CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_PHONE_DID_SEND_TO_SERVER ON ADDRESSBOOK_CONTACT_PHONE (DID_SEND_TO_SERVER);",
                "CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_PHONE_SERVER_SYNC_TIMESTAMP ON ADDRESSBOOK_CONTACT_PHONE (SERVER_SYNC_TIMESTAMP);",
                "CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_PHONE_IS_GLIDE_USER ON ADDRESSBOOK_CONTACT_PHONE (IS_GLIDE_USER);");

        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_PHONE_CONTACT ON ADDRESSBOOK_CONTACT_PHONE (CONTACT);");

        // Fix up the glide users
        String fixUpGlideIds = ContactsDatabaseHelper.toSqlInList(Diablo1DatabaseHelper.getInstance().getGlideUserIds());
        // SQL fragments spliced between column names: ' = 0 ' closes a reset assignment, ' = 1
        // WHERE ' opens a filtered one, and ' IN ' precedes the id list.
        final String notGlideUserSql = " = 0 ";
        final String isGlideUserSql = " = 1 WHERE ";
        final String bothCloseTheValueAndContinueInList = " IN ";

        // The nested helper calls carry the statement heads for the two GLIDE_ID indexes and the
        // two IS_GLIDE_USER resets. The builder returned by the outermost call receives the
        // GLIDE_ADDRESSBOOK_CONTACT update that sets IS_GLIDE_USER to 1 where GLIDE_ID is in the
        // id list, and execSQL runs that update.
        db.execSQL(
                StringHelper.appendAndExecSql(
                StringHelper.appendAndExecSql(
                StringHelper.appendAndExecSql(
                StringHelper.appendAndExecSql(StringHelper.startBuilder("CREATE INDEX IDX_GLIDE_ADDRESSBOOK_CONTACT_GLIDE_ID ON GLIDE_ADDRESSBOOK_CONTACT ( "),
                GlideAddressbookContactDao.Properties.GlideId.columnName,
                        ") ", db, "CREATE INDEX IDX_ADDRESSBOOK_CONTACT_PHONE_GLIDE_ID ON ADDRESSBOOK_CONTACT_PHONE ( "),
                                AddressbookContactPhoneDao.Properties.GlideId.columnName,
                                        ") ", db, "UPDATE GLIDE_ADDRESSBOOK_CONTACT SET "),
                                                GlideAddressbookContactDao.Properties.IsGlideUser.columnName,
                                                        notGlideUserSql, db, "UPDATE ADDRESSBOOK_CONTACT_PHONE SET "),
                                                                AddressbookContactPhoneDao.Properties.IsGlideUser.columnName,
                                                                        notGlideUserSql, db, "UPDATE GLIDE_ADDRESSBOOK_CONTACT SET ")
                                                                                .append(GlideAddressbookContactDao.Properties.IsGlideUser.columnName)
                                                                                .append(isGlideUserSql)
                                                                                .append(GlideAddressbookContactDao.Properties.GlideId.columnName)
                                                                                .append(bothCloseTheValueAndContinueInList)
                                                                                .append(fixUpGlideIds).toString());
        // The matching update for phone rows, built from the phone DAO's column names with the
        // same fragments and id list.
        db.execSQL("UPDATE ADDRESSBOOK_CONTACT_PHONE SET "
                + AddressbookContactPhoneDao.Properties.IsGlideUser.columnName + isGlideUserSql
                + AddressbookContactPhoneDao.Properties.GlideId.columnName + bothCloseTheValueAndContinueInList + fixUpGlideIds);
    }

    private static void migrateToSmsRetryMechanism(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade migrateToSmsRetryMechanism()", 0);

        // Columns are added first because the deletes and updates below write
        // DATE_TIME_CREATED_AT, DATE_TIME_FIRST_SEND_ATTEMPT and SERVER_REPORT_STATUS.
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'DATE_TIME_CREATED_AT' INTEGER DEFAULT 0");
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'DATE_TIME_FIRST_SEND_ATTEMPT' INTEGER DEFAULT 0");
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'IS_MESSAGE_BODY_CUSTOM' INTEGER DEFAULT 0");
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'LINK' TEXT DEFAULT ''");
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'SERVER_REPORT_STATUS' INTEGER DEFAULT 0");

        final long now = SystemInfo.getCurrentTime();

        // Invites last attempted more than two weeks ago are deleted.
        final long SPAN_OF_TIME_TO_WIPE_CURRENT_SMS = DateUtils.WEEK_IN_MILLIS * 2;
        // Two weeks is 1,209,600,000 ms before now. Rows whose DATE_TIME_LAST_ATTEMPT is NULL fail
        // the < test and survive this delete.
        long timeStamp = System.currentTimeMillis() - SPAN_OF_TIME_TO_WIPE_CURRENT_SMS;
        db.execSQL("delete from INVITE_OBJECT WHERE DATE_TIME_LAST_ATTEMPT < " + timeStamp);
        // -99 is the value migrateToSMSFixes gave to former status 99 rows.
        db.execSQL("delete from INVITE_OBJECT WHERE STATUS IN (-99, 2)");
        // Rows with no DATA, or with at most four characters of it, are dropped too.
        db.execSQL("delete from INVITE_OBJECT WHERE DATA IS NULL OR length(DATA) <= 4");

        db.execSQL("UPDATE INVITE_OBJECT SET SERVER_REPORT_STATUS = 0 WHERE STATUS <= 1");
        // Every surviving invite gets the upgrade moment as its creation and first-attempt time,
        // since the new columns hold only the default 0.
        db.execSQL("UPDATE INVITE_OBJECT SET DATE_TIME_CREATED_AT = " + now);
        db.execSQL("UPDATE INVITE_OBJECT SET DATE_TIME_FIRST_SEND_ATTEMPT = " + now);
    }

    private static void upgradeToNewIndexSystem(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade upgradeToNewIndexSystem()", 0);

        // Drop the old single-column indexes and add combined ones.
        db.execSQL("drop index if exists '" + "IDX_GLIDE_ADDRESSBOOK_CONTACT_CONTACT_ID" + "';");
        db.execSQL("drop index if exists '" + "IDX_GLIDE_ADDRESSBOOK_CONTACT_IS_FAVORITE" + "';");
        db.execSQL("drop index if exists '" + "IDX_GLIDE_ADDRESSBOOK_CONTACT_INVITE_TIMESTAMP" + "';");
        db.execSQL("drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_EMAIL_DID_SEND_TO_SERVER" + "';");
        StringHelper.execFourSql(db,
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_EMAIL_SERVER_SYNC_TIMESTAMP" + "';",
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_EMAIL_IS_GLIDE_USER" + "';",
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_PHONE_GLIDE_ID" + "';",
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_PHONE_DID_SEND_TO_SERVER" + "';");
        StringHelper.execFourSql(db,
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_PHONE_SERVER_SYNC_TIMESTAMP" + "';",
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_PHONE_IS_GLIDE_USER" + "';",
                "drop index if exists '" + "IDX_ADDRESSBOOK_CONTACT_FACEBOOK_IS_GLIDE_USER" + "';",
                "CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_PHONE_IS_GLIDE_USER_DID_SEND_TO_SERVER ON ADDRESSBOOK_CONTACT_PHONE (IS_GLIDE_USER,DID_SEND_TO_SERVER);");
        // The INVITE_OBJECT time indexes need the DATE_TIME columns that
        // migrateToSmsRetryMechanism adds in the previous case.
        StringHelper.execFourSql(db,
                "CREATE INDEX IF NOT EXISTS IDX_ADDRESSBOOK_CONTACT_FACEBOOK_IS_GLIDE_USER_DID_SEND_TO_SERVER ON ADDRESSBOOK_CONTACT_FACEBOOK (IS_GLIDE_USER,DID_SEND_TO_SERVER);",
                "CREATE INDEX IF NOT EXISTS IDX_INVITE_OBJECT_ISO_COUNTRY ON INVITE_OBJECT (ISO_COUNTRY);",
                "CREATE INDEX IF NOT EXISTS IDX_INVITE_OBJECT_STATUS ON INVITE_OBJECT (STATUS);",
                "CREATE INDEX IF NOT EXISTS IDX_INVITE_OBJECT_DATE_TIME_CREATED_AT_DATE_TIME_LAST_ATTEMPT ON INVITE_OBJECT (DATE_TIME_CREATED_AT,DATE_TIME_LAST_ATTEMPT);");

        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_INVITE_OBJECT_DATE_TIME_FIRST_SEND_ATTEMPT ON INVITE_OBJECT (DATE_TIME_FIRST_SEND_ATTEMPT);");

        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_INVITE_OBJECT_SERVER_REPORT_STATUS_DATA ON INVITE_OBJECT (SERVER_REPORT_STATUS,DATA);");
    }

    private static void upgradeToSmsDelayPseudoSms(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade upgradeToSmsDelayPseudoSms()", 0);

        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'META_DATA' TEXT DEFAULT ''");
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'LINKED_GLIDE_MESSAGE_ID' TEXT DEFAULT ''");
        // The Long.MAX_VALUE default covers rows inserted later without this column; the update
        // below overwrites it on every existing row with the upgrade time.
        db.execSQL("alter table INVITE_OBJECT ADD COLUMN 'DATE_TIME_EARLIEST_ALLOWED_SEND' INTEGER DEFAULT 9223372036854775807");

        final long now = SystemInfo.getCurrentTime();
        db.execSQL("UPDATE INVITE_OBJECT SET DATE_TIME_EARLIEST_ALLOWED_SEND = " + now);

        // upgradeToNewIndexSystem created these two indexes one case earlier, so for old versions
        // up to 16 they are built and dropped in the same upgrade.
        db.execSQL("drop index if exists '" + "IDX_INVITE_OBJECT_DATE_TIME_CREATED_AT_DATE_TIME_LAST_ATTEMPT" + "';");
        db.execSQL("drop index if exists '" + "IDX_INVITE_OBJECT_DATE_TIME_FIRST_SEND_ATTEMPT" + "';");

        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_INVITE_OBJECT_LINKED_GLIDE_MESSAGE_ID ON INVITE_OBJECT (LINKED_GLIDE_MESSAGE_ID);");
    }

    private static void resetLastInviteDateOnContacts(final SQLiteDatabase db)
    {
        Utils.log(TAG, "GlideContactsOpenHelper.onUpgrade resetLastInviteDateOnContacts()", 0);

        // With no WHERE clause this zeroes every contact row, and it is the last step of every
        // migrating path.
        db.execSQL("UPDATE GLIDE_ADDRESSBOOK_CONTACT SET INVITE_TIMESTAMP = 0");
    }
}
