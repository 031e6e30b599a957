/*
 * Reads the device address book through ContactsContract into ContactGrouped objects and stores
 * them through ContactsDatabaseHelper. It also offers smaller lookups: contact ids, a contact
 * count, a name by number, photo bytes and phone number formatting. loadContacts runs the read on
 * GlideAsyncTask.CONTACTS_EXECUTOR and raises isLoading meanwhile, which isAddressbookAvailable
 * reports. The read makes three queries: contacts sorted by name, then phones and emails, which
 * are joined to the contacts by contact id. Every provider read checks the READ_CONTACTS
 * permission first and yields an empty result without it.
 */
package com.ixbeto.glideapp.Utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.model.ContactGrouped;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's address book (ContactsContract) into ContactGrouped entries (emails in
 * items as {selected, address, type}, phones in extraItems as {selected, number, type,
 * normalized number}) and stores them in the contacts database.
 */
public class ContactsUtils {
    private static final String TAG = "ContactsUtils";

    /**
     * volatile so the double-checked lock in getInstance hands out a fully built instance.
     */
    private static volatile ContactsUtils instance;

    /** True while a load runs; readers of the contacts database wait for it. */
    public volatile boolean isLoading = false;

    /**
     * Called on the executor thread, not the main thread.
     */
    public interface ContactsCallBack {
        void onContactsLoaded(ArrayList<ContactGrouped> contacts);
    }

    private ContactsUtils() {
    }

    public static ContactsUtils getInstance() {
        if (instance == null) {
            synchronized (ContactsUtils.class) {
                if (instance == null) {
                    instance = new ContactsUtils();
                }
            }
        }
        return instance;
    }

    /**
     * False from the moment a load's task starts until it ends, whether it failed or not.
     */
    public boolean isAddressbookAvailable() {
        return !isLoading;
    }

    /**
     * Reloads the address book into the contacts database in the background.
     */
    public void refreshContacts() {
        loadContacts(null, -1);
    }

