/*
 * Holds one email address of an address-book contact, its invite state and server-sync
 * bookkeeping, and resolves the owning GlideAddressbookContact on demand through a DaoSession.
 * contactId is the stored foreign key, while contact and loadedContactId form a cache of the
 * resolved row. getContact reloads whenever loadedContactId no longer matches contactId, and it
 * needs setDaoSession to have been called first, or it throws DaoException. setContact fills all
 * three fields at once, so the cache is already valid afterwards.
 */
package com.ixbeto.glideapp.model.contacts;

import com.ixbeto.glideapp.model.contacts.dao.DaoSession;

import de.greenrobot.dao.DaoException;

/**
 * Represents an email address of a contact.
 */
public class AddressbookContactEmail {
    /**
     * Status codes are never sent 0, should send 1 and already sent 2, though they are declared
     * out of numeric order. InviteObject numbers its own send statuses differently, so the two
     * sets must not be mixed.
     */
    public static final int STATUS_ALREADY_SENT = 2;

    public static final int STATUS_NEVER_SENT = 0;

    public static final int STATUS_SHOULD_SEND = 1;
    /**
     * Selected unique identifier.
     */
    private Long id;

    /**
     * Stored exactly as given, with no check, so it may be null or empty.
     */
    private String email;

    /**
     * Email type.
     */
    private String type;

    /**
     * Sent successful?
     */
    private Integer didInvite;

    /**
     * Set to true when the data is pushed to the server.
     */
    private Boolean didSendToServer;

    /**
     * Last time stamp date which we tried to send to the server.
     */
    private Long serverSyncTimestamp;

    /**
     * 0 - user definatly do NOT have a glide accouont<br>
     * 1 - user PROBABALY does NOT have an account<br>
     * 2 - user DEFINATLY has an account<br>
     */
    private Integer isGlideUser;

    /** Not-null value. */
    private long contactId;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Resolved{@link #contactId} relationship, Not-null value.
     */
    private GlideAddressbookContact contact;

    /**
     * Unique identifier of {@link #contact}.
     *
     * Use {@link #getContact()} to retrieve data.
     */
    private Long loadedContactId;


    /**
     * Leaves contactId at 0 and every object field null. Call setContactId or setContact before
     * getContact, or it looks up contact id 0.
     */
    public AddressbookContactEmail() {
    }


    /**
     * loadedContactId stays null here, so the first getContact call always queries the database.
     */
    public AddressbookContactEmail(Long aId, String aEmail, String aType, Integer aDidInvite, Boolean aDidSendToServer,
        Long aServerSyncTimestamp, Integer aIsGlideUser, long someContactId) {
        id = aId;
        email = aEmail;
        type = aType;
        didInvite = aDidInvite;
        didSendToServer = aDidSendToServer;
        serverSyncTimestamp = aServerSyncTimestamp;
        isGlideUser = aIsGlideUser;
        contactId = someContactId;
    }

    /**
     * @param aDaoSession DAO session.
     */
    public void setDaoSession(DaoSession aDaoSession) {
        // The field is transient, so a serialized copy comes back with no session and must have it
        // set again before getContact can load.
        daoSession = aDaoSession;
    }

    public long getContactId() {
        return contactId;
    }


    public Integer getDidInvite() {
        return didInvite;
    }


    public Boolean getDidSendToServer() {
        return didSendToServer;
    }

    /** Can be null. */
    public String getEmail() {
        return email;
    }

    /**
     * To-one relationship, resolved on first access (per-Value).
     *
     * @return contact.
     */
    public GlideAddressbookContact getContact() {
        // Reads contactId once so that the staleness check and the load both use the same key,
        // even if setContactId runs in between.
        final long _contactId = contactId;
        // The cache is stale when nothing is loaded yet or the key changed. For example, after
        // loading contact 7, setContactId(9) makes 9 differ from 7, so the next call loads contact
        // 9.
        if ((loadedContactId == null) || !loadedContactId.equals(_contactId)) {
            if (daoSession == null) {
                // Only reached on a stale cache, so a contact cached by setContact is still
                // returned without a session.
                throw new DaoException("Entity is detached from DAO context");
            }
            // The database load runs outside the lock, so two threads that both see a stale cache
            // may each load the row.
            final GlideAddressbookContact _CONTACT = daoSession.getGlideAddressbookContactDao().load(_contactId);

            // Assigns the contact and its key as a pair, so loadedContactId always names the row
            // held in contact.
            synchronized (this) {
                contact = _CONTACT;
                loadedContactId = _contactId;
            }
        }

        return contact;
    }


    public Long getId() {
        return id;
    }


    public Integer getIsGlideUser() {
        return isGlideUser;
    }


    public Long getServerSyncTimestamp() {
        return serverSyncTimestamp;
    }


    public void setContactId(long someContactId) {
        contactId = someContactId;
    }

    public void setDidInvite(Integer aDidInvite) {
        didInvite = aDidInvite;
    }

    public void setDidSendToServer(Boolean aDidSendToServer) {
        didSendToServer = aDidSendToServer;
    }

    public void setEmail(String anEmail) {
        email = anEmail;
    }

    public void setContact(GlideAddressbookContact aContact) {
        if (aContact == null) {
            // The contact is rejected before any field changes, so a failed call leaves the old
            // relationship intact.
            throw new DaoException(
                "To-one property 'contact' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            contact = aContact;
            // getId() is a Long that is unboxed here, so a contact without an id, such as one not
            // yet stored, causes a NullPointerException.
            contactId = aContact.getId();
            // Marks the cache as current, so the next getContact returns aContact without a query
            // or a session.
            loadedContactId = contactId;
        }
    }

    public void setId(Long anId) {
        id = anId;
    }

    public void setIsGlideUser(Integer anIsGlideUser) {
        isGlideUser = anIsGlideUser;
    }

    public void setServerSyncTimestamp(Long aServerSyncTimestamp) {
        serverSyncTimestamp = aServerSyncTimestamp;
    }


    /**
     * Prints the raw contactId under the label "contact" and never resolves the relationship, so
     * it does no database access.
     */
    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();

        lBuilder.append("AddressbookContactEmail [id=");
        lBuilder.append(id);
        lBuilder.append(", email=");
        lBuilder.append(email);
        lBuilder.append(", type=");
        lBuilder.append(type);
        lBuilder.append(", didInvite=");
        lBuilder.append(didInvite);
        lBuilder.append(", didSendToServer=");
        lBuilder.append(didSendToServer);
        lBuilder.append(", serverSyncTimestamp=");
        lBuilder.append(serverSyncTimestamp);
        lBuilder.append(", isGlideUser=");
        lBuilder.append(isGlideUser);
        lBuilder.append(", contact=");
        lBuilder.append(contactId);
        lBuilder.append("]");

        return lBuilder.toString();
    }

    public void setType(String aType) {
        type = aType;
    }


    public String getType() {
        return type;
    }

}
