/*
 * Keeps a local SQLite store of address-book contacts with their phones, emails and Facebook IDs,
 * plus a queue of invite records, all through one lazily created greenDAO session. Contact groups
 * enter through saveContactGroups, which upserts each contact and attaches new or re-owned email
 * and phone rows; getIdentifiers then reads out the identifiers not yet sent, by type, and
 * markIdentifiersSynced flags them once sent. Server matches come back through
 * updateContactsForPhones, setGlideUserFlag and linkPhoneToUser, which set the IsGlideUser flag
 * and glide id on contacts and phones and may rename the matching GlideUser and its one-to-one
 * thread. Raw SQL builders return Cursors for the invite and search lists, and a set of
 * InviteObject queries orders invites to send, prepare and report by status and time. Request type
 * codes 0 to 4 (phones, emails, fbIds, phone-and-email, all) are shared by getIdentifiers,
 * markIdentifiersSynced and requestTypeName.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.AddressbookContactEmail;
import com.ixbeto.glideapp.model.contacts.AddressbookContactFacebook;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.model.contacts.InviteObject;
import com.ixbeto.glideapp.model.contacts.dao.AddressbookContactEmailDao;
import com.ixbeto.glideapp.model.contacts.dao.AddressbookContactFacebookDao;
import com.ixbeto.glideapp.model.contacts.dao.AddressbookContactPhoneDao;
import com.ixbeto.glideapp.model.contacts.dao.DaoMaster;
import com.ixbeto.glideapp.model.contacts.dao.DaoSession;
import com.ixbeto.glideapp.model.contacts.dao.GlideAddressbookContactDao;
import com.ixbeto.glideapp.model.contacts.dao.GlideContactsOpenHelper;
import com.ixbeto.glideapp.model.contacts.dao.InviteObjectDao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * One instance per process, built on the first getInstance call; every instance field is assigned
 * only in the constructor, so all callers share the same database handle, session and DAOs.
 */
public class ContactsDatabaseHelper
{
    /**
     * Volatile so that a thread taking the unsynchronized fast path in getInstance sees a fully
     * constructed helper, not a partly written reference.
     */
    private static volatile ContactsDatabaseHelper instance = null;

    /**
     * Monitor held only while the singleton is being created in getInstance.
     */
    private static final Object lock = new Object();

    private GlideContactsOpenHelper openHelper;

    /**
     * Writable handle opened once in the constructor; raw SQL in createTables, queryContactPhones
     * and resetInviteObjectsInFlightToBaseEarlierState runs directly on it.
     */
    private SQLiteDatabase database;

    private DaoMaster daoMaster;

    /**
     * Content URI built from the content_authority string; saveContactGroups and
     * updateContactsForPhones notify it so observers of contact data reload.
     */
    public final Uri uri;

    /**
     * Single session that every DAO below comes from, so entities loaded through any of them share
     * one session cache; resetInviteObjectsInFlightToBaseEarlierState clears that cache after raw
     * updates.
     */
    private DaoSession daoSession;

    private AddressbookContactEmailDao emailDao;
    private AddressbookContactFacebookDao facebookDao;
    private AddressbookContactPhoneDao phoneDao;
    private GlideAddressbookContactDao contactDao;
    private InviteObjectDao inviteObjectDao;

    /**
     * Opens the "addressbook_contacts" database and fetches the DAOs; this runs on whichever
     * thread first calls getInstance, so that first call pays the cost of opening the database.
     */
    private ContactsDatabaseHelper(Context context)
    {
        // Initialize the Helper and create a DaoSession
        openHelper = new GlideContactsOpenHelper(context,
                                                 "addressbook_contacts",
                                                 null);

        // The DaoMaster and every session are bound to this one handle, so it has to be opened
        // before anything below.
        database = openHelper.getWritableDatabase();

        daoMaster = new DaoMaster(database);

        daoSession = daoMaster.newSession();

        contactDao = daoSession.getGlideAddressbookContactDao();
        emailDao = daoSession.getAddressbookContactEmailDao();
        facebookDao = daoSession.getAddressbookContactFacebookDao();
        phoneDao = daoSession.getAddressbookContactPhoneDao();
        inviteObjectDao = daoSession.getInviteObjectDao();

        // Built last because it only needs the context; the authority string comes from resources,
        // so it matches whatever authority the app declares.
        uri = Uri.parse("content://" + (context.getString(R.string.content_authority)));
    }

    /**
     * Returns each stored email address whose DidSendToServer is not true, in query order with
     * duplicate addresses collapsed. SQL treats "<> 1" on a NULL flag as unknown, so only rows
     * with a stored false are returned; insertEmails always writes false for new rows.
     */
    private LinkedHashSet<String> getUnsentEmails()
    {
        LinkedHashSet<String> set = new LinkedHashSet<String>();

        QueryBuilder queryBuilder = emailDao.queryBuilder();
        ArrayList<AddressbookContactEmail> list;

        queryBuilder.where(AddressbookContactEmailDao.Properties.DidSendToServer.notEq(true));

        list = (ArrayList<AddressbookContactEmail>) queryBuilder.list();

        if (list.isEmpty())
        {
            return set;
        }

        for (AddressbookContactEmail email : list)
        {
            set.add(email.getEmail());
        }

        return set;
    }

    /**
     * Same filter as getUnsentEmails for phone rows, but the set holds the normalized number,
     * which is the form markIdentifiersSynced matches on for type 0, and rows with an empty
     * normalized number are dropped.
     */
    private LinkedHashSet<String> getUnsentPhones()
    {
        LinkedHashSet<String> set = new LinkedHashSet<String>();

        QueryBuilder<AddressbookContactPhone> queryBuilder = phoneDao.queryBuilder();
        ArrayList<AddressbookContactPhone> list;

        queryBuilder.where(AddressbookContactPhoneDao.Properties.DidSendToServer.notEq(true));

        list = (ArrayList<AddressbookContactPhone>) queryBuilder.list();

        for (AddressbookContactPhone phone : list)
        {
            if (phone == null)
            {
                continue;
            }
            String normalizedNumber = phone.getNormalizedPhoneNumber();
            if ( !TextUtils.isEmpty(normalizedNumber) && !phone.getDidSendToServer())
            {
                set.add(normalizedNumber);
            }
        }

        return set;
    }


