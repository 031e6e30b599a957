// Stand-in for the phone's contacts provider (test scope; the provider is the host's, not the app's).
package devices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The phone's address book as the contacts provider (authority com.android.contacts) serves it: the contacts
 * (contacts), their phone numbers (data/phones) and e-mail addresses (data/emails), and the lookup of a number
 * (phone_lookup/NUMBER), in an SQLite database of the columns ContactsContract names. add() puts a contact in it as the
 * user's phone holds one.
 */
public class AddressBook extends ContentProvider {
    private static AddressBook current;
    private SQLiteDatabase db;

    /** Registers the provider for the contacts authority; the address book starts empty. */
    public static void install() {
        current = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** A contact with a name and a phone number (E.164, also its normalized number). */
    public static void add(String name, String phone) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        long id = current.db.insert("contacts", null, contact);
        ContentValues number = new ContentValues();
        number.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        number.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        number.put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, phone);
        current.db.insert("phones", null, number);
    }

    /** The data row of the contact's (first) phone number, as the Contacts app addresses it (data/ID). */
    public static Uri dataRowOf(String name) {
        try (Cursor c = current.db.rawQuery("SELECT p._id FROM phones p JOIN contacts c ON p.contact_id = c._id"
                + " WHERE c.display_name = ? ORDER BY p._id", new String[]{name})) {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("the address book has no contact " + name);
            }
            return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(c.getLong(0)));
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT,"
                + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT, data4 TEXT)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if ("contacts".equals(first)) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        } else if ("data".equals(first) && path.size() > 1 && ("phones".equals(path.get(1)) || "emails".equals(path.get(1)))) {
            return db.query(path.get(1), projection, selection, selectionArgs, null, null, sortOrder);
        } else if ("data".equals(first) && path.size() == 2 && path.get(1).matches("\\d+")) {
            // one data row by its id (here a phone number's row: data1 is the number)
            return db.query("phones", projection, "_id = ?", new String[]{path.get(1)}, null, null, sortOrder);
        } else if ("phone_lookup".equals(first) && path.size() > 1) {
            String number = path.get(1);
            // The number must equal a stored number or normalized number character for character,
            // unlike the contacts provider's phone lookup, which compares numbers loosely, so a
            // local form such as one without the country code finds no contact here.
            return db.query("contacts c JOIN phones p ON p.contact_id = c._id", projection,
                    "p.data1 = ? OR p.data4 = ?", new String[]{number, number}, null, null, sortOrder);
        }
        throw new IllegalArgumentException("the address book serves no " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas the contacts provider gives each URI its MIME type, such as the
        // directory type for contacts.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes, deletes and updates all throw in this stub, while the contacts provider accepts
        // them from an app that holds the contacts write permission.
        throw new UnsupportedOperationException("the app writes no rows to the address book here: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no rows of the address book here: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app changes no rows of the address book here: " + uri);
    }
}