    /**
     * Reads the address book on the contacts executor, stores it and hands it to the callback (on
     * that background thread).
     *
     * @param limit the most contacts to read, or -1 for all
     */
    public void loadContacts(final ContactsCallBack callBack, final int limit) {
        GlideAsyncTask.CONTACTS_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Set inside the task, so the flag is still false between loadContacts returning
                // and the task starting.
                isLoading = true;
                ArrayList<ContactGrouped> contacts = new ArrayList<>();
                try {
                    // Whatever readContacts returns is stored, including the empty list it gives
                    // without permission.
                    contacts = readContacts(GlideApplication.appContext, limit);
                    ContactsDatabaseHelper.getInstance().saveContactGroups(contacts);
                } catch (Exception e) {
                    // A failure is logged and the callback still runs: with an empty list if
                    // reading failed, or with the list that was read if only saving failed.
                    Utils.log(TAG, "loadContacts() failed: " + Log.getStackTraceString(e), 4);
                } finally {
                    // Cleared before the callback, so the callback already sees the book as
                    // available.
                    isLoading = false;
                }
                if (callBack != null) {
                    callBack.onContactsLoaded(contacts);
                }
            }
        });
    }

    private static ArrayList<ContactGrouped> readContacts(Context context, int limit) {
        ArrayList<ContactGrouped> result = new ArrayList<>();
        if (!Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            Utils.log(TAG, "readContacts() no contacts permission", 3);
            return result;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Resources resources = context.getResources();
        // Contacts keyed by their numeric id, so phone and email rows can find their contact.
        final LongSparseArray<ContactGrouped> byId = new LongSparseArray<>();

        // Sorted by display name, case-insensitively.
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.STARRED},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                // The limit counts contacts only. With limit 2, the first two by name are read and
                // keep their phones and emails; rows of other contacts are later skipped as
                // unknown ids. -1 reads all.
                while (cursor.moveToNext() && (limit < 0 || result.size() < limit)) {
                    long id = cursor.getLong(0);
                    ContactGrouped contact = new ContactGrouped();
                    contact.setContactId(String.valueOf(id));
                    // A null display name becomes "".
                    contact.setName(cursor.isNull(1) ? "" : cursor.getString(1));
                    contact.setPhotoUri(cursor.getString(2));
                    // A non-zero STARRED makes the contact a favorite.
                    contact.setFavorite(cursor.getInt(3) != 0);
                    byId.put(id, contact);
                    result.add(contact);
                }
            } finally {
                cursor.close();
            }
        }

        final String countryIso = Utils.getCountryIso(context);
        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER},
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Rows of contacts that were not read (past the limit) and rows without a
                    // number are skipped.
                    ContactGrouped contact = byId.get(cursor.getLong(0));
                    String number = cursor.getString(1);
                    if (contact == null || TextUtils.isEmpty(number)) {
                        continue;
                    }
                    // getTypeLabel gives the localized type name, or the row's own label for a
                    // custom type.
                    String type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, cursor.getInt(2), cursor.getString(3)).toString();
                    // Normalized number: the E.164 form from verifyPhoneNumber, else the
                    // provider's NORMALIZED_NUMBER, else "".
                    String normalized = verifyPhoneNumber(number, countryIso);
                    if (normalized == null) {
                        normalized = cursor.isNull(4) ? "" : cursor.getString(4);
                    }
                    // Stored as {selected, number, type, normalized}, with selected as the string
                    // "true".
                    contact.getExtraItems().add(new String[]{"true", number, type, normalized});
                }
            } finally {
                cursor.close();
            }
        }

        cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL},
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Same join as for phones: unknown contact ids and empty addresses are
                    // skipped.
                    ContactGrouped contact = byId.get(cursor.getLong(0));
                    String address = cursor.getString(1);
                    if (contact == null || TextUtils.isEmpty(address)) {
                        continue;
                    }
                    String type = ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, cursor.getInt(2), cursor.getString(3)).toString();
                    // Stored as {selected, address, type}.
                    contact.getItems().add(new String[]{"true", address, type});
                }
            } finally {
                cursor.close();
            }
        }
        Utils.log(TAG, "readContacts() read " + result.size() + " contacts", 1);
        return result;
    }

    /**
     * Ids of the device's contacts, all or only those with a phone number.
     */
    public ArrayList<Long> getContactIds(boolean withPhoneOnly) {
        ArrayList<Long> ids = new ArrayList<>();
        if (!Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            return ids;
        }
        // With withPhoneOnly, only contacts whose HAS_PHONE_NUMBER is 1 are returned; no sort
        // order is asked for.
        Cursor cursor = GlideApplication.appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                withPhoneOnly ? ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?" : null,
                withPhoneOnly ? new String[]{"1"} : null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    public long countDeviceContacts(Context context) {
        if (!Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            return 0;
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // Only the row count is used, and the cursor is closed afterwards.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The address-book name for a phone number, or "" when none is found.
     */
    public String findContactName(String phoneNumber, String countryIso) {
        if (TextUtils.isEmpty(phoneNumber) || !Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            return "";
        }
        // The lookup uses the E.164 form when the number is valid, else the raw text, encoded as
        // one uri path segment.
        String number = verifyPhoneNumber(phoneNumber, countryIso);
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number != null ? number : phoneNumber));
        Cursor cursor = GlideApplication.appContext.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return "";
        }
        try {
            // The first match's name, or "" when nothing matched or that name is null.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * The contact's photo (the large one when there is one), or null.
     */
    public byte[] getContactPhotoBytes(Context context, Uri contactUri) {
        // The last argument asks for the high-resolution photo when one exists; a contact without
        // any photo gives a null stream.
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole photo is read into memory, and the stream is closed in every case.
            FileUtil.copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Utils.log(TAG, Log.getStackTraceString(e), 3);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The number in E.164 form, or null when it is no valid number for the given country.
     */
    public static String verifyPhoneNumber(String phoneNumber, String countryIso) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // libphonenumber region codes are upper case, so the ISO code is upper-cased; a null
            // region only parses numbers written with a leading +.
            Phonenumber.PhoneNumber parsed = util.parse(phoneNumber, countryIso == null ? null : countryIso.toUpperCase());
            // A number that parses but is not valid also gives null.
            return util.isValidNumber(parsed) ? util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * "1,2,3"
     */
    public static String joinIds(List<Long> ids) {
        // [1, 2, 3] gives "1,2,3"; an empty list gives "".
        return TextUtils.join(",", ids);
    }

    /**
     * An ORDER BY term that keeps the order of ids for the given id column; other rows come after.
     */
    public static String buildOrderByIds(String column, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return column;
        }
        // ids [7, 3] on column _id give "CASE _id WHEN 7 THEN 0 WHEN 3 THEN 1 ELSE 2 END". Listed
        // rows then sort by their list position and all other rows come after them. A null or
        // empty list gives the bare column, which sorts by its value.
        StringBuilder sb = new StringBuilder("CASE ").append(column);
        for (int i = 0; i < ids.size(); i++) {
            sb.append(" WHEN ").append(ids.get(i).longValue()).append(" THEN ").append(i);
        }
        return sb.append(" ELSE ").append(ids.size()).append(" END").toString();
    }
}