    /**
     * Turns ids into a parenthesized SQL list for an IN clause, escaping each with sqlEscapeString
     * so quotes inside an id are doubled. Empty or null strings in the collection are skipped; a
     * null or empty collection gives "()". Example: ["a", "b'c"] gives ('a', 'b''c').
     */
    public static String toSqlInList(
        Collection<String> ids)
    {
        if (null == ids || ids.isEmpty())
        {
            return "()";
        }

        StringBuilder sb = new StringBuilder("(");
        for (String id : ids)
        {
            if ( !TextUtils.isEmpty(id))
            {
                sb.append(DatabaseUtils.sqlEscapeString(id));
                sb.append(", ");
            }
        }

        // Each appended id leaves a trailing ", ", so these two deletes strip the last separator:
        // "('a', " becomes "('a'" before the closing parenthesis is added.
        sb.deleteCharAt(sb.length() - 1);
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Splits fullName at its last space into local first and last names, writes them to the user
     * only if either differs, and then keeps the user's one-to-one thread title in step. With
     * doSave false the caller saves the user itself (saveContactGroups batches them); the thread
     * is always saved here when its title changes. Returns true when either name changed, false
     * otherwise, including when the thread alone would have differed.
     */
    private boolean updateUserName(
        GlideUser user, String fullName, boolean doSave)
    {
        // Defaults used when fullName is null, empty or only spaces, so such a name clears both
        // local name fields.
        String[] names = {"", ""};
        if ( !TextUtils.isEmpty(fullName))
        {
            String trimmedName = fullName.trim();
            if ( !TextUtils.isEmpty(trimmedName))
            {
                // Example: "Mary Ann Lee" splits at the space before "Lee", giving first "Mary
                // Ann" and last "Lee"; "Cher" has no space, giving first "Cher" and last "".
                int lastIndex = trimmedName.lastIndexOf(" ");
                if (lastIndex == -1)
                {
                    names[0] = trimmedName;
                }
                else
                {
                    names[0] = trimmedName.substring(0, lastIndex);
                }
                if ((lastIndex != -1) && (lastIndex < trimmedName.length()))
                {
                    names[1] = trimmedName.substring(lastIndex + 1, trimmedName.length());
                }
                else
                {
                    names[1] = "";
                }
            }
        }

        boolean didChange = false;
        // Comparing from the names side means a null local name always counts as a change and gets
        // replaced by a string.
        if ( !names[0].equals(user.getLocalNameFirst()))
        {
            didChange = true;
            user.setLocalNameFirst(names[0]);
        }
        if ( !names[1].equals(user.getLocalNameLast()))
        {
            didChange = true;
            user.setLocalNameLast(names[1]);
        }

        if (didChange)
        {
            if (doSave)
            {
                Diablo1DatabaseHelper.getInstance().updateUser(user, false);
            }

            // Looks the thread up by the user's stored one-to-one thread id first and falls back
            // to a search by glide id when that finds nothing.
            GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(user.getThreadIdOneToOne());
            if (null == thread)
            {
                thread = Diablo1DatabaseHelper.getInstance().getOneToOneThreadByGlideId(user.getGlideId());
            }

            // The title is compared with and set to the untrimmed fullName, not the split parts;
            // the thread is saved and a data change announced only when the title actually
            // differs.
            if (null != thread && !thread.getTitleGenerated().equals(fullName))
            {
                thread.updateGeneratedTitle(fullName);
                Diablo1DatabaseHelper.getInstance().updateThread(thread);
                Diablo1DatabaseHelper.getInstance().notifyDataChanged();
            }
        }

        return didChange;
    }

    /**
     * Attaches email rows to a contact from rows shaped [unused, address, type]; rows of another
     * length or with an empty address are skipped. Each address is looked up across all contacts:
     * if this contact already owns it nothing happens, if another contact owns it the row is moved
     * to this one and updated at once, otherwise a new unsent row is queued. The contact must
     * already be stored so its id is set; saveContactGroups calls this right after
     * insertOrReplace.
     */
    static void insertEmails(
        ContactsDatabaseHelper contactsDh, ArrayList<String[]> emails, GlideAddressbookContact user)
    {
        String email, type;
        AddressbookContactEmail existingUser, newEmail;

        LinkedHashSet<AddressbookContactEmail> items = new LinkedHashSet<AddressbookContactEmail>();

        for (String[] strings : emails)
        {
            if (strings.length != 3)
            {
                continue;
            }
            existingUser = null;
            email = strings[1];
            type = strings[2];

            if (TextUtils.isEmpty(email))
            {
                Utils.log("ContactsDatabaseHelper", "not inserting user without a valid email address", 4);
                continue;
            }

            if ( !TextUtils.isEmpty(email))
            {
                AddressbookContactEmailDao emailDao = contactsDh.emailDao;
                QueryBuilder queryBuilder = emailDao.queryBuilder();
                queryBuilder.where(AddressbookContactEmailDao.Properties.Email.eq(email));
                ArrayList<AddressbookContactEmail> list = (ArrayList<AddressbookContactEmail>) queryBuilder.list();

                if ( !list.isEmpty())
                {
                    existingUser = list.get(0);
                }
            }

            if (null != existingUser)
            {
                // Existing row already belongs to this contact, so there is nothing to write.
                if (user.getId().equals(existingUser.getContactId()))
                {
                    continue;
                }

                existingUser.setContact(user);
                contactsDh.emailDao.update(existingUser);
            }
            else
            {
                newEmail = new AddressbookContactEmail();
                // New rows start unsent with a zero sync time, which is what makes getUnsentEmails
                // return them on the next sync.
                newEmail.setServerSyncTimestamp(0L);
                newEmail.setDidSendToServer(false);
                newEmail.setIsGlideUser(0);
                newEmail.setEmail(email);
                newEmail.setType(type);
                newEmail.setContact(user);
                items.add(newEmail);
            }
        }

        if (items.isEmpty())
        {
            return;
        }

        // All new rows for this contact go in with one batched insert.
        contactsDh.emailDao.insertInTx(items);
        // Clears the contact's cached email list so the next getEmails call reloads it, including
        // the rows just inserted or moved.
        user.resetEmails();
    }

    /**
     * Phone counterpart of insertEmails, for rows shaped [unused, raw number, type, normalized
     * number]; both the raw and the normalized number must be non-empty. Ownership is decided by
     * the normalized number, so two raw spellings of one number share one row.
     */
    static void insertPhones(
        ContactsDatabaseHelper contactsDh, ArrayList<String[]> phones,
        GlideAddressbookContact user)
    {
        String phoneNumber, type, normalizedPhoneNumber;
        AddressbookContactPhone newEntity, existingUser;
        LinkedHashSet<AddressbookContactPhone> items = new LinkedHashSet<AddressbookContactPhone>();
        QueryBuilder<AddressbookContactPhone> qb;

        for (String[] strings : phones)
        {
            if (strings.length != 4)
            {
                continue;
            }

            phoneNumber = strings[1];
            type = strings[2];
            normalizedPhoneNumber = strings[3];

            if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(normalizedPhoneNumber))
            {
                continue;
            }
            existingUser = null;

            if ( !TextUtils.isEmpty(normalizedPhoneNumber))
            {
                qb = contactsDh.phoneDao.queryBuilder();
                qb.where(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.eq(normalizedPhoneNumber));

                // greenDAO's unique() returns null when nothing matches but throws when more than
                // one row matches, so this relies on each normalized number being stored once,
                // which the move-instead-of-insert logic below keeps.
                existingUser = qb.unique();
            }

            if (null != existingUser)
            {
                if (user.getId().equals(existingUser.getContactId()))
                {
                    continue;
                }

                // Another contact owned this number; the row is re-pointed at this contact and
                // written immediately rather than duplicated.
                existingUser.setContact(user);
                contactsDh.phoneDao.update(existingUser);
            }
            else
            {
                // New rows start unsent, not invited and not matched, with a zero sync time, so
                // getUnsentPhones picks them up.
                newEntity = new AddressbookContactPhone();
                newEntity.setContact(user);
                newEntity.setPhoneNumber(phoneNumber);
                newEntity.setDidSendToServer(false);
                newEntity.setIsGlideUser(0);
                newEntity.setType(type);
                newEntity.setDidInvite(0);
                newEntity.setServerSyncTimestamp(0L);
                newEntity.setNormalizedPhoneNumber(normalizedPhoneNumber);

                items.add(newEntity);
            }
        }

        if (items.isEmpty())
        {
            return;
        }

        contactsDh.phoneDao.insertInTx(items);
        // Drops the contact's cached phone list so it is reloaded on next access.
        user.resetPhones();
    }

    // given the request type code, returns a plain-English name/tag for it (for easier debugging)
    public static String requestTypeName(
        int type)
    {
        String name;
        switch (type)
        {
            case 0:
                name = "phones";
                break;
            case 1:
                name = "emails";
                break;
            case 2:
                name = "fbIds";
                break;
            case 3:
                name = "phoneANDemail";
                break;
            case 4:
                name = "all";
                Utils.log("ContactsDatabaseHelper", "invalid request type, returning null", 4);
                break;
            default:
                name = "unknown";
                break;
        }
        return name;
    }

    /**
     * Double-checked creation: the unsynchronized null check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * building one. GlideApplication.appContext must already be set when the first call happens.
     */
    public static ContactsDatabaseHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    instance = new ContactsDatabaseHelper(GlideApplication.appContext);
                }
                lock.notifyAll();
            }
        }
        return instance;
    }

    /**
     * Returns contacts whose IsGlideUser is not 2, ordered by ContactName; rows with a NULL flag
     * also fail the SQL "<> 2" test. Both branches run the same query; they differ only in whether
     * the caller waits for the contacts loader first.
     */
    public List<GlideAddressbookContact> queryAllContactsForInvite()
    {
        List<GlideAddressbookContact> contacts = null;
        QueryBuilder qb;
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();

        // On the main thread the query runs at once and may return a partial list while contacts
        // are still loading, since the main thread must not sleep.
        if (myLooper == mainLooper)
        {
            Utils.log("ContactsDatabaseHelper", "queryAllContactsForInvite - running on UI thread", 1);

            qb = contactDao.queryBuilder();
            qb.where(GlideAddressbookContactDao.Properties.IsGlideUser.notEq(2));
            qb.orderAsc(GlideAddressbookContactDao.Properties.ContactName);
            contacts = qb.list();
        }
        else
        {
            Utils.log("ContactsDatabaseHelper", "queryAllContactsForInvite - running off UI thread", 1);

            // wait until the contacts loader has finished
            while (ContactsUtils.getInstance().isLoading)
            {
                SystemClock.sleep(50);

                Utils.log("ContactsDatabaseHelper", "woke up from sleep", 5);
            }

            qb = contactDao.queryBuilder();
            qb.where(GlideAddressbookContactDao.Properties.IsGlideUser.notEq(2));
            qb.orderAsc(GlideAddressbookContactDao.Properties.ContactName);
            contacts = qb.list();
        }

        return contacts;
    }

    // given the type of data, retrieves the set of "data" strings not yet sent to the server
    public LinkedHashSet<String> getIdentifiers(
        int requestType)
    {
        LinkedHashSet<String> set = null;

        switch (requestType)
        {
            case 1:
                set = getUnsentEmails();
                break;

            case 2:
                set = new LinkedHashSet<String>();

                QueryBuilder queryBuilder = facebookDao.queryBuilder();
                ArrayList<AddressbookContactFacebook> list;

                // Same DidSendToServer filter as the email and phone queries, so Facebook rows
                // with a NULL flag are not returned either.
                queryBuilder.where(AddressbookContactFacebookDao.Properties.DidSendToServer.notEq(true));

                list = (ArrayList<AddressbookContactFacebook>) queryBuilder.list();

                if (list.isEmpty())
                {
                    return set;
                }

                for (AddressbookContactFacebook contact : list)
                {
                    set.add(contact.getFbId());
                }

                break;

            case 3:
                set = new LinkedHashSet<String>();
                // Emails are added before phones, so in the combined set every email precedes
                // every number.
                set.addAll(getUnsentEmails());
                set.addAll(getUnsentPhones());

                break;

            case 4:
                Utils.log("ContactsDatabaseHelper", "invalid request type, returning null", 4);

                break;

            // Default falls through to phones, so an unknown code such as 7 behaves like 0.
            case 0:
            default:
                set = getUnsentPhones();
                break;
        }

        return set;
    }

    /**
     * Deletes every row of the five tables inside one transaction, so if any delete throws,
     * runInTx rolls back and nothing is removed.
     */
    public void resetAllTables()
    {
        Utils.log("ContactsDatabaseHelper", "reset all contacts tables!!!", 4);
        daoSession.runInTx(new Runnable()
        {
            @Override
            public void run()
            {
                emailDao.deleteAll();
                facebookDao.deleteAll();
                phoneDao.deleteAll();
                inviteObjectDao.deleteAll();
                contactDao.deleteAll();
            }
        });
    }

    /**
     * Sets DidSendToServer to synced and stamps every matched row of one type with the same
     * current time. Type 0 matches normalized phone numbers, 1 email addresses, 2 Facebook IDs; 3
     * and 4 throw IllegalArgumentException and any other code does nothing. data must be non-null;
     * an empty list returns before any query.
     */
    public void markIdentifiersSynced(List<String> data, boolean synced, int requestType) throws IllegalArgumentException
    {
        List<AddressbookContactPhone> phones;
        List<AddressbookContactFacebook> facebooks;
        AddressbookContactEmail emailEntry;

        if (data.isEmpty())
        {
            return;
        }

        // Taken once so every row touched by this call gets an identical sync timestamp.
        long updateTimestamp = System.currentTimeMillis();

        QueryBuilder<AddressbookContactEmail> qb;
        QueryBuilder<AddressbookContactPhone> qb2;

        switch (requestType)
        {
            case 0:
                qb2 = phoneDao.queryBuilder();
                // Matches on the normalized form, the same strings getUnsentPhones hands out;
                // example: data ["123456789"] marks every phone row whose normalized number is
                // exactly that.
                qb2.where(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.in(data));
                phones = (ArrayList<AddressbookContactPhone>) qb2.list();

                if (phones.isEmpty())
                {
                    break;
                }

                LinkedHashSet<GlideAddressbookContact> contacts = new LinkedHashSet<GlideAddressbookContact>();
                GlideAddressbookContact contactEntry;
                for (AddressbookContactPhone entry : phones)
                {
                    // Rows whose owning contact cannot be loaded are still marked; they are only
                    // left out of the contact update.
                    entry.setDidSendToServer(synced);
                    entry.setServerSyncTimestamp(updateTimestamp);
                    contactEntry = entry.getContact();
                    if (contactEntry == null)
                    {
                        continue;
                    }

                    contacts.add(contactEntry);
                }

                // Rows were loaded with their keys, so insertOrReplace rewrites them in place
                // rather than adding new ones.
                phoneDao.insertOrReplaceInTx(phones);
                if ( !contacts.isEmpty())
                {
                    // Owning contacts are written back even though only their child rows changed,
                    // once each because the set drops repeats of the same entity.
                    contactDao.updateInTx(contacts);

                    Utils.log("ContactsDatabaseHelper", "yay! marked all the identifiers as synced", 2);
                }
                break;

            case 1:
                qb = emailDao.queryBuilder();
                qb.where(AddressbookContactEmailDao.Properties.Email.in(data));
                List<AddressbookContactEmail> emails = (ArrayList<AddressbookContactEmail>) qb.list();
                if (emails.isEmpty())
                {
                    break;
                }

                LinkedHashSet<GlideAddressbookContact> contacts2 = new LinkedHashSet<GlideAddressbookContact>();
                GlideAddressbookContact contactEntry2;
                for (Iterator<AddressbookContactEmail> iterator1 = emails.iterator(); iterator1.hasNext(); )
                {
                    emailEntry = iterator1.next();
                    emailEntry.setDidSendToServer(synced);
                    emailEntry.setServerSyncTimestamp(updateTimestamp);
                    contactEntry2 = emailEntry.getContact();
                    if (contactEntry2 == null)
                    {
                        continue;
                    }

                    contacts2.add(contactEntry2);
                }

                // Emails are written with a plain update, since each row came from the query above
                // and already has its key.
                emailDao.updateInTx(emails);

                if ( !contacts2.isEmpty())
                {
                    contactDao.updateInTx(contacts2);
                }

                break;

            case 2:
                QueryBuilder<AddressbookContactFacebook> queryBuilder = facebookDao.queryBuilder();
                queryBuilder.where(AddressbookContactFacebookDao.Properties.FbId.in(data));
                facebooks = (ArrayList<AddressbookContactFacebook>) queryBuilder.list();

                if (facebooks.isEmpty())
                {
                    break;
                }

                // Facebook rows have no contact link here, so only the rows themselves are
                // updated.
                for (AddressbookContactFacebook facebookEntry : facebooks)
                {
                    facebookEntry.setDidSendToServer(synced);
                    facebookEntry.setServerSyncTimestamp(updateTimestamp);
                }

                facebookDao.updateInTx(facebooks);

                break;

            case 3:
            case 4:
                throw new IllegalArgumentException("cannot parse identifiers for more than one data type");
        }
    }

    /**
     * phoneIds maps a normalized number to a glide id. Finds contacts not yet flagged 1 that own a
     * phone with one of those numbers, marks the contact and that phone as matched with the glide
     * id, saves both, and notifies the content URI. Only the first matching phone of each contact
     * is used.
     */
    public void updateContactsForPhones(ArrayMap<String, String> phoneIds)
    {
        String glideId;
        HashSet<AddressbookContactPhone> phoneUpdates;
        List<GlideAddressbookContact> contacts;
        StringBuilder sb = new StringBuilder();
        // greenDAO's queryRaw places this text after its own select from the contact table aliased
        // T, so the leading comma adds the phone table as P and the where clause joins P to its
        // contact.
        sb.append(", ");
        sb.append("ADDRESSBOOK_CONTACT_PHONE P");
        sb.append(" where ");
        sb.append("P.");
        sb.append(AddressbookContactPhoneDao.Properties.Contact.columnName);
        sb.append(" = ");
        sb.append("T.");
        sb.append(GlideAddressbookContactDao.Properties.Id.columnName);
        sb.append(" and ");
        sb.append("T.");
        sb.append(GlideAddressbookContactDao.Properties.IsGlideUser.columnName);
        // SQL "<> 1" also skips contacts whose flag is NULL, as well as those already flagged 1.
        sb.append(" <> 1");
        sb.append(" and ");
        sb.append("P.");
        sb.append(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.columnName);
        sb.append(" in ");
        // Keys are escaped by toSqlInList, so numbers are inserted as quoted literals.
        sb.append(toSqlInList(phoneIds.keySet()));
        String where = sb.toString();
        contacts = contactDao.queryRaw(where, null);
        // No matches means nothing to update and no change notification.
        if (null == contacts || contacts.isEmpty())
        {
            return;
        }

        phoneUpdates = new HashSet<AddressbookContactPhone>(phoneIds.size());

        for (GlideAddressbookContact contact : contacts)
        {
            for (AddressbookContactPhone phoneEntry2 : contact.getPhones())
            {
                if (phoneIds.containsKey(phoneEntry2.getNormalizedPhoneNumber()))
                {
                    glideId = phoneIds.get(phoneEntry2.getNormalizedPhoneNumber());
                    // A flag of 2 is kept; anything else, including NULL, becomes 1. Example:
                    // {"123": "g1"} with contact 7 owning phones "999" and "123" gives contact 7
                    // and phone "123" the id "g1" and flag 1, and leaves "999" untouched.
                    if (null == contact.getIsGlideUser() || contact.getIsGlideUser() != 2)
                    {
                        contact.setIsGlideUser(1);
                    }
                    contact.setGlideId(glideId);

                    if (null == phoneEntry2.getIsGlideUser() || phoneEntry2.getIsGlideUser() != 2)
                    {
                        phoneEntry2.setIsGlideUser(1);
                    }
                    phoneEntry2.setGlideId(glideId);

                    phoneUpdates.add(phoneEntry2);
                    // Stops after the first matching phone, so a contact with two matched numbers
                    // takes the glide id of whichever comes first in getPhones().
                    break;
                }
            }
        }

        if ( !phoneUpdates.isEmpty())
        {
            phoneDao.updateInTx(phoneUpdates);
        }

        // Every contact from the query is rewritten, since each one reached here through at least
        // one matching phone.
        contactDao.updateInTx(contacts);

        GlideApplication.appContext.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Sets IsGlideUser to 1 or 0 on every contact whose GlideId equals glideId, in one raw UPDATE
     * with glideId bound as an argument. beenInvited is unboxed and must not be null. The
     * statement bypasses the session, so contact entities already cached keep their old flag until
     * reloaded.
     */
    public void setGlideUserFlag(
        String glideId, Boolean beenInvited)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append("GLIDE_ADDRESSBOOK_CONTACT");
        sql.append("  SET ");
        sql.append(GlideAddressbookContactDao.Properties.IsGlideUser.columnName);
        sql.append(" = ");
        sql.append(beenInvited ? 1 : 0);
        sql.append(" WHERE ");
        sql.append(GlideAddressbookContactDao.Properties.GlideId.columnName);
        sql.append(" = ?");

        AbstractDao abstractDao = contactDao;
        SQLiteDatabase writableDatabase = abstractDao.getDatabase();

        writableDatabase.execSQL(sql.toString(), new String[] {glideId});
    }

    public void createTables()
    {
        // Passing true creates tables only where they do not exist, so calling this again leaves
        // existing tables and rows alone.
        DaoMaster.createAllTables(database, true);
    }

    /**
     * Returns the first contact with this glide id, or null for an empty id or no match; more than
     * one contact can carry the same glide id, and which one comes first is not fixed.
     */
    public GlideAddressbookContact getContactByGlideId(
        String glideId)
    {
        if (TextUtils.isEmpty(glideId))
        {
            return null;
        }
        QueryBuilder<GlideAddressbookContact> qb = contactDao.queryBuilder();
        qb.where(GlideAddressbookContactDao.Properties.GlideId.eq(glideId));
        qb.limit(1);
        ArrayList<GlideAddressbookContact> list = (ArrayList<GlideAddressbookContact>) qb.list();
        if (list.isEmpty())
        {
            return null;
        }
        return list.get(0);
    }

    /**
     * unique() throws if two contacts share a contactId; saveContactGroups keeps them single by
     * looking the id up before inserting.
     */
    public GlideAddressbookContact getContactByContactId(
        String contactId)
    {
        if (TextUtils.isEmpty(contactId))
        {
            return null;
        }
        QueryBuilder<GlideAddressbookContact> qb = contactDao.queryBuilder();
        qb.where(GlideAddressbookContactDao.Properties.ContactId.eq(contactId));
        return qb.unique();
    }

    /**
     * Matches the normalized number exactly, whatever the parameter is called; returns the first
     * match or null for an empty input or no match.
     */
    public AddressbookContactPhone getPhoneByNumber(
        String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return null;
        }
        QueryBuilder<AddressbookContactPhone> qb = phoneDao.queryBuilder();
        qb.where(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.eq(phoneNumber));
        qb.limit(1);
        ArrayList<AddressbookContactPhone> list = (ArrayList<AddressbookContactPhone>) qb.list();
        if (list.isEmpty())
        {
            return null;
        }
        return list.get(0);
    }

    public List<AddressbookContactPhone> getPhonesByNumbers(
        ArrayList<String> phoneNumbers)
    {
        // An empty input returns an immutable empty list without touching the database;
        // phoneNumbers itself must be non-null.
        if (phoneNumbers.isEmpty())
        {
            return Collections.emptyList();
        }
        QueryBuilder<AddressbookContactPhone> qb = phoneDao.queryBuilder();
        qb.where(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.in(phoneNumbers));
        return qb.list();
    }

    /**
     * Returns a cursor over contacts that have at least one phone, with ContactId, PhotoUri,
     * GlideId, IsGlideUser, InviteTimestamp, ContactName and nums, the contact's normalized
     * numbers joined by commas. Rows are sorted case-insensitively by name and limited to
     * inviteLimit when it is positive. The caller owns the cursor and has to close it.
     */
    public Cursor queryContactCursor(
        String idsSqlString, int inviteLimit)
    {
        StringBuilder items = new StringBuilder(200);

        StringBuilder mapSql = new StringBuilder("select ");
        mapSql.append(GlideAddressbookContactDao.Properties.ContactId.columnName);
        mapSql.append(" , ");
        mapSql.append(GlideAddressbookContactDao.Properties.PhotoUri.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.GlideId.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.IsGlideUser.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.InviteTimestamp.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.ContactName.columnName);
        mapSql.append(", ");

        // grouped contacts stuff:
        mapSql.append("(select group_concat(");
        mapSql.append(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.columnName);
        mapSql.append(", '");
        mapSql.append(",");
        mapSql.append("') from ");
        mapSql.append("ADDRESSBOOK_CONTACT_PHONE" + " T ");
        mapSql.append(" where T.");
        mapSql.append(AddressbookContactPhoneDao.Properties.Contact.columnName);
        mapSql.append(" = ");
        mapSql.append("GLIDE_ADDRESSBOOK_CONTACT");
        mapSql.append(".");
        mapSql.append(GlideAddressbookContactDao.Properties.Id.columnName);
        mapSql.append(")");
        mapSql.append(" nums");
        mapSql.append(" from ").append("GLIDE_ADDRESSBOOK_CONTACT");

        items.append(mapSql.toString());

        // ifnull turns NULL into 0, so contacts with no phones drop out here.
        items.append(" where (");
        items.append("ifnull(length(nums),0 ) <> 0 "); // this and the idSqlString is the WHERE clause
        if ( !TextUtils.isEmpty(idsSqlString))
        {
            // idsSqlString is inserted as written inside the parentheses, so it must already be a
            // valid SQL value list; it is not escaped here.
            String sqlSet = "(" + idsSqlString + ")";
            items.append(" and ");
            items.append(GlideAddressbookContactDao.Properties.ContactId.columnName);
            items.append(" in ");
            items.append(sqlSet);
        }
        {
            items.append(" ) order by ");
            items.append(GlideAddressbookContactDao.Properties.ContactName.columnName);
            items.append(" ");
            String sortOrder = " COLLATE NOCASE asc ";
            items.append(sortOrder);
        }

        // Zero or negative limits add no LIMIT clause, so every matching contact is returned.
        if (inviteLimit > 0)
        {
            items.append(" limit " + inviteLimit);
        }

        items.trimToSize();
        String sql = items.toString();
        String[] args = new String[] {};

        return contactDao.getDatabase().rawQuery(sql, args);
    }

    /**
     * Search variant of queryContactCursor that also returns the contact's local Id. Keeps only
     * contacts with phones, optionally filtered by name prefix, favorites, a list of contact ids
     * to leave out, and a flag of 2, sorted case-insensitively by name without a limit. The caller
     * owns the cursor and has to close it.
     */
    public Cursor queryContactsForSearch(
        boolean onlyFavorites, String idsSqlString, String match, boolean excludeGlideUser)
    {
        StringBuilder items = new StringBuilder(200);

        StringBuilder mapSql = new StringBuilder("select ");
        mapSql.append(GlideAddressbookContactDao.Properties.ContactId.columnName);
        mapSql.append(" , ");
        mapSql.append(GlideAddressbookContactDao.Properties.PhotoUri.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.GlideId.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.IsGlideUser.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.InviteTimestamp.columnName);
        mapSql.append(", ");
        mapSql.append(GlideAddressbookContactDao.Properties.ContactName.columnName);
        mapSql.append(" , ");
        mapSql.append(GlideAddressbookContactDao.Properties.Id.columnName);
        mapSql.append(", ");

        // grouped contacts stuff:
        mapSql.append("(select group_concat(");
        mapSql.append(AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.columnName);
        mapSql.append(", '");
        mapSql.append(",");
        mapSql.append("') from ");
        mapSql.append("ADDRESSBOOK_CONTACT_PHONE" + " T ");
        mapSql.append(" where T.");
        mapSql.append(AddressbookContactPhoneDao.Properties.Contact.columnName);
        mapSql.append(" = ");
        mapSql.append("GLIDE_ADDRESSBOOK_CONTACT");
        mapSql.append(".");
        mapSql.append(GlideAddressbookContactDao.Properties.Id.columnName);
        mapSql.append(")");
        mapSql.append(" nums");
        mapSql.append(" from ").append("GLIDE_ADDRESSBOOK_CONTACT");

        items.append(mapSql.toString());

        items.append(" where (");
        items.append("ifnull(length(nums),0 ) <> 0 "); // this and the idSqlString is the WHERE clause
        if ( !TextUtils.isEmpty(match))
        {
            // Two patterns: name starting with match, or containing a space followed by match, so
            // "ann" finds both "Ann Lee" and "Mary Ann"; SQLite LIKE ignores ASCII case, so "ANN"
            // finds the same names.
            String startsWithQuery = DatabaseUtils.sqlEscapeString(match + "%");
            String containsQuery = DatabaseUtils.sqlEscapeString("% " + match + "%");
            StringBuilder sb = new StringBuilder();
            sb.append(" and (");
            sb.append(GlideAddressbookContactDao.Properties.ContactName.columnName);
            sb.append(" like ");
            sb.append(startsWithQuery);

            sb.append(" or ");

            sb.append(GlideAddressbookContactDao.Properties.ContactName.columnName);
            sb.append(" like ");
            sb.append(containsQuery);
            sb.append(") ");

            items.append(sb.toString());
        }
        // IsFavorite is compared with 1, as stored by saveContactGroups from the grouped contact.
        if (onlyFavorites)
        {
            String sqlSet = GlideAddressbookContactDao.Properties.IsFavorite.columnName + " = 1";
            items.append(" and ").append(sqlSet);
        }

        // Unlike queryContactCursor, the id list here excludes contacts (NOT IN); the string is
        // still inserted unescaped.
        if ( !TextUtils.isEmpty(idsSqlString))
        {
            String sqlSet = "(" + idsSqlString + ")";
            items.append(" and ");
            items.append(GlideAddressbookContactDao.Properties.ContactId.columnName);
            items.append(" not in ");
            items.append(sqlSet);
        }

        // Excluding flag 2 uses "<> 2", which also drops contacts whose flag is NULL.
        if (excludeGlideUser)
        {
            items.append(" and ");
            items.append(GlideAddressbookContactDao.Properties.IsGlideUser.columnName);
            items.append(" <> ");
            items.append(2);
        }
        {
            items.append(" ) order by ");
            items.append(GlideAddressbookContactDao.Properties.ContactName.columnName);
            items.append(" ");
            String sortOrder = " COLLATE NOCASE asc";
            items.append(sortOrder);
        }

        items.trimToSize();
        String sql = items.toString();
        String[] args = null;

        return contactDao.getDatabase().rawQuery(sql, args);
    }

    /**
     * Returns the DAO set in the constructor; the lock only orders access with the other
     * synchronized getters.
     */
    public synchronized GlideAddressbookContactDao getContactDao()
    {
        return contactDao;
    }

    public synchronized InviteObjectDao getInviteObjectDao()
    {
        return inviteObjectDao;
    }

    /**
     * The stored phone whose number ends like the given one: its last 9 digits (fewer for short
     * numbers) match the end of a normalized number, or the raw number is equal.
     */
    public AddressbookContactPhone findContactPhone(
        String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return null;
        }
        // Example: "12-345-678-901" keeps the digits "12345678901", and more than nine keeps the
        // last nine, "345678901", used as a LIKE suffix; a number of nine digits or fewer is used
        // whole.
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (digits.length() > 9)
        {
            digits = digits.substring(digits.length() - 9);
        }
        QueryBuilder<AddressbookContactPhone> qb = phoneDao.queryBuilder();
        // With no digits at all, such as "abc", only the raw PhoneNumber equality test is used,
        // since a bare "%" would match every row.
        if (digits.isEmpty())
        {
            qb.where(AddressbookContactPhoneDao.Properties.PhoneNumber.eq(phoneNumber));
        }
        else
        {
            // Either test is enough; with limit 1 the first matching row is returned and no order
            // is set, so with several matches which one comes back is not fixed.
            qb.whereOr(AddressbookContactPhoneDao.Properties.PhoneNumber.eq(phoneNumber),
                       AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.like("%" + digits));
        }
        qb.limit(1);
        List<AddressbookContactPhone> list = qb.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The address book contact owning this number, matched exactly first and then by
     * findContactPhone.
     */
    public GlideAddressbookContact getContactByNumber(
        String phoneNumber)
    {
        // The exact match runs first; the looser suffix search is only tried when it finds
        // nothing, and null comes back when neither finds a phone or the phone has no contact.
        AddressbookContactPhone phone = getPhoneByNumber(phoneNumber);
        if (null == phone)
        {
            phone = findContactPhone(phoneNumber);
        }
        return null == phone ? null : phone.getContact();
    }

    /**
     * Invites in the given statuses whose last attempt is at or after sinceMs, oldest first.
     */
    private QueryBuilder<InviteObject> sentSince(
        long sinceMs)
    {
        QueryBuilder<InviteObject> qb = inviteObjectDao.queryBuilder();
        // ge keeps an invite whose last attempt is exactly at sinceMs; the builder is returned
        // unrun so callers can count it or take one row.
        qb.where(InviteObjectDao.Properties.Status.in(InviteObject.STATUS_AWAITING_SEND_CONFIRMATION, InviteObject.STATUS_SENT),
                 InviteObjectDao.Properties.DateTimeLastAttempt.ge(sinceMs));
        qb.orderAsc(InviteObjectDao.Properties.DateTimeLastAttempt);
        return qb;
    }

    public long countInvitesSentSince(
        long sinceMs)
    {
        // Counts every invite in the two statuses at or after sinceMs; the sort order has no
        // effect on the count.
        return sentSince(sinceMs).count();
    }

    public InviteObject getFirstInviteSentSince(
        long sinceMs)
    {
        // Because sentSince sorts by last attempt ascending, limit 1 gives the oldest such invite.
        List<InviteObject> list = sentSince(sinceMs).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Shared filter for the send queues: without reminders, status "should send" only; with
     * reminders, status "should send" or "check blocked" and an IsoCountry starting with the
     * reminder category. Sorted by earliest allowed send and then Id, so ties go to the invite
     * created first.
     */
    private QueryBuilder<InviteObject> invitesToSend(
        boolean reminders)
    {
        QueryBuilder<InviteObject> qb = inviteObjectDao.queryBuilder();
        if (reminders)
        {
            qb.where(InviteObjectDao.Properties.Status.in(InviteObject.STATUS_SHOULD_SEND, InviteObject.STATUS_CHECK_BLOCKED),
                     InviteObjectDao.Properties.IsoCountry.like(InviteObject.INVITE_CATEGORY_REMINDER_SMS_XX + "%"));
        }
        else
        {
            qb.where(InviteObjectDao.Properties.Status.eq(InviteObject.STATUS_SHOULD_SEND));
        }
        qb.orderAsc(InviteObjectDao.Properties.DateTimeEarliestAllowedSend, InviteObjectDao.Properties.Id);
        return qb;
    }

    /**
     * The next invite ready to send: status "should send" and allowed by now. With anyTime, the
     * next one whatever its time (to know when to come back).
     */
    public InviteObject getNextInviteToSend(
        boolean anyTime)
    {
        QueryBuilder<InviteObject> qb = invitesToSend(false);
        // The time bound is added only when anyTime is false; with anyTime the first invite in the
        // queue comes back even if its earliest send time is still ahead.
        if (!anyTime)
        {
            qb.where(InviteObjectDao.Properties.DateTimeEarliestAllowedSend.le(SystemInfo.getCurrentTimeMs()));
        }
        List<InviteObject> list = qb.limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Invites ready but not allowed before a later time. */
    public long countRetroInvitesLeftToSend()
    {
        QueryBuilder<InviteObject> qb = invitesToSend(false);
        // gt counts only invites still blocked by time; invites allowed right now are left to
        // getNextInviteToSend.
        qb.where(InviteObjectDao.Properties.DateTimeEarliestAllowedSend.gt(SystemInfo.getCurrentTimeMs()));
        return qb.count();
    }

    /** Reminders (prepared or not) due at a later time. */
    public long countRetroRemindersLeftToSend()
    {
        QueryBuilder<InviteObject> qb = invitesToSend(true);
        qb.where(InviteObjectDao.Properties.DateTimeEarliestAllowedSend.gt(SystemInfo.getCurrentTimeMs()));
        return qb.count();
    }

    public InviteObject getNextRetroReminder()
    {
        // No time filter here, so this returns the earliest reminder in the queue even when its
        // send time is still in the future.
        List<InviteObject> list = invitesToSend(true).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Invites waiting for their text from the server (status "check blocked") that may be sent
     * now.
     */
    public List<InviteObject> getInvitesToPrepare(
        int limit)
    {
        QueryBuilder<InviteObject> qb = inviteObjectDao.queryBuilder();
        // Only invites in the plain "check blocked" status qualify, not the in-flight one, so an
        // invite already being prepared is not picked twice.
        qb.where(InviteObjectDao.Properties.Status.eq(InviteObject.STATUS_CHECK_BLOCKED),
                 InviteObjectDao.Properties.DateTimeEarliestAllowedSend.le(SystemInfo.getCurrentTimeMs()));
        qb.orderAsc(InviteObjectDao.Properties.DateTimeEarliestAllowedSend, InviteObjectDao.Properties.Id);
        // At most limit invites, earliest allowed send first, with Id breaking ties.
        qb.limit(limit);
        return qb.list();
    }

    /** Sent (or failed as an invalid number) invites the server was not told about yet. */
    public List<InviteObject> getInvitesToReport(
        int limit)
    {
        QueryBuilder<InviteObject> qb = inviteObjectDao.queryBuilder();
        // Both sent and invalid-number invites are reported, but only while their report status is
        // "not reported", oldest attempt first, at most limit of them.
        qb.where(InviteObjectDao.Properties.Status.in(InviteObject.STATUS_SENT, InviteObject.STATUS_INVALID_NUMBER),
                 InviteObjectDao.Properties.ServerReportStatus.eq(InviteObject.SERVER_REPORT_STATUS_NOT_REPORTED));
        qb.orderAsc(InviteObjectDao.Properties.DateTimeLastAttempt);
        qb.limit(limit);
        return qb.list();
    }

    /**
     * Requests that were in flight when the process ended are put back in the state before them,
     * so they are made again.
     */
    public void resetInviteObjectsInFlightToBaseEarlierState()
    {
        // Raw UPDATE moves every "check blocked in flight" invite back to "check blocked", so
        // getInvitesToPrepare picks it up again.
        database.execSQL("UPDATE INVITE_OBJECT SET " + InviteObjectDao.Properties.Status.columnName + " = ? WHERE "
                             + InviteObjectDao.Properties.Status.columnName + " = ?",
                         new Object[] {InviteObject.STATUS_CHECK_BLOCKED, InviteObject.STATUS_CHECK_BLOCKED_INFLIGHT});
        // Same for the server report: an "in flight" report goes back to "not reported", so
        // getInvitesToReport lists it again.
        database.execSQL("UPDATE INVITE_OBJECT SET " + InviteObjectDao.Properties.ServerReportStatus.columnName + " = ? WHERE "
                             + InviteObjectDao.Properties.ServerReportStatus.columnName + " = ?",
                         new Object[] {InviteObject.SERVER_REPORT_STATUS_NOT_REPORTED, InviteObject.SERVER_REPORT_STATUS_REPORT_INFLIGHT});
        // The raw updates bypass the session, so its cache is cleared; this drops every cached
        // entity, contacts and phones included, and later loads read fresh rows.
        daoSession.clear();
    }

    /**
     * One new invite per number (the keys of phones), all with the given body, type, category,
     * status and earliest send time; a number that already has an unsent invite of this category
     * gets none. Returns the invites made.
     */
    public ArrayList<InviteObject> createInviteObjects(
        ArrayMap<String, AddressbookContactPhone> phones, String messageBody, int type, String category, int status,
        long earliestSendMs)
    {
        // Example: keys "111" and "222" where "111" already has a "should send" invite with this
        // category give one new invite for "222", and the list returned holds just that one.
        ArrayList<InviteObject> created = new ArrayList<InviteObject>(phones.size());
        long now = SystemInfo.getCurrentTimeMs();
        for (int i = 0; i < phones.size(); i++)
        {
            String number = phones.keyAt(i);
            if (TextUtils.isEmpty(number))
            {
                continue;
            }
            QueryBuilder<InviteObject> qb = inviteObjectDao.queryBuilder();
            // The check only counts pending invites (should send, check blocked, in flight) with
            // this number and category compared against IsoCountry; sent or failed invites do not
            // stop a new one.
            qb.where(InviteObjectDao.Properties.Data.eq(number), InviteObjectDao.Properties.IsoCountry.eq(category),
                     InviteObjectDao.Properties.Status.in(InviteObject.STATUS_SHOULD_SEND, InviteObject.STATUS_CHECK_BLOCKED,
                                                          InviteObject.STATUS_CHECK_BLOCKED_INFLIGHT));
            if (qb.count() > 0)
            {
                continue;
            }
            InviteObject invite = new InviteObject(null, 0, category, type, number, messageBody, "", false,
                                                   InviteObject.DEFAULT_DATE_TIME_LAST_ATTEMPT,
                                                   InviteObject.DEFAULT_DATE_TIME_FIRST_SEND_ATTEMPT, now, status,
                                                   InviteObject.SERVER_REPORT_STATUS_NOT_REPORTED, "", "", earliestSendMs);
            created.add(invite);
        }
        // All new invites go in with one batched insert; nothing is written when every number was
        // skipped.
        if (!created.isEmpty())
        {
            inviteObjectDao.insertInTx(created);
        }
        return created;
    }

    /**
     * Returns a cursor with one row per contact, joining contacts to their phones and grouping by
     * the phone's contact link, so each row carries comma-joined normalized numbers, raw numbers
     * and phone types. Phones flagged 2 and contacts whose InviteTimestamp is above
     * limitSqliteRowTimestamp are left out. A query that throws is logged and yields null, so
     * callers must check for null before use and close the cursor when done.
     */
    public Cursor queryContactPhones(
        ArrayList<Long> alreadyAutoCompletedIds, boolean excludeGlideUserIds, long limitSqliteRowTimestamp,
        int inviteLimit)
    {
        String exclude = "";
        boolean isListEmptyBoolean = alreadyAutoCompletedIds.size() < 1;
        // With ids given, excludeGlideUserIds false keeps all contacts except those ids (NOT IN),
        // while true keeps only those ids and the sort below follows their order.
        if ( !isListEmptyBoolean)
        {
            if ( !excludeGlideUserIds)
            {
                exclude = " NOT";
            }

            StringBuilder sb = new StringBuilder();
            sb.append(" AND ");
            sb.append("GLIDE_ADDRESSBOOK_CONTACT" + '.');
            sb.append(GlideAddressbookContactDao.Properties.ContactId.columnName);
            sb.append(exclude);
            sb.append(" IN ( ");
            // ContactsUtils.joinIds supplies the comma list; the ids are placed in the SQL as it
            // returns them.
            sb.append(ContactsUtils.joinIds(alreadyAutoCompletedIds));
            sb.append(" )");
            exclude = sb.toString();
        }

        Cursor cursor = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        StringBuilder sb = new StringBuilder();
        sb.append("GLIDE_ADDRESSBOOK_CONTACT");
        sb.append(" INNER JOIN ");
        sb.append("ADDRESSBOOK_CONTACT_PHONE");
        sb.append(" ON ");
        sb.append("GLIDE_ADDRESSBOOK_CONTACT" + '.');
        sb.append(GlideAddressbookContactDao.Properties.Id.columnName);
        sb.append(" = ");
        sb.append("ADDRESSBOOK_CONTACT_PHONE" + '.');
        sb.append(AddressbookContactPhoneDao.Properties.Contact.columnName);
        String tables = sb.toString();
        queryBuilder.setTables(tables);

        String selection;
        String[] selectionArgs;
        {
            String _id = "GLIDE_ADDRESSBOOK_CONTACT" + '.' + GlideAddressbookContactDao.Properties.ContactId.columnName;
            String displayName = "GLIDE_ADDRESSBOOK_CONTACT" + '.' + GlideAddressbookContactDao.Properties.ContactName.columnName;
            String photo = "GLIDE_ADDRESSBOOK_CONTACT" + '.' + GlideAddressbookContactDao.Properties.PhotoUri.columnName;
            // GROUP_CONCAT runs per contact because of the group by below; example: a contact with
            // phones "111" and "222" gives "111,222" in this column.
            String phoneNormalizedNumber =
                "GROUP_CONCAT(" + "ADDRESSBOOK_CONTACT_PHONE" + '.'
                    + AddressbookContactPhoneDao.Properties.NormalizedPhoneNumber.columnName + ')';
            String phoneNumber =
                "GROUP_CONCAT(" + "ADDRESSBOOK_CONTACT_PHONE" + '.' + AddressbookContactPhoneDao.Properties.PhoneNumber.columnName
                    + ')';
            String phoneType =
                "GROUP_CONCAT(" + "ADDRESSBOOK_CONTACT_PHONE" + '.' + AddressbookContactPhoneDao.Properties.Type.columnName + ')';
            String[] queryProjectionMap =
                {_id, displayName, photo, phoneNormalizedNumber, phoneNumber, phoneType};

            StringBuilder sqli = new StringBuilder();
            sqli.append("ADDRESSBOOK_CONTACT_PHONE" + '.');
            sqli.append(AddressbookContactPhoneDao.Properties.IsGlideUser.columnName);
            sqli.append(" <> 2");
            sqli.append(" AND ");
            sqli.append("GLIDE_ADDRESSBOOK_CONTACT" + '.');
            sqli.append(GlideAddressbookContactDao.Properties.InviteTimestamp.columnName);
            sqli.append(" <= ");
            // The timestamp is written into the SQL as a number rather than bound, so it is
            // compared numerically with the column.
            sqli.append(String.valueOf(limitSqliteRowTimestamp));
            sqli.append(exclude);

            selection = sqli.toString();
            selectionArgs = null;

            String groupBy = "ADDRESSBOOK_CONTACT_PHONE" + '.' + AddressbookContactPhoneDao.Properties.Contact.columnName;
            String having = null;

            String sortOrder;
            if (excludeGlideUserIds)
            {
                // When the ids are the only contacts kept, ContactsUtils builds the ORDER BY from
                // the id list; otherwise rows are sorted case-insensitively by name.
                sortOrder = ContactsUtils.buildOrderByIds(_id, alreadyAutoCompletedIds);
            }
            else
            {
                sortOrder = "GLIDE_ADDRESSBOOK_CONTACT" + '.' + GlideAddressbookContactDao.Properties.ContactName.columnName
                    + " COLLATE NOCASE ASC";
            }

            // inviteLimit is always passed through, so 0 becomes LIMIT 0 and returns no rows,
            // unlike queryContactCursor, which skips the limit for 0.
            String limit = String.valueOf(inviteLimit);

            try
            {
                cursor = queryBuilder.query(database, queryProjectionMap, selection, selectionArgs, groupBy, having, sortOrder, limit);
            }
            catch (Exception e)
            {
                String trace = Log.getStackTraceString(e);
                Utils.log("ContactsDatabaseHelper", trace, 5);
            }
        }

        if (null != cursor)
        {
            // Positions a non-null cursor on its first row before returning it; on an empty cursor
            // the move returns false and the position is left where it was.
            cursor.moveToPosition(0);
        }

        return cursor;
    }

    public synchronized AddressbookContactEmailDao getEmailDao()
    {
        return emailDao;
    }

    public synchronized AddressbookContactFacebookDao getFacebookDao()
    {
        return facebookDao;
    }

    public long countNonGlideUsers()
    {
        QueryBuilder<GlideAddressbookContact> qb = contactDao.queryBuilder();
        // Only a stored 0 counts; contacts flagged 1 or 2 and those with a NULL flag are left out.
        qb.where(GlideAddressbookContactDao.Properties.IsGlideUser.eq(0));
        long count = qb.count();
        return count;
    }

    public synchronized AddressbookContactPhoneDao getPhoneDao()
    {
        return phoneDao;
    }

    /**
     * Ties a known user to the stored phone with this exact normalized number and to that phone's
     * contact; an empty number or a number with no stored phone does nothing. A flag that is NULL
     * or 0 becomes 2 when glideUserContactKnowsAbout is set and 1 otherwise, while an existing 1
     * or 2 is kept. The glide id is copied onto the phone and contact, and each is written only if
     * something on it changed. glideUser.getGlideId() must be non-null.
     */
    public void linkPhoneToUser(
        String normalizedPhoneNumber, GlideUser glideUser, boolean glideUserContactKnowsAbout)
    {
        AddressbookContactPhone phone;
        GlideAddressbookContact c;
        String displayName;
        if (TextUtils.isEmpty(normalizedPhoneNumber))
        {
            return;
        }
        phone = getPhoneByNumber(normalizedPhoneNumber);
        if (null != phone)
        {
            boolean phoneIsDirty = false;
            if (null == phone.getIsGlideUser() || phone.getIsGlideUser() == 0)
            {
                phoneIsDirty = true;
                if (glideUserContactKnowsAbout)
                {
                    phone.setIsGlideUser(2);
                }
                else
                {
                    phone.setIsGlideUser(1);
                }
            }
            if ( !glideUser.getGlideId().equals(phone.getGlideId()))
            {
                phoneIsDirty = true;
                phone.setGlideId(glideUser.getGlideId());
            }
            if (null == phone.getDidSendToServer() || phone.getDidSendToServer())
            {
                phoneIsDirty = true;
                phone.setDidSendToServer(true);
            }

            if (phoneIsDirty)
            {
                getPhoneDao().update(phone);
            }

            c = phone.getContact();
            if (null != c)
            {
                displayName = c.getContactName();
                // Renames the user from the contact's display name and saves it (doSave true),
                // which can also retitle the user's one-to-one thread.
                updateUserName(glideUser, displayName, true);
                boolean contactDirty = false;
                if (null == c.getIsGlideUser() || c.getIsGlideUser() == 0)
                {
                    contactDirty = true;
                    if (glideUserContactKnowsAbout)
                    {
                        c.setIsGlideUser(2);
                    }
                    else
                    {
                        c.setIsGlideUser(1);
                    }
                }
                if ( !glideUser.getGlideId().equals(c.getGlideId()))
                {
                    contactDirty = true;
                    c.setGlideId(glideUser.getGlideId());
                }

                if (contactDirty)
                {
                    getContactDao().update(c);
                }
            }
        }
    }

    /**
     * Inserts the given Facebook IDs that are not stored yet. Empty IDs are skipped.
     */
    public int parseFacebookIds(LinkedHashSet<String> list)
    {
        if (list.isEmpty())
        {
            Utils.log("ContactsDatabaseHelper", "did not parse empty or null list of facebook Ids", 2);
            return 0;
        }

        int counter = 0;
        ArrayList<AddressbookContactFacebook> idsOnly = new ArrayList<AddressbookContactFacebook>(list.size());
        AddressbookContactFacebook newUser, u;

        String id;
        QueryBuilder<AddressbookContactFacebook> qb;
        ArrayList<AddressbookContactFacebook> existing;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); )
        {
            // Each id costs one lookup query; ids already stored are skipped, so running the same
            // list twice inserts nothing the second time.
            id = (String) iterator.next();
            if (TextUtils.isEmpty(id))
            {
                Utils.log("ContactsDatabaseHelper", "not inserting user without a Facebook ID", 4);
                continue;
            }

            qb = facebookDao.queryBuilder();
            qb.where(AddressbookContactFacebookDao.Properties.FbId.eq(id));
            qb.limit(1);
            existing = (ArrayList<AddressbookContactFacebook>) qb.list();
            u = existing.isEmpty() ? null : existing.get(0);
            if (null != u)
            {
                continue;
            }

            newUser = new AddressbookContactFacebook();

            // New rows start unsent and unmatched with a zero sync time, which makes
            // getIdentifiers(2) return them.
            newUser.setDidSendToServer(false);
            newUser.setFbId(id);
            newUser.setIsGlideUser(0);
            newUser.setServerSyncTimestamp(0L);

            idsOnly.add(newUser);

            counter++;
        }

        // if hasn't been inserted yet, save to db
        if ( !idsOnly.isEmpty())
        {
            Utils.log("ContactsDatabaseHelper",
                      "parseAllFacebookEntries() list size = " + String.valueOf(idsOnly.size()),
                      5);

            facebookDao.insertInTx(idsOnly);
        }
        // The count is the number of new rows, not the size of the input.
        return counter;
    }

    public void saveContactGroups(
        final ArrayList<ContactGrouped> list)
    {
        // An empty list returns before any transaction; list must be non-null.
        if (list.isEmpty())
        {
            return;
        }

        // The whole batch runs in one transaction, so a failure on any contact rolls back every
        // contact, email and phone written by this call.
        daoSession.runInTx(new Runnable()
        {
            @Override
            public void run()
            {
                GlideAddressbookContact contactEntry;
                String contactId;
                // Users changed by the loop are gathered here and written together with one
                // updateUsers call after the loop.
                HashSet<GlideUser> changedUsers = new HashSet<GlideUser>(list.size());
                for (ContactGrouped contact : list)
                {
                    contactId = contact.getContactId();

                    // A contact is found by its address-book contactId; a new one starts with flag
                    // 0 and a zero invite timestamp.
                    contactEntry = getContactByContactId(contactId);
                    if (null == contactEntry)
                    {
                        contactEntry = new GlideAddressbookContact();
                        contactEntry.setContactId(contactId);
                        contactEntry.setIsGlideUser(0);
                        contactEntry.setInviteTimestamp(0L);
                    }

                    contactEntry.setIsFavorite(contact.isFavorite());
                    contactEntry.setContactName(contact.getName());

                    // A photo is only set when the grouped contact has one, so an empty value
                    // keeps the stored photo.
                    if ( !TextUtils.isEmpty(contact.getPhotoUri()))
                    {
                        contactEntry.setPhotoUri(contact.getPhotoUri());
                    }

                    if ( !TextUtils.isEmpty(contactEntry.getGlideId()))
                    {
                        // update user display name to match contact name
                        boolean changed = false;
                        GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUserByGlideId(contactEntry.getGlideId());
                        // doSave is false because the user is saved through changedUsers after the
                        // loop.
                        boolean updated = updateUserName(glideUser, contactEntry.getContactName(), false);
                        if (updated)
                        {
                            changed = true;
                        }
                        // TODO this assumes you want to set the user's info to the contact's info; beware
                        if (contactEntry.getIsGlideUser() == 0)
                        {
                            if ( !TextUtils.isEmpty(contact.getName()) && !contact.getName().equals(glideUser.getNameFirst()))
                            {
                                changed = true;
                                glideUser.setNameFirst(contact.getName());
                                glideUser.setNameLast("");
                            }
                            if ( !TextUtils.isEmpty(contact.getPhotoUri()) && !contact.getPhotoUri().equals(glideUser.getPicUrl()))
                            {
                                glideUser.setPicUrl(contact.getPhotoUri());
                                changed = true;
                            }
                        }
                        if (changed)
                        {
                            changedUsers.add(glideUser);
                        }
                    }

                    // this "updates" an existing contact AND preserves the local record's ID
                    contactDao.insertOrReplace(contactEntry);
                    // insertOrReplace has just given contactEntry its id, which insertEmails and
                    // insertPhones need; getItems holds the email rows and getExtraItems the phone
                    // rows, in the three- and four-element shapes those helpers expect.
                    if (null != contact.getItems() && !contact.getItems().isEmpty())
                    {
                        insertEmails(ContactsDatabaseHelper.this, contact.getItems(), contactEntry);
                    }
                    if (null != contact.getExtraItems() && !contact.getExtraItems().isEmpty())
                    {
                        insertPhones(ContactsDatabaseHelper.this, contact.getExtraItems(), contactEntry);
                    }
                }

                // Changed users are saved in one batch and a data change is announced once, not
                // once per contact.
                if ( !changedUsers.isEmpty())
                {
                    Diablo1DatabaseHelper.getInstance().updateUsers(changedUsers);
                    Diablo1DatabaseHelper.getInstance().notifyDataChanged();
                }
                // The contacts URI is notified once for the whole batch, inside the transaction.
                GlideApplication.appContext.getContentResolver().notifyChange(uri, null);

                Utils.log("ContactsDatabaseHelper", "number of users now is: " + contactDao.count(), 1);
                Utils.log("ContactsDatabaseHelper", "number of emails now is: " + emailDao.count(), 1);
                Utils.log("ContactsDatabaseHelper", "number of phones now is: " + phoneDao.count(), 1);
            }
        });
    }
}
